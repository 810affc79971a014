package com.renvivo.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A header line above an inner view. Pulling down past the threshold while the inner view is at
 * its top and letting go starts a refresh; onRefreshComplete ends it.
 */
public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {
	public interface OnRefreshListener<V extends AbsListView> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final String TEXT_PULL = "下拉刷新";
	private static final String TEXT_RELEASE = "松开刷新";
	private static final String TEXT_REFRESHING = "正在刷新...";

	private final TextView mHeader;
	private final T mRefreshableView;
	private final int mThreshold;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mRefreshing;
	private boolean mPulling;
	private float mDownY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		float density = getResources().getDisplayMetrics().density;
		mThreshold = (int) (60 * density);

		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setTextSize(14);
		mHeader.setTextColor(0xFF555555);
		int pad = (int) (10 * density);
		mHeader.setPadding(pad, pad, pad, pad);
		mHeader.setVisibility(GONE);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mRefreshableView = createRefreshableView(context);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	protected abstract T createRefreshableView(Context context);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	/** Shows the refreshing header; the listener is not called. */
	public final void setRefreshing() {
		mRefreshing = true;
		mHeader.setText(TEXT_REFRESHING);
		mHeader.setVisibility(VISIBLE);
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(GONE);
	}

	/** True when the inner view shows its first item with that item's top in view. */
	private boolean isReadyForPull() {
		View first = mRefreshableView.getChildAt(0);
		return first == null || (mRefreshableView.getFirstVisiblePosition() == 0 && first.getTop() >= 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
			mPulling = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mRefreshing
				&& ev.getY() - mDownY > ViewConfiguration.get(getContext()).getScaledTouchSlop() && isReadyForPull()) {
			mPulling = true;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			return !mRefreshing && isReadyForPull();
		}
		if (mRefreshing) {
			return false;
		}
		float pulled = ev.getY() - mDownY;
		if (action == MotionEvent.ACTION_MOVE) {
			mPulling = true;
			mHeader.setText(pulled > mThreshold ? TEXT_RELEASE : TEXT_PULL);
			mHeader.setVisibility(pulled > 0 ? VISIBLE : GONE);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mPulling = false;
			if (action == MotionEvent.ACTION_UP && pulled > mThreshold) {
				setRefreshing();
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh(this);
				}
			} else {
				mHeader.setVisibility(GONE);
			}
		}
		return true;
	}
}
