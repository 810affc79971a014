/*
 * Hosts one page of the camera preview grid. It binds its CameraGridAdapter to the GridView inside
 * a pull-to-refresh frame and forwards refresh gestures and cell clicks to listeners that the
 * owner sets. The wrappers read the listener fields at event time, so the listeners can be set
 * before or after the view exists, and an unset listener makes the event a no-op.
 */
package com.renvivo.client;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.renvivo.client31.R;
import com.renvivo.sdk.RenvivoCamera;

public class CameraGridViewFragment extends Fragment{
	CameraGridAdapter mAdapter;
	 
	CameraGridViewFragment(CameraGridAdapter adapter){
	    this.mAdapter = adapter;
	}
	
	public final CameraGridAdapter GetAdapter(){
		return mAdapter;
	}
	
	/**
	 * Only reports whether the camera is on this page; it redraws nothing.
	 */
	public boolean UpdateImage(String key){
		return mAdapter.hasKey(key);
	}
	
	private OnPlayRenvivoCameraItemClick m_OnItemClck;
	public final void setOnItemClickListener(OnPlayRenvivoCameraItemClick listener) {
		this.m_OnItemClck = listener;
	}
	
	private PullToRefreshBase.OnRefreshListener<GridView> mOnRefreshListener;
	public final void setOnRefreshListener(PullToRefreshBase.OnRefreshListener<GridView> listener) {
		this.mOnRefreshListener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v  = inflater.inflate(R.layout.grid_frame, null);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		PullToRefreshGridView gvParent = (PullToRefreshGridView)getView().findViewById(R.id.myGrid);
		GridView gv = (GridView)gvParent.findViewById(R.id.gridview);
		gvParent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				if(mOnRefreshListener!=null){
					mOnRefreshListener.onRefresh(refreshView);	
				}
			}
		});
		gv.setAdapter(mAdapter);
		gv.setGravity(Gravity.CENTER);
		// Spacing of 10 in pixels between grid rows.
		gv.setVerticalSpacing(10);
		gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if (m_OnItemClck != null) {
					// The clicked position indexes this page's own camera slice, not the full
					// list.
					m_OnItemClck.onRenvivoCamera((RenvivoCamera)mAdapter.getItem(position));
				}
			}
		});
	}
	
	/**
	 * Receives the camera of the clicked cell.
	 */
	public interface OnPlayRenvivoCameraItemClick {
		public void onRenvivoCamera(RenvivoCamera cam);
	}
}
