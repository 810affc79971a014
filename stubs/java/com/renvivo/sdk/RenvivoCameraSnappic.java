// Stand-in for the maker's native SDK: fetches a camera's snapshot from the stand-in server into a file.
package com.renvivo.sdk;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RenvivoCameraSnappic {
	private final int mSessionId;
	private volatile CountDownLatch mDone = new CountDownLatch(0);
	private volatile boolean mResult;

	public RenvivoCameraSnappic(int sessionId) {
		mSessionId = sessionId;
	}

	public synchronized void SnappicAsync(final String key, final String file) {
		final CountDownLatch done = new CountDownLatch(1);
		mDone = done;
		mResult = false;
		final String url = RenvivoSession.shareInstance().url("/snap?session=" + mSessionId + "&key=");
		new Thread(() -> {
			byte[] jpg = null;
			try {
				jpg = RenvivoSession.get(url + RenvivoSession.enc(key));
			} catch (Exception e) {
			}
			synchronized (RenvivoCameraSnappic.this) {
				// A cancelled request leaves the file alone.
				if (done.getCount() == 0) {
					return;
				}
				try {
					if (jpg != null) {
						RenvivoSession.write(file, jpg);
						mResult = true;
					}
				} catch (Exception e) {
				}
				done.countDown();
			}
		}).start();
	}

	public boolean WaitComplete(int ms) {
		CountDownLatch done = mDone;
		try {
			if (ms < 0) {
				done.await();
			} else if (!done.await(ms, TimeUnit.MILLISECONDS)) {
				return false;
			}
		} catch (InterruptedException e) {
			return false;
		}
		return mResult;
	}

	public synchronized void Cancel() {
		mResult = false;
		mDone.countDown();
	}
}
