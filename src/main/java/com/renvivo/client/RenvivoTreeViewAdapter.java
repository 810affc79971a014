/*
 * Binds the visible rows to a reused tree_item layout, indenting each by its level and marking
 * expandable rows with "+" or "-". A row whose payload is a RenvivoCamera also shows an online or
 * offline label. Both lists are held by reference and handed out through getters, so code that
 * edits them must call notifyDataSetChanged for the list view to follow.
 */
package com.renvivo.client;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvivo.client31.R;
import com.renvivo.sdk.RenvivoCamera;

import java.util.ArrayList;

/**
 * Shows the visible rows (elements); elementsData is the whole tree, from which the click
 * listener inserts rows on expand.
 */
public class RenvivoTreeViewAdapter extends BaseAdapter {
	private ArrayList<RenvivoTreeElement> elements;
	private ArrayList<RenvivoTreeElement> elementsData;
	private LayoutInflater inflater;

	public RenvivoTreeViewAdapter(ArrayList<RenvivoTreeElement> elements, ArrayList<RenvivoTreeElement> elementsData, LayoutInflater inflater) {
		this.elements = elements;
		this.elementsData = elementsData;
		this.inflater = inflater;
	}

	public ArrayList<RenvivoTreeElement> getElements() {
		return elements;
	}

	public ArrayList<RenvivoTreeElement> getElementsData() {
		return elementsData;
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow an element when rows are inserted
		// above it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tree_item, parent, false);
		}
		RenvivoTreeElement element = elements.get(position);
		TextView mark = (TextView) convertView.findViewById(R.id.tree_mark);
		TextView title = (TextView) convertView.findViewById(R.id.tree_title);
		TextView state = (TextView) convertView.findViewById(R.id.tree_state);

		// 20dp of indent per level
		int indent = (int) (20 * convertView.getResources().getDisplayMetrics().density + 0.5f);
		// Rounds dp to pixels: at density 2.0, 20*2+0.5 = 40.5 gives 40 px, so a level-2 row gets
		// 80 px of left padding and level 0 gets none.
		convertView.setPadding(indent * element.getLevel(), convertView.getPaddingTop(),
				convertView.getPaddingRight(), convertView.getPaddingBottom());

		mark.setText(element.isHasChildren() ? (element.isExpanded() ? "-" : "+") : "");
		title.setText(element.getTitle());

		Object userData = element.getUserData();
		if (userData instanceof RenvivoCamera) {
			boolean online = ((RenvivoCamera) userData).isOnline;
			state.setText(online ? "(在线)" : "(离线)");
			state.setTextColor(online ? Color.rgb(0x2E, 0x7D, 0x32) : Color.GRAY);
			state.setVisibility(View.VISIBLE);
		} else {
			// Hidden explicitly because a recycled view may still carry a camera row's label.
			state.setVisibility(View.GONE);
		}
		return convertView;
	}
}
