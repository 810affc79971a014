// Stand-in of the Tencent XG push SDK's XGPushClickedResult: the notification an activity was opened from.
package com.tencent.android.tpush;

public class XGPushClickedResult {
	private final String mTitle;
	private final String mContent;
	private final String mCustomContent;

	XGPushClickedResult(String title, String content, String customContent) {
		mTitle = title;
		mContent = content;
		mCustomContent = customContent;
	}

	/** The notification's custom key-value JSON text, or null. */
	public String getCustomContent() {
		return mCustomContent;
	}

	@Override
	public String toString() {
		return "title=" + mTitle + ", content=" + mContent + ", customContent=" + mCustomContent;
	}
}
