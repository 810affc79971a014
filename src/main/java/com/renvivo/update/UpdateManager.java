/*
 * checkUpdate must run first and report a newer build, since it stores the APK address that
 * startUpdate downloads. A finished download stores the file that installApk hands to the package
 * installer. cancelUpdate only raises a flag; the worker checks it between reads, and each posted
 * callback checks it before calling the listener. mMustUpdate is only stored and read back here.
 */
package com.renvivo.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Asks the update server for the newest build and downloads its APK. Network work runs on a
 * worker thread; every result reaches the listener on the main thread.
 */
public class UpdateManager {
	private Context mContext;
	private UpdateManagerListen mListen;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mMustUpdate = false;
	/**
	 * Volatile because the main thread sets it while the download thread polls it.
	 */
	private volatile boolean mCancel = false;
	private String mApkUrl;
	private File mApkFile;

	public UpdateManager(Context context) {
		mContext = context;
	}

	public void setUpdateListen(UpdateManagerListen listen) {
		mListen = listen;
	}

	public void setMustUpdate() {
		mMustUpdate = true;
	}

	public boolean isMustUpdate() {
		return mMustUpdate;
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		return conn;
	}

	/** The text of each element under the root of the update XML, by tag name. */
	private static HashMap<String, String> readXml(String url) throws Exception {
		HashMap<String, String> info = new HashMap<String, String>();
		HttpURLConnection conn = open(url);
		try {
			InputStream in = conn.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				// Depth 2 means direct children of the root. A repeated tag keeps the last text,
				// and nextText throws on an element with child elements, which aborts the whole
				// read.
				if (type == XmlPullParser.START_TAG && parser.getDepth() == 2) {
					info.put(parser.getName(), parser.nextText().trim());
				}
				type = parser.next();
			}
			in.close();
		} finally {
			conn.disconnect();
		}
		return info;
	}

	public void checkUpdate(final String url) {
		new Thread() {
			@Override
			public void run() {
				boolean newer = false;
				boolean force = false;
				String description = "";
				try {
					HashMap<String, String> info = readXml(url);
					// A missing versionCode makes parseInt throw, landing in the catch below as
					// "no newer build". Example: server 12 against installed 11 gives newer; 11 or
					// lower leaves all three results at their defaults.
					int versionCode = Integer.parseInt(info.get("versionCode"));
					int current = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
					if (versionCode > current) {
						newer = true;
						force = "true".equalsIgnoreCase(info.get("force"));
						if (info.get("description") != null) {
							description = info.get("description");
						}
						mApkUrl = info.get("url");
					}
				} catch (Exception e) {
					// unreachable server or unreadable XML: no newer build
				}
				final boolean bNewer = newer;
				final boolean bForce = force;
				final String text = description;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mListen != null) {
							mListen.onCheckResult(bNewer, bForce, text);
						}
					}
				});
			}
		}.start();
	}

	public void startUpdate() {
		mCancel = false;
		new Thread() {
			@Override
			public void run() {
				boolean ok = false;
				try {
					// Falls back to the internal cache directory when external storage is
					// unavailable; the file name is fixed, so each download overwrites the last.
					File dir = mContext.getExternalFilesDir(null);
					if (dir == null) {
						dir = mContext.getCacheDir();
					}
					File apk = new File(dir, "update.apk");
					int length;
					long count = 0;
					HttpURLConnection conn = open(mApkUrl);
					try {
						length = conn.getContentLength();
						InputStream in = conn.getInputStream();
						OutputStream out = new FileOutputStream(apk);
						byte[] buf = new byte[8192];
						int last = -1;
						int n;
						while (!mCancel && (n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
							count += n;
							if (length > 0) {
								// Long arithmetic keeps count*100 from overflowing, and a callback
								// is posted only when the whole percent changes. For example, with
								// a length of 1,000,000, 10% is reached after 13 full 8192-byte
								// reads (106,496 bytes). With no Content-Length, length is -1 and
								// no progress is posted.
								int percent = (int) (count * 100 / length);
								if (percent != last) {
									last = percent;
									postProgress(percent);
								}
							}
						}
						out.close();
						in.close();
					} finally {
						conn.disconnect();
					}
					// a download cut short is a failure
					if (!mCancel && (length < 0 || count == length)) {
						// With an unknown length, any uncancelled end of stream counts as success;
						// with a known length, count must match it exactly.
						mApkFile = apk;
						ok = true;
					}
				} catch (Exception e) {
				}
				final boolean success = ok;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Rechecked here because the result is queued; a cancel that arrives
						// before it runs suppresses it.
						if (!mCancel && mListen != null) {
							mListen.onDownloadResult(success);
						}
					}
				});
			}
		}.start();
	}

	private void postProgress(final int percent) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mCancel && mListen != null) {
					mListen.onDownloadProgress(percent);
				}
			}
		});
	}

	/** Stops the download; no result is delivered after this. */
	public void cancelUpdate() {
		mCancel = true;
	}

	public void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", mApkFile);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// NEW_TASK lets a non-activity context start the installer, and the read grant lets the
		// installer open the content URI. FileProvider builds that URI under the authority of the
		// package name plus ".fileprovider".
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		mContext.startActivity(intent);
	}
}
