// Stand-in of the Tencent XG push SDK's XGBasicPushNotificationBuilder: holds a notification style.
package com.tencent.android.tpush;

import android.net.Uri;

/**
 * Nothing here reads these settings, whereas the XG SDK uses them to build the notifications it
 * shows.
 */
public class XGBasicPushNotificationBuilder {
	private int mIcon;
	private Uri mSound;
	private int mDefaults;
	private int mFlags;
	private long[] mVibrate;

	public XGBasicPushNotificationBuilder setIcon(int icon) {
		mIcon = icon;
		return this;
	}

	public XGBasicPushNotificationBuilder setSound(Uri sound) {
		mSound = sound;
		return this;
	}

	public XGBasicPushNotificationBuilder setDefaults(int defaults) {
		mDefaults = defaults;
		return this;
	}

	public XGBasicPushNotificationBuilder setFlags(int flags) {
		mFlags = flags;
		return this;
	}

	public XGBasicPushNotificationBuilder setVibrate(long[] vibrate) {
		mVibrate = vibrate;
		return this;
	}
}
