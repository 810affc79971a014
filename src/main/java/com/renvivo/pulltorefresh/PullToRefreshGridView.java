package com.renvivo.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.renvivo.client31.R;

/**
 * The inner GridView has the id R.id.gridview and two columns.
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context) {
		GridView grid = new GridView(context);
		grid.setId(R.id.gridview);
		grid.setNumColumns(2);
		return grid;
	}
}
