package com.renvivo.client;

import android.app.Activity;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Keeps the open screens, so that they can be closed together.
 */
public class AppUtils {
	private static AppUtils instance;
	private LinkedList<Activity> activities = new LinkedList<Activity>();

	public static synchronized AppUtils getInstance() {
		if (instance == null) {
			instance = new AppUtils();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		// drop the screens that are gone already
		Iterator<Activity> it = activities.iterator();
		while (it.hasNext()) {
			Activity a = it.next();
			if (a.isFinishing() || a.isDestroyed()) {
				it.remove();
			}
		}
		activities.add(activity);
	}

	/** Finishes every screen but keep. */
	public void clear(Activity keep) {
		boolean held = false;
		for (Activity a : activities) {
			if (a == keep) {
				held = true;
			} else {
				a.finish();
			}
		}
		activities.clear();
		if (held) {
			activities.add(keep);
		}
	}

	public void exit() {
		for (Activity a : activities) {
			a.finish();
		}
		activities.clear();
	}
}
