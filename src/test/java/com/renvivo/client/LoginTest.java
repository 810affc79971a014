package com.renvivo.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renvivo.client31.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends TestEnv {
	/**
	 * The activity last built by open(); field() and tap(null, ...) read views from it, so open()
	 * must run first in each test.
	 */
	LoginActivity a;

	LoginActivity open() {
		return a = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	TextView field(int id) {
		return (TextView) a.findViewById(id);
	}

	/** Taps id (on d, else on the login screen) and runs the app until toast or the next screen comes. */
	void tap(Dialog d, int id, String toast) throws Exception {
		// Clearing the last toast lets the wait tell a new toast from one left by an earlier tap,
		// since each tap may repeat the same text.
		ShadowToast.reset();
		(d != null ? d.findViewById(id) : a.findViewById(id)).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null || peek() != null);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	<T extends Activity> T waitNext() throws Exception {
		waitFor(() -> peek() != null);
		return next();
	}

	/** The main screen's intent, once the login sends it. */
	Intent main() throws Exception {
		waitFor(() -> peek() != null);
		// getNextStartedActivity removes the intent from the queue, so a later main() waits for a
		// new one rather than seeing this one again.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CameraMainActivity.class.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void serverSettingsCheckedAndSaved() throws Exception {
		open().findViewById(R.id.btnServer).performClick();
		Dialog d = dialog();
		TextView addr = d.findViewById(R.id.txtAddress), port = d.findViewById(R.id.txtPort);
		assertEquals("127.0.0.1", addr.getText().toString());
		assertEquals("" + server.getPort(), port.getText().toString());
		addr.setText("");
		tap(d, R.id.btnSave, "请输入服务器地址.");
		addr.setText("cams.example");
		// An empty port and a non-number are both refused with the same toast, and the dialog
		// stays open.
		for (String p : new String[] { "", "abc" }) {
			port.setText(p);
			tap(d, R.id.btnSave, "请输入服务器端口.");
		}
		// The refused saves left the stored port as TestEnv wrote it.
		SharedPreferences pref = app.getSharedPreferences("config", 0);
		assertEquals(server.getPort(), pref.getInt("ServerPort", 0));
		port.setText("8081");
		// A valid save closes the dialog and writes both values at once, so they are asserted with
		// no wait.
		d.findViewById(R.id.btnSave).performClick();
		assertFalse(d.isShowing());
		assertEquals("cams.example", pref.getString("ServerAddress", ""));
		assertEquals(8081, pref.getInt("ServerPort", 0));
	}

	@Test
	public void loginErrors() throws Exception {
		open();
		tap(null, R.id.btnLogin, "请输入用户名.");
		field(R.id.txtUser).setText("admin");
		tap(null, R.id.btnLogin, "请输入密码.");
		field(R.id.txtPassword).setText("bad");
		tap(null, R.id.btnLogin, "用户名或密码错误.");
		// With the server gone, the right password meets the connection error; the login button is
		// enabled again and no screen starts.
		server.stop();
		field(R.id.txtPassword).setText("admin123");
		tap(null, R.id.btnLogin, "无法连接服务器，请检查网络和服务器设置.");
		assertTrue(a.findViewById(R.id.btnLogin).isEnabled());
		assertNull(peek());
	}

	@Test
	public void loginRemembersAndAutoLogsIn() throws Exception {
		open();
		field(R.id.txtUser).setText("admin");
		field(R.id.txtPassword).setText("admin123");
		a.findViewById(R.id.btnLogin).performClick();
		assertEquals("admin", main().getStringExtra("name"));
		// the user is kept, the password only when asked
		open();
		assertEquals("admin", field(R.id.txtUser).getText().toString());
		assertEquals("", field(R.id.txtPassword).getText().toString());
		// This second login checks both boxes, so the third open() fills in the password and logs
		// in by itself; the last main() gets its intent with no tap.
		field(R.id.txtPassword).setText("admin123");
		((CheckBox) field(R.id.chkAutoLogin)).setChecked(true);
		((CheckBox) field(R.id.chkSavePwd)).setChecked(true);
		a.findViewById(R.id.btnLogin).performClick();
		main();
		open();
		assertEquals("admin123", field(R.id.txtPassword).getText().toString());
		main();
	}

	@Test
	public void cameraLinkOpensTheCamera() throws Exception {
		// A wrong saved port shows that the host and port in the link are the ones used.
		app.getSharedPreferences("config", 0).edit().putInt("ServerPort", 1).commit();
		Uri link = Uri.parse("renvivo://127.0.0.1:" + server.getPort() + "/?user=admin&pwd=admin123&key=c1&name=Alpha");
		Robolectric.buildActivity(SpalshActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
		// Moves the looper clock 150 ms so the splash's posted step runs; the waits after it cover
		// the work of other threads.
		idle(150);
		assertTrue(waitNext() instanceof LoginActivity);
		// The link's key c1 goes through login to the main screen, marked FromUrl, which goes
		// straight on to the player.
		CameraMainActivity main = waitNext();
		assertTrue(main.getIntent().getBooleanExtra("FromUrl", false));
		PlayerActivity p = next();
		assertEquals("c1", p.camList.get(p.camIndex).Key);
	}
}
