// Stand-in of the Tencent XG push SDK's XGPushManager (no push server here): only what this app calls.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the registered account in its own preferences and the notification styles by id. A
 * notification opens an activity with the String extras EXTRA_TITLE, EXTRA_CONTENT and
 * EXTRA_CUSTOM_CONTENT.
 */
public class XGPushManager {
	public static final String EXTRA_TITLE = "XGPushTitle";
	public static final String EXTRA_CONTENT = "XGPushContent";
	public static final String EXTRA_CUSTOM_CONTENT = "XGPushCustomContent";
	private static final String PREFS = "XGPush";
	private static final String KEY_ACCOUNT = "account";
	private static final Map<Integer, XGBasicPushNotificationBuilder> sBuilders = new HashMap<Integer, XGBasicPushNotificationBuilder>();

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void registerPush(Context context, String account) {
		prefs(context).edit().putString(KEY_ACCOUNT, account).commit();
	}

	public static void unregisterPush(Context context) {
		prefs(context).edit().remove(KEY_ACCOUNT).commit();
	}

	/** The account pushes are registered under, or null when not registered. */
	public static String getRegisteredAccount(Context context) {
		return prefs(context).getString(KEY_ACCOUNT, null);
	}

	public static void setPushNotificationBuilder(Context context, int id, XGBasicPushNotificationBuilder builder) {
		synchronized (sBuilders) {
			sBuilders.put(id, builder);
		}
	}

	public static XGBasicPushNotificationBuilder getPushNotificationBuilder(int id) {
		synchronized (sBuilders) {
			return sBuilders.get(id);
		}
	}

	/**
	 * The click the activity was opened with, or null. The extras are taken off the intent so a
	 * later start does not report the same click again.
	 */
	public static XGPushClickedResult onActivityStarted(Activity activity) {
		Intent intent = activity.getIntent();
		if (intent == null || !(intent.hasExtra(EXTRA_TITLE) || intent.hasExtra(EXTRA_CONTENT) || intent.hasExtra(EXTRA_CUSTOM_CONTENT))) {
			return null;
		}
		XGPushClickedResult result = new XGPushClickedResult(intent.getStringExtra(EXTRA_TITLE),
				intent.getStringExtra(EXTRA_CONTENT), intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
		intent.removeExtra(EXTRA_TITLE);
		intent.removeExtra(EXTRA_CONTENT);
		intent.removeExtra(EXTRA_CUSTOM_CONTENT);
		return result;
	}

	/** Nothing is kept per activity, so there is nothing to release. */
	public static void onActivityStoped(Activity activity) {
	}
}
