// Stand-in for the maker's native SDK: the player; it opens the camera on the stand-in server (no video is decoded).
package com.renvivo.sdk;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RenvivoPlayer {
	public enum PtzCode {
		ptzUp, ptzUpStop, ptzDown, ptzDownStop, ptzLeft, ptzLeftStop, ptzRight, ptzRightStop,
		ptzZoomIn, ptzZoomInStop, ptzZoomOut, ptzZoomOutStop, ptzCenter
	}

	private final RenvivoSession mSession = RenvivoSession.shareInstance();
	private final List<Handler> mHandlers = new ArrayList<Handler>();
	// One worker keeps the server requests in the order they were made.
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "RenvivoPlayer");
		t.setDaemon(true);
		return t;
	});
	private final int mSessionId;
	// Bumped by every Start and Stop; an answer to an older one is dropped.
	private int mStart;
	private volatile String mKey;
	private volatile boolean mHasAudio;
	private volatile boolean mTalking;
	private boolean mAudioEnable;
	private boolean mAlarm;
	private int mRenderMode;
	private int mBitRateMode;
	private Surface mSurface;

	public RenvivoPlayer(int sessionId, Context context) {
		mSessionId = sessionId;
	}

	public synchronized void Start(final String key, String name) {
		final int start = ++mStart;
		mKey = null;
		mHasAudio = false;
		mTalking = false;
		post(257, 0);
		post(258, 0);
		mWorker.execute(() -> {
			int wparam;
			try {
				String[] a = RenvivoSession.text(RenvivoSession.get(mSession.url("/open?session=" + mSessionId
						+ "&key=" + RenvivoSession.enc(key)))).trim().split(" ");
				synchronized (RenvivoPlayer.this) {
					if (start != mStart) {
						return;
					}
					if (a[0].equals("ok")) {
						mKey = key;
						mHasAudio = a.length > 1 && a[1].equals("1");
						post(260, 0);
						return;
					}
					if (a[0].equals("forbidden")) {
						mSession.sendEvent(775);
						return;
					}
				}
				wparam = a[0].equals("offline") ? 515 : 767;
			} catch (RenvivoSession.Refused e) {
				wparam = e.code == 403 ? 514 : 767;
			} catch (Exception e) {
				wparam = 513;
			}
			synchronized (RenvivoPlayer.this) {
				if (start == mStart) {
					post(266, wparam);
				}
			}
		});
	}

	public synchronized void Stop() {
		mStart++;
		mKey = null;
		mTalking = false;
	}

	public void Ptz(int cmd, int param) {
		call("/ptz", "&cmd=" + cmd + "&param=" + param);
	}

	public synchronized void StartTalk() {
		final int start = mStart;
		final String key = mKey;
		if (key == null) {
			return;
		}
		mWorker.execute(() -> {
			try {
				String a = RenvivoSession.text(RenvivoSession.get(mSession.url("/talk?session=" + mSessionId
						+ "&key=" + RenvivoSession.enc(key) + "&on=1"))).trim();
				synchronized (RenvivoPlayer.this) {
					if (start == mStart) {
						mTalking = a.equals("ok");
						post(268, mTalking ? 1 : 516);
					}
				}
			} catch (Exception e) {
			}
		});
	}

	public void StopTalk() {
		if (mTalking) {
			mTalking = false;
			call("/talk", "&on=0");
		}
	}

	/** Sends a request about the playing camera; the answer is not needed. */
	private void call(final String path, final String args) {
		final String key = mKey;
		if (key == null) {
			return;
		}
		mWorker.execute(() -> {
			try {
				RenvivoSession.get(mSession.url(path + "?session=" + mSessionId + "&key=" + RenvivoSession.enc(key) + args));
			} catch (Exception e) {
			}
		});
	}

	public boolean hasAudio() {
		return mHasAudio;
	}

	public void SetAudioEnable(boolean enable) {
		mAudioEnable = enable;
	}

	public boolean isAudioEnable() {
		return mAudioEnable;
	}

	public void EnableAlarm(boolean enable) {
		mAlarm = enable;
	}

	public void SetRenderMode(int mode) {
		mRenderMode = mode;
	}

	public void SetBitRateMode(int mode) {
		mBitRateMode = mode;
	}

	public void attachSurface(Surface surface) {
		mSurface = surface;
	}

	public void detachSurface() {
		mSurface = null;
	}

	public boolean Snappic(String folder) {
		String name = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
		return SnappicEx(new File(folder, name).getPath());
	}

	public boolean SnappicEx(String file) {
		String key = mKey;
		if (key == null) {
			return false;
		}
		try {
			RenvivoSession.write(file, RenvivoSession.get(mSession.url("/snap?session=" + mSessionId
					+ "&key=" + RenvivoSession.enc(key))));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void addHandler(Handler h) {
		RenvivoSession.add(mHandlers, h);
	}

	public void removeHandler(Handler h) {
		synchronized (mHandlers) {
			mHandlers.remove(h);
		}
	}

	private void post(int event, int wparam) {
		RenvivoSession.send(mHandlers, RenvivoSession.event(event, wparam));
	}

	public void finalize() {
		Stop();
		mWorker.shutdown();
	}
}
