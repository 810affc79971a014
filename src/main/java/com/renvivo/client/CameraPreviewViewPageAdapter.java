package com.renvivo.client;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pages over the preview's own list, which CalcPageCount refills; every page is rebuilt on
 * notifyDataSetChanged.
 */
public class CameraPreviewViewPageAdapter extends FragmentStatePagerAdapter {
	private ArrayList<CameraGridViewFragment> mViews;

	public CameraPreviewViewPageAdapter(FragmentManager fm, ArrayList<CameraGridViewFragment> views) {
		super(fm);
		mViews = views;
	}

	@Override
	public Fragment getItem(int position) {
		return mViews.get(position);
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
