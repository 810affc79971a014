// Stand-in of the SlidingMenu library (com.jeremyfeinstein.slidingmenu): only what this app calls.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A menu view behind a content view; opening the menu slides the content right by the menu width.
 */
public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_MARGIN = 0;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private int mBehindWidth;
	private int mOffset;
	private int mShadowWidth;
	private Drawable mShadow;
	private float mFadeDegree;
	private final Paint mFadePaint = new Paint(); // black
	private int mMarginThreshold;
	private OnOpenListener mOpenListener;
	private OnCloseListener mCloseListener;
	private float mDownX;
	private int mStartOffset;
	private boolean mCanDrag;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		mBehind.setVisibility(INVISIBLE);
		// The content hides the menu under it, also where its own views are transparent.
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		mAbove.setBackground(a.getDrawable(0));
		a.recycle();
		addView(mBehind, new LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View v) {
		mAbove.removeAllViews();
		mAbove.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View v) {
		mBehind.removeAllViews();
		mBehind.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setBehindWidth(int width) {
		mBehindWidth = width;
		mBehind.getLayoutParams().width = width;
		mBehind.requestLayout();
		if (isMenuShowing()) {
			setOffset(width);
		}
	}

	/** The menu leaves this much of the screen width to the content. */
	public void setBehindOffsetRes(int dimenRes) {
		setBehindWidth(getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(dimenRes));
	}

	public void setShadowWidthRes(int dimenRes) {
		mShadowWidth = getResources().getDimensionPixelSize(dimenRes);
	}

	public void setShadowDrawable(int drawableRes) {
		mShadow = getResources().getDrawable(drawableRes);
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	// TOUCHMODE_MARGIN is the only mode: a drag starts at the content's left edge.
	public void setTouchModeAbove(int mode) {
	}

	/**
	 * Ignores its mode, as setTouchModeAbove does, unlike the library, which applies the mode to
	 * touches on the menu.
	 */
	public void setTouchModeBehind(int mode) {
	}

	public void setTouchmodeMarginThreshold(int threshold) {
		mMarginThreshold = threshold;
	}

	public void setOnOpenListener(OnOpenListener l) {
		mOpenListener = l;
	}

	public void setOnCloseListener(OnCloseListener l) {
		mCloseListener = l;
	}

	public boolean isMenuShowing() {
		return mOffset > 0;
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	/**
	 * Unlike the library, which slides the content open with an animation, this stub moves the
	 * offset in one step and runs the open listener at once.
	 */
	public void showMenu() {
		boolean changed = !isMenuShowing();
		setOffset(mBehindWidth);
		if (changed && mOpenListener != null) {
			mOpenListener.onOpen();
		}
	}

	public void showContent() {
		boolean changed = isMenuShowing();
		setOffset(0);
		if (changed && mCloseListener != null) {
			mCloseListener.onClose();
		}
	}

	private void setOffset(int offset) {
		mOffset = Math.max(0, Math.min(offset, mBehindWidth));
		mAbove.setTranslationX(mOffset);
		mBehind.setVisibility(mOffset > 0 ? VISIBLE : INVISIBLE);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mOffset > 0 && mFadeDegree > 0) {
			mFadePaint.setAlpha((int) (255 * mFadeDegree * (1f - mOffset / (float) mBehindWidth)));
			canvas.drawRect(0, 0, mOffset, getHeight(), mFadePaint);
		}
		if (mOffset > 0 && mShadow != null) {
			mShadow.setBounds(mOffset - mShadowWidth, 0, mOffset, getHeight());
			mShadow.draw(canvas);
		}
	}

	/** A drag may start within the margin threshold right of the content's left edge. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mStartOffset = mOffset;
			mDragging = false;
			mCanDrag = mDownX >= mOffset && mDownX <= mOffset + mMarginThreshold;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mCanDrag
				&& Math.abs(ev.getX() - mDownX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
			mDragging = true;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mCanDrag) {
			return false;
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE) {
			mDragging = true;
			setOffset(mStartOffset + (int) (ev.getX() - mDownX));
		} else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mDragging) {
			mCanDrag = mDragging = false;
			// Past a third of the menu width it opens, else it closes.
			boolean open = mOffset > mBehindWidth / 3;
			mOffset = mStartOffset;
			if (open) {
				showMenu();
			} else {
				showContent();
			}
		}
		return true;
	}
}
