// Stand-in for the maker's native SDK: a node (group) of the camera tree.
package com.renvivo.sdk;

public class RenvivoNode implements Comparable<RenvivoNode> {
	public String Key;
	public String Name;
	public String Parent;

	public int compareTo(RenvivoNode o) {
		return Name.compareTo(o.Name);
	}
}
