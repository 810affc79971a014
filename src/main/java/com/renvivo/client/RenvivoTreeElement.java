/*
 * Holds one tree row's display data: its title, depth for indenting, its own and its parent's ids,
 * whether it can expand and whether it is open, plus an untyped payload the adapter inspects.
 */
package com.renvivo.client;

/**
 * One row of the camera tree. userData holds the RenvivoNode or RenvivoCamera it stands for.
 */
public class RenvivoTreeElement {
	private String title;
	private int level;
	private int id;
	private int parendId;
	private boolean hasChildren;
	/**
	 * Apart from userData, this is the only mutable field; the adapter's "+" or "-" mark reads it.
	 */
	private boolean isExpanded;
	private Object userData;

	public RenvivoTreeElement(String title, int level, int id, int parendId, boolean hasChildren, boolean isExpanded) {
		this.title = title;
		this.level = level;
		this.id = id;
		this.parendId = parendId;
		this.hasChildren = hasChildren;
		this.isExpanded = isExpanded;
	}

	public String getTitle() {
		return title;
	}

	public int getLevel() {
		return level;
	}

	public int getId() {
		return id;
	}

	public int getParendId() {
		return parendId;
	}

	public boolean isHasChildren() {
		return hasChildren;
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}
}
