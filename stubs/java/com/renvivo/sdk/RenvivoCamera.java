// Stand-in for the maker's native SDK: a camera of the camera tree.
package com.renvivo.sdk;

public class RenvivoCamera implements Comparable<RenvivoCamera> {
	public String Key;
	public String Name;
	public String Parent;
	public boolean isOnline;
	public String x = "";
	public String y = "";

	public int compareTo(RenvivoCamera o) {
		return Name.compareTo(o.Name);
	}
}
