/*
 * Fills the sliding menu's list with five fixed labels and forwards each tap, by its list
 * position, to the parent CameraMainActivity's switchFragment. The list is wired in
 * onActivityCreated, after onCreateView has inflated the layout, because getView is needed to find
 * it.
 */
package com.renvivo.client;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renvivo.client31.R;

/**
 * The sliding menu's entries. Their order is the position switchFragment takes.
 */
public class LeftMenuView extends BaseFragment {
	/**
	 * Index order matters: switchFragment receives the tapped index, so moving or inserting a
	 * label changes which screen every later label opens.
	 */
	private static final String[] ENTRIES = { "列表模式", "地图模式", "系统设置", "关于我们", "预览模式" };

	public LeftMenuView(CameraMainActivity parent) {
		super(parent);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.left_menu, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ListView list = (ListView) getView().findViewById(R.id.menu_list);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, ENTRIES));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				getParent().switchFragment(position);
			}
		});
	}
}
