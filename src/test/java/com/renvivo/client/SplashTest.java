/*
 * Tests SpalshActivity: the version line, the warning shown with no network, and the update check
 * it makes from the update file on the local server. An optional update can be declined, cancelled
 * or installed; a forced one downloads at once and offers a retry when the download fails. start()
 * writes the update file with the given versionCode and force flag, builds the splash, and waits
 * for a new dialog or a started activity. The last test checks ConfirmDialog's text size on its
 * own.
 */
package com.renvivo.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvivo.client.ui.ConfirmDialog;
import com.renvivo.client31.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
public class SplashTest extends TestEnv {
	/**
	 * The versionCode fills %d and the force flag fills %b; code 1 is not newer than the installed
	 * build and code 2 is.
	 */
	static final String XML = "<update><versionCode>%d</versionCode><versionName>1.1</versionName>"
			+ "<url>https://update.vendor.example/android/renvivo.apk</url><force>%b</force>"
			+ "<description>修复问题</description></update>";

	static void click(int id) {
		dialog().findViewById(id).performClick();
	}

	/** A splash whose update server offers versionCode code; runs until a dialog or a screen comes. */
	SpalshActivity start(int code, boolean force) throws Exception {
		write("android/com.renvivo.client31.xml", String.format(XML, code, force));
		// The dialog shown before the build, so one left from an earlier step is not taken for the
		// new one.
		Dialog old = dialog();
		SpalshActivity a = Robolectric.buildActivity(SpalshActivity.class).setup().get();
		// Moves the clock 150 ms so the splash's posted start runs.
		idle(150);
		waitFor(() -> dialog() != old || peek() != null);
		return a;
	}

	@Test
	public void versionAndNoNetworkWarning() throws Exception {
		// With no active network the splash asks whether to go on.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SpalshActivity a = Robolectric.buildActivity(SpalshActivity.class).setup().get();
		assertEquals("版本 1.0", ((TextView) a.findViewById(R.id.txt_version)).getText().toString());
		idle(150);
		assertEquals("当前网络不可用，是否继续？", dialogText());
		// OK goes on to login; No and Back on the dialog each finish the splash with nothing
		// started.
		dialogButton(true);
		assertTrue(next() instanceof LoginActivity);
		a = Robolectric.buildActivity(SpalshActivity.class).setup().get();
		idle(150);
		dialogButton(false);
		assertTrue(a.isFinishing());
		a = Robolectric.buildActivity(SpalshActivity.class).setup().get();
		idle(150);
		dialog().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		assertNull(peek());
	}

	@Test
	public void coreLoadsAndNoNewerBuildGoesToLogin() throws Exception {
		start(1, false);
		assertNull(dialog());
		assertTrue(next() instanceof LoginActivity);
	}

	@Test
	public void optionalUpdateAsksCancelsAndInstalls() throws Exception {
		// A 100000-byte package for the install to read back.
		write("android/renvivo.apk", "x".repeat(100000));
		// plain http reaches no server here: the update comes through the TLS tunnel or not at all
		System.setProperty("http.proxyPort", "9");
		SpalshActivity a = start(2, false);
		assertEquals("修复问题", dialogText());
		dialogButton(false);
		assertTrue(next() instanceof LoginActivity);
		a = start(2, false);
		click(R.id.bn_left);
		// Cancelling the optional download goes on to login instead of finishing the splash.
		a.downloadDialog.findViewById(R.id.btn_cancel).performClick();
		assertFalse(a.isFinishing());
		assertTrue(next() instanceof LoginActivity);
		a = start(2, false);
		click(R.id.bn_left);
		ProgressBar bar = a.downloadDialog.findViewById(R.id.progressBar);
		// The download runs on another thread; the install intent is peeked rather than taken, and
		// its content is read back in full.
		waitFor(() -> peek() != null);
		Intent i = peek();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("application/vnd.android.package-archive", i.getType());
		assertEquals(100000, app.getContentResolver().openInputStream(i.getData()).readAllBytes().length);
		// Progress reaches 100, the progress dialog closes, and the splash finishes once it has
		// handed over the package.
		assertEquals(100, bar.getProgress());
		assertFalse(a.downloadDialog.isShowing());
		assertTrue(a.isFinishing());
	}

	@Test
	public void forcedUpdateDownloadsAtOnceFailureOffersRetry() throws Exception {
		SpalshActivity a = start(2, true);
		// No package file is written in this test, so the forced download fails and the retry
		// dialog comes up; the wait holds until its OK button exists.
		waitFor(() -> dialog().findViewById(R.id.bn_left) != null);
		Dialog progress = a.downloadDialog;
		assertNotNull(progress);
		assertEquals("下载安装包出现错误，是否重试？", dialogText());
		click(R.id.bn_left);
		// Retry builds a new progress dialog; cancelling that one during a forced update finishes
		// the splash with nothing started.
		assertNotSame(progress, a.downloadDialog);
		a.downloadDialog.findViewById(R.id.btn_cancel).performClick();
		assertTrue(a.isFinishing());
		assertNull(peek());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void dialogTextSizeTakesTheDimensionInPixels() {
		ConfirmDialog d = new ConfirmDialog(app);
		// The dimension is converted to pixels for hdpi and used as is, which gives 15.
		d.setTextSize(R.dimen.shadow_width);
		d.show();
		assertEquals(15f, ((TextView) d.findViewById(R.id.txt_version)).getTextSize(), 0);
	}
}
