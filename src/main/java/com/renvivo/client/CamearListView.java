/*
 * Lists the parent activity's camera tree in a pull-to-refresh list and forwards camera clicks to
 * the parent. The adapter is built from the parent's elements and elementsData, so the parent
 * supplies the data and this fragment only drives the display. A pull gesture calls the parent's
 * doUpdate. onUpdateStart shows the refresh spinner, and onUpdateStop redraws the rows and closes
 * the spinner.
 */
package com.renvivo.client;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvivo.client31.R;
import com.renvivo.sdk.RenvivoCamera;

public class CamearListView extends BaseFragment implements MainTreeViewItemClickListener.OnRenvivoCameraClick {
	private PullToRefreshListView listView;
	RenvivoTreeViewAdapter treeViewAdapter;
	
	public CamearListView(CameraMainActivity parent) {
		super(parent);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.camear_list_view, null);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				doUpdate();
			}
			
		});
		
		
		LayoutInflater inflater = (LayoutInflater) getParent().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// The adapter needs an inflater from the parent activity, because it is created here
		// rather than inside a view callback.
		treeViewAdapter = new RenvivoTreeViewAdapter(getParent().elements, getParent().elementsData, inflater);
		
		MainTreeViewItemClickListener treeViewItemClickListener = new MainTreeViewItemClickListener(treeViewAdapter);
		// Without this link, camera clicks never reach onRenvivoCameraClick.
		treeViewItemClickListener.listener = this;
		listView.setAdapter(treeViewAdapter);
		listView.setOnItemClickListener(treeViewItemClickListener);
        
		getParent().SetTitle("我的摄像机");
	}
	
	
	/**
	 * listView and treeViewAdapter are assigned only in onActivityCreated. Calling this or
	 * onUpdateStop before then throws NullPointerException.
	 */
	public void onUpdateStart() {
		listView.setRefreshing();
	}

	public void onUpdateStop() {
		// The adapter is told to redraw before the spinner closes, so the refreshed rows are in
		// place when the list settles.
		treeViewAdapter.notifyDataSetChanged();
		listView.onRefreshComplete();
	}
	
	private void doUpdate() {
		getParent().doUpdate();
	}

	public void onResume() {
		super.onResume();
	}
	
    @Override
    public void onRenvivoCameraClick(RenvivoCamera cam) {
        getParent().onRenvivoCameraClick(cam);
    }
}
