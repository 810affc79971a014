/*
 * Handles taps on rows of the tree list. A row with children opens or closes by inserting its
 * direct children into, or removing its descendants from, the adapter's visible list, and a leaf
 * camera row is handed to listener. It works on the same lists that MainActivity fills.
 */
package com.renvivo.client;

import android.view.View;
import android.widget.AdapterView;

import com.renvivo.sdk.RenvivoCamera;

import java.util.ArrayList;

public class MainTreeViewItemClickListener implements AdapterView.OnItemClickListener{
	private RenvivoTreeViewAdapter treeViewAdapter = null;
	public OnRenvivoCameraClick listener = null;

    public interface OnRenvivoCameraClick {  
        void onRenvivoCameraClick(RenvivoCamera cam);  
    }
    
	public MainTreeViewItemClickListener(RenvivoTreeViewAdapter treeViewAdapter) {
		this.treeViewAdapter = treeViewAdapter;
	}
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// The list's first position belongs to the pull-to-refresh header, so adapter indexes are
    	// one lower.
    	int index = position-1 ;
    	RenvivoTreeElement element = (RenvivoTreeElement)treeViewAdapter.getItem(index);
    	ArrayList<RenvivoTreeElement> elements = treeViewAdapter.getElements();
    	ArrayList<RenvivoTreeElement> elementsData = treeViewAdapter.getElementsData();
		if(element.isHasChildren()){
			if(element.isExpanded()){
				element.setExpanded(false);
				ArrayList<RenvivoTreeElement> elementsToDel = new ArrayList<RenvivoTreeElement>();
				//标记需要删除的buffer
				int i = index+1;
				// Descendants form the run of deeper rows right after the tapped one; the scan
				// stops at the first row of the same or a shallower level.
				while(i<elements.size()){
					if(element.getLevel() < elements.get(i).getLevel()){
						elementsToDel.add(elements.get(i));
						i++;
					}else
						break;
				}
				//删除掉所有的子节点   	
				elements.removeAll(elementsToDel);
				treeViewAdapter.notifyDataSetChanged();	
			}
			else{
				element.setExpanded(true);
				int offset = 1;
				// Only direct children come back, each reset to collapsed, in elementsData order.
				for(RenvivoTreeElement e: elementsData){
					if(e.getParendId() == element.getId()){
						e.setExpanded(false);
						//展开所有子节点
						elements.add(index + offset,e);
						offset++;
						
					}

				}
				treeViewAdapter.notifyDataSetChanged();			
			}
		}
		else{
			Object userData = element.getUserData();
			if(userData instanceof RenvivoCamera){
				RenvivoCamera cam = (RenvivoCamera)userData;
				if(listener != null)
					listener.onRenvivoCameraClick(cam);		
			}                
		}
    } 	
}
