/*
 * Shows a two-button dialog whose layout is inflated in the constructor, so the text and button
 * setters can be called before show. The left button calls submit on the DialogCallback and then
 * on the DialogSureCallback. The right button, and the back key when allowed, call only cancel on
 * the DialogCallback. Each of these paths then dismisses the dialog. A tapped button stays
 * unclickable until the next show, so repeat taps before dismissal are ignored.
 */
package com.renvivo.client.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renvivo.client31.R;

@SuppressLint("NewApi") public class ConfirmDialog extends Dialog
{
	private Context mContext;
	public interface DialogSureCallback {
		public void submit ();
	}
	
	/**
	 * When set to false, the back key is consumed without calling cancel or dismissing.
	 */
	public void setCanBack(boolean b)
	{
		canBack = b;
	}
	private boolean canBack = true;
	public interface DialogCallback extends DialogSureCallback {
		public void cancel ();
	}

	private View view;
	private Button btnRigth, btnleft;

	/**
	 * Uses the MyDialog style; touches outside the window do not close it.
	 */
	public ConfirmDialog(Context context) {
		super(context, R.style.MyDialog);
		mContext = context;
		view = View.inflate(mContext, R.layout.layout_context_dialog, null);
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(view);

		init(view);
	}

	/**
	 * Looks the buttons up through the dialog, so it works only after setContentView in onCreate.
	 */
	public void init(View view) {
		btnleft = (Button) findViewById(R.id.bn_left);
		btnRigth = (Button) findViewById(R.id.bn_right);

		btnleft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnleft.setClickable(false);
				// Both callbacks get submit, the DialogCallback first; either one may be null.
				if(callback != null) {
					callback.submit();
				}
				if(sureCallback != null) {
					sureCallback.submit();
				}
				
				if(isShowing()) {
					dismiss();
				}
			}
		});

		btnRigth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the DialogCallback hears about the right button; the sure callback is not
				// told.
				btnRigth.setClickable(false);
				
				if(callback != null) {
					callback.cancel();
				}
				
				if(isShowing()) {
					dismiss();
				}
			}
		});
	}
	
	private DialogCallback callback;
	private DialogSureCallback sureCallback;
	public void setCallback(DialogCallback callback) {
		this.callback = callback;
	}
	
	public void setSureCallback(DialogSureCallback callback) {
		this.sureCallback = callback;
	}
	
	/**
	 * The first show runs onCreate, so the buttons exist by the time they are re-enabled here.
	 */
	@Override
	public void show() {
		super.show();
		btnleft.setClickable(true);
		btnRigth.setClickable(true);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back returns true even when canBack is false, so the dialog stays open; other keys go to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		
			if(canBack)
			{
				// back键取消
				if(callback != null) {

					callback.cancel();
				}
				if(isShowing()) {
					dismiss();
				}
			}

		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	public void setTitleText(int strId)
	{
		((TextView)view.findViewById(R.id.msg_title)).setText(strId);
	}

	public void setTitleText(String text)
	{
		((TextView)view.findViewById(R.id.msg_title)).setText(text);
	}
	
	public void setText(int strId)
	{
		((TextView)view.findViewById(R.id.txt_version)).setText(strId);
	}
	
	public void setText(String text)
	{
		((TextView)view.findViewById(R.id.txt_version)).setText(text);
	}
	/**
	 * The dimension is read in pixels and applied as pixels, so it is not scaled again.
	 */
	public void setTextSize(int id)
	{
		TextView txt = (TextView)view.findViewById(R.id.txt_version);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(id));
	}
	public void setLeftBtn(int strId)
	{
		((Button)view.findViewById(R.id.bn_left)).setText(strId);
	}
	
	/**
	 * GONE hides the button's container and frees its space.
	 */
	public void setRightBtnEnable(boolean b)
	{
		if(b) {
			view.findViewById(R.id.layout_right).setVisibility(View.VISIBLE);
		} else
		{
			view.findViewById(R.id.layout_right).setVisibility(View.GONE);
		}
	}
	
	public void setLeftBtnEnable(boolean b)
	{
		if(b) {
			view.findViewById(R.id.layout_left).setVisibility(View.VISIBLE);
		} else
		{
			view.findViewById(R.id.layout_left).setVisibility(View.GONE);
		}
	}
	
	public void setRigthBtn(int strId)
	{
		((Button)view.findViewById(R.id.bn_right)).setText(strId);
	}
}
