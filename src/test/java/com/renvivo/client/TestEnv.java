package com.renvivo.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvivo.client31.R;
import com.renvivo.sdk.RenvivoSession;
import com.renvivo.server.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

/**
 * Base of the tests: the stand-in server on a data folder the test writes, the saved server
 * settings, and the phone's part (looper, the activities the app asks for).
 */
public abstract class TestEnv {
	public static final String ACCOUNTS = "admin admin123 4 0xff\nguest guest123 4 1\nnone none123 0 1\n";
	public static final String TREE = "node|n1||Beijing\nnode|n2||Shanghai\nnode|n11|n1|Haidian\n"
			+ "camera|c1|n1|Alpha|1|39.90|116.39|audio\ncamera|c2|n1|Bravo|1|39.91|116.41|talkbusy\n"
			+ "camera|c3|n11|Charlie|1|39.98|116.31|\ncamera|c4|n11|Delta|0|39.99|116.27|\n"
			+ "camera|c5|n2|Echo|1|31.24|121.49|forbidden\ncamera|c6|n2|Foxtrot|1|||\n";

	protected File data;
	protected PlatformServer server;
	protected Context app;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		data = Files.createTempDirectory("renvivo").toFile();
		write("accounts.txt", ACCOUNTS);
		write("tree.txt", TREE);
		for (String key : new String[] { "c1", "c2", "c3", "c4", "c5", "c6" }) {
			BufferedImage img = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
			new File(data, "snap").mkdirs();
			ImageIO.write(img, "jpg", new File(data, "snap/" + key + ".jpg"));
		}
		server = PlatformServer.start(data, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getTunnelPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(PlatformServer.trust().getSocketFactory());
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putString("ServerAddress", "127.0.0.1").putInt("ServerPort", server.getPort()).commit();
		// the session is one for the process: no handler of an earlier test stays
		Field f = RenvivoSession.class.getDeclaredField("mHandlers");
		f.setAccessible(true);
		((List<?>) f.get(RenvivoSession.shareInstance())).clear();
	}

	@After
	public void stopServer() {
		RenvivoSession.shareInstance().Logout();
		server.stop();
	}

	protected void write(String path, String text) throws Exception {
		File file = new File(data, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Runs the main looper for ms of clock time. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until cond holds (work of other threads posts to it), at most 10 s. */
	public static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}

	/** Logs the session in and waits for the camera data. */
	protected void login(String user, String pwd) throws Exception {
		RenvivoSession session = RenvivoSession.shareInstance();
		session.Login("127.0.0.1", server.getPort(), user, pwd);
		waitFor(() -> session.GetSessionId() != 0);
		idle(0);
	}

	/** The activity the app asked for last, not yet started; null when none. */
	protected static Intent peek() {
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	/** The activity the app asked for last, started as Android would; null when none. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle(0);
		return activity;
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The text of a ConfirmDialog. */
	protected static String dialogText() {
		return ((TextView) dialog().findViewById(R.id.txt_version)).getText().toString();
	}

	/** Taps the left (OK) or right (No) button of the latest ConfirmDialog. */
	protected static void dialogButton(boolean ok) {
		dialog().findViewById(ok ? R.id.bn_left : R.id.bn_right).performClick();
		idle(0);
	}

	/** Pulls v down past the touch slop, then past the header's height, and lets go. */
	static void pull(View v) {
		int[][] moves = { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 30 }, { MotionEvent.ACTION_MOVE, 60 },
				{ MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } };
		for (int[] m : moves) {
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, m[0], 10, m[1], 0));
		}
	}

	/** Every visible text under v, one a line. */
	public static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			return t.length() > 0 ? t + "\n" : "";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
