/*
 * Tree node holding a name and child nodes; setChild replaces the children with new leaves named
 * by the given strings, and leaves an empty list for null.
 */
package com.renvivo.client.ui;

import java.util.ArrayList;
import java.util.List;

public class NodeData {

	public NodeData() {

	}
	
	public String name;
	public List<NodeData> childDatas;

	public void setChild(String[] strChilds) {

		childDatas = new ArrayList<NodeData>();
		if (strChilds == null) {

			return;
		}
		for (int i = 0; i < strChilds.length; i++) {
			NodeData node = new NodeData();
			node.name = strChilds[i];
			childDatas.add(node);
		}

	}
	
}
