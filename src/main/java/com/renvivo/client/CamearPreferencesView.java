/*
 * Settings screen that shows the user name and app version. It binds three checkboxes to boolean
 * keys AlarmNotify, AlarmDisplay and HideOffline in the private "config" SharedPreferences. Each
 * key defaults to true when absent. Every change is committed at once: HideOffline then asks the
 * parent to reload camera data, and AlarmNotify makes the parent recheck notifications. Tapping a
 * label toggles its checkbox, which fires the same listener. The logout button calls the parent's
 * Logout.
 */
package com.renvivo.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renvivo.client31.R;

public class CamearPreferencesView extends BaseFragment {
	CheckBox chkAlarmNotify;
	CheckBox chkDispAlarm;
	CheckBox chkHideOffline;

	SharedPreferences pref;

	CamearPreferencesView(CameraMainActivity parent) {
		super(parent);
	}

	View.OnClickListener onLogout = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			getParent().Logout();
		}
	};

	/**
	 * pref is assigned in onActivityCreated before any listener is attached, so these handlers
	 * always find it set.
	 */
	private CompoundButton.OnCheckedChangeListener onHideOffline = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			SharedPreferences.Editor e = pref.edit();
			e.putBoolean("HideOffline", isChecked);
			// commit writes synchronously, so the new value is stored before the parent's reload
			// runs.
			e.commit();

			getParent().ReloadCameraData();
		}

	};

	private CompoundButton.OnCheckedChangeListener onAlarmDispChange = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			SharedPreferences.Editor e = pref.edit();
			e.putBoolean("AlarmDisplay", isChecked);
			e.commit();
		}

	};

	private CompoundButton.OnCheckedChangeListener onAlarmNotifyChange = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			SharedPreferences.Editor e = pref.edit();
			e.putBoolean("AlarmNotify", isChecked);
			e.commit();

			getParent().CheckNotify();
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.camear_peferences_view, null, false);
	}

	/**
	 * Same lookup as in AboutView: it returns the package versionName, or "" when that name is
	 * null or empty or the lookup throws.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getParent().SetTitle("系统设置");

		TextView userName = (TextView) getView().findViewById(R.id.txtName);
		userName.setText(getParent().userName);

		TextView version = (TextView) getView().findViewById(R.id.txt_version);
		version.setText(getAppVersionName(getParent().getApplicationContext()));

		pref = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
		chkAlarmNotify = (CheckBox) getView().findViewById(R.id.btnNotify);
		// The saved state is applied before the listener is attached, so restoring it writes
		// nothing and triggers no call to the parent.
		chkAlarmNotify.setChecked(pref.getBoolean("AlarmNotify", true));
		chkAlarmNotify.setOnCheckedChangeListener(onAlarmNotifyChange);

		getView().findViewById(R.id.txtNotify).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setChecked fires onAlarmNotifyChange, so tapping the label saves the value and
				// rechecks notifications just like tapping the box.
				chkAlarmNotify.setChecked(!chkAlarmNotify.isChecked());
			}
		});

		chkDispAlarm = (CheckBox) getView().findViewById(R.id.btnAlarm);
		chkDispAlarm.setChecked(pref.getBoolean("AlarmDisplay", true));
		chkDispAlarm.setOnCheckedChangeListener(onAlarmDispChange);

		getView().findViewById(R.id.txtAlarm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chkDispAlarm.setChecked(!chkDispAlarm.isChecked());
			}
		});

		chkHideOffline = (CheckBox) getView().findViewById(R.id.btnHideOffline);
		// Defaulting to true means offline cameras start out hidden when no value has been saved.
		chkHideOffline.setChecked(pref.getBoolean("HideOffline", true));
		chkHideOffline.setOnCheckedChangeListener(onHideOffline);

		getView().findViewById(R.id.txtHideOffline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chkHideOffline.setChecked(!chkHideOffline.isChecked());
			}
		});

		Button btnLogout = (Button) getView().findViewById(R.id.btnLogout);
		btnLogout.setOnClickListener(onLogout);
	}

}
