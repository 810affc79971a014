/*
 * Drives CameraMainActivity under Robolectric against the TestEnv server. start logs in as admin
 * and builds the activity with the extra LoginActivity passes. Helpers read and tap the tree list
 * by position, pick side-menu entries by index and fetch the next started activity. The tests
 * cover expansion, camera taps, both refresh paths, menu switching, the settings and about
 * screens, exit, a lost server and push handling.
 */
package com.renvivo.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.renvivo.client31.R;
import com.renvivo.sdk.RenvivoSession;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraMainTest extends TestEnv {
	/**
	 * Logs out first so each login starts from an ended session; the test accounts use the name
	 * plus "123" as their password.
	 */
	private void as(String user) throws Exception {
		RenvivoSession.shareInstance().Logout();
		login(user, user + "123");
	}

	/** Logs in as admin and starts the main screen as LoginActivity does. */
	private CameraMainActivity start(Intent i) throws Exception {
		as("admin");
		i.setClass(app, CameraMainActivity.class).putExtra("name", "admin");
		CameraMainActivity a = Robolectric.buildActivity(CameraMainActivity.class, i).setup().get();
		idle(0);
		return a;
	}

	/** The rows the tree list shows. */
	private static String rows(Activity a) {
		ListView l = a.findViewById(android.R.id.list);
		String s = "";
		// Starts at 1 because position 0 is not a tree row, matching tap's numbering, and stops
		// before any footer rows.
		for (int p = 1; p < l.getCount() - l.getFooterViewsCount(); p++) {
			s += ((RenvivoTreeElement) l.getItemAtPosition(p)).getTitle() + " ";
		}
		return s.trim();
	}

	/** Taps the tree row at list position p (1 = first row). */
	private static void tap(Activity a, int p) {
		((ListView) a.findViewById(android.R.id.list)).performItemClick(null, p, 0);
		idle(0);
	}

	private static void menu(CameraMainActivity a, int pos) {
		((ListView) a.findViewById(R.id.menu_list)).performItemClick(null, pos, pos);
		idle(60);
	}

	private Intent started() {
		return shadowOf((Application) app).getNextStartedActivity();
	}

	@Test
	public void treeAndCameraTap() throws Exception {
		CameraMainActivity a = start(new Intent());
		assertEquals("Beijing Shanghai", rows(a));
		tap(a, 1);
		tap(a, 2);
		assertEquals("Beijing Haidian Charlie Alpha Bravo Shanghai", rows(a));
		// Closing and reopening Beijing brings Haidian back already open, so its cameras show
		// without another tap on it.
		tap(a, 1);
		assertEquals("Beijing Shanghai", rows(a));
		tap(a, 1);
		assertEquals("Beijing Haidian Alpha Bravo Shanghai", rows(a));
		// Row 3 is Alpha; tapping a camera starts PlayerActivity with the camera's name, key and
		// parent key as extras.
		tap(a, 3);
		Intent i = started();
		assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("Alpha c1 n1", i.getStringExtra("name") + " " + i.getStringExtra("key") + " " + i.getStringExtra("parent"));

		write("accounts.txt", ACCOUNTS + "zero zero123 4 0\n");
		app.getSharedPreferences("config", 0).edit().putBoolean("HideOffline", false).commit();
		as("zero");
		// Waits for the rebuilt tree of nine elements, the count settings also reaches once
		// offline rows are no longer hidden.
		waitFor(() -> a.elementsData.size() == 9);
		tap(a, 2);
		assertEquals("Beijing Haidian Charlie Delta Alpha Bravo Shanghai", rows(a));
		// Row 5 is Alpha and row 4 is Delta. Each refused tap must show a toast containing the
		// given text and start nothing; the last check runs under the "none" account.
		refused(a, 5, "无法观看");
		refused(a, 4, "离线");
		as("none");
		refused(a, 5, "最大限制");
	}

	private void refused(Activity a, int p, String why) {
		tap(a, p);
		assertTrue(ShadowToast.getTextOfLatestToast().contains(why));
		assertNull(started());
	}

	@Test
	public void refreshByButtonAndPull() throws Exception {
		CameraMainActivity a = start(new Intent());
		tap(a, 1);
		tap(a, 2);
		// The second pair of taps closes Beijing and opens Shanghai, which is now row 2.
		tap(a, 1);
		tap(a, 2);
		assertEquals("Beijing Shanghai Echo Foxtrot", rows(a));
		// Appends a Golf camera with parent n2; it shows under the still-open Shanghai after the
		// reload, so open states survive a refresh.
		write("tree.txt", TREE + "camera|c7|n2|Golf|1|||\n");
		a.getActionBar().getCustomView().findViewById(R.id.refresh).performClick();
		PullToRefreshBase<?> pull = a.findViewById(R.id.listView);
		// The toolbar button must put the pull-to-refresh list into its refreshing state; after
		// the reload, both that state and the button's animation must be cleared.
		assertTrue(pull.isRefreshing());
		idle(900);
		waitFor(() -> rows(a).endsWith("Golf"));
		// Haidian stays open but under the closed Beijing: not shown
		assertEquals("Beijing Shanghai Echo Foxtrot Golf", rows(a));
		assertFalse(pull.isRefreshing());
		assertNull(a.mRefreshButton.getAnimation());

		write("tree.txt", TREE);
		pull(pull);
		idle(900);
		waitFor(() -> !rows(a).contains("Golf"));
	}

	@Test
	public void menuSwitchesContent() throws Exception {
		CameraMainActivity a = start(new Intent());
		ToggleButton b = a.getActionBar().getCustomView().findViewById(R.id.btn_left);
		Class<?>[] views = { CamearListView.class, CamearMapView.class, CamearPreferencesView.class, AboutView.class, CamearPreviewView.class };
		// Positions index the views array in LeftMenuView's label order. Each round opens the menu
		// by the toggle, picks an entry and expects that screen resumed, with the menu and toggle
		// closed again.
		for (int pos : new int[] { 1, 2, 3, 4, 0 }) {
			b.performClick();
			assertTrue(a.getSlidingMenu().isMenuShowing() && b.isChecked());
			menu(a, pos);
			assertEquals(views[pos], a.mRightContent.getClass());
			assertTrue(a.mRightContent.isResumed());
			assertFalse(a.getSlidingMenu().isMenuShowing() || b.isChecked());
		}
	}

	@Test
	public void settings() throws Exception {
		SharedPreferences pref = app.getSharedPreferences("config", 0);
		// AutoLogin is set true first so the logout check below can see it cleared.
		pref.edit().putBoolean("AutoLogin", true).commit();
		CameraMainActivity a = start(new Intent());
		menu(a, 2);
		View v = a.mRightContent.getView();
		assertEquals("admin\n1.0\n", texts(v.findViewById(R.id.txtName)) + texts(v.findViewById(R.id.txt_version)));
		// Tapping the notification label alone must not register a push account; the button does,
		// under the login name.
		v.findViewById(R.id.txtNotify).performClick();
		assertNull(XGPushManager.getRegisteredAccount(app));
		v.findViewById(R.id.btnNotify).performClick();
		assertEquals("admin", XGPushManager.getRegisteredAccount(app));
		v.findViewById(R.id.txtAlarm).performClick();
		assertFalse(pref.getBoolean("AlarmDisplay", true));
		assertEquals(8, a.elementsData.size());
		v.findViewById(R.id.txtHideOffline).performClick();
		assertEquals(9, a.elementsData.size()); // with Delta

		v.findViewById(R.id.btnLogout).performClick();
		assertEquals("确定注销当前帐号登录？", dialogText());
		dialogButton(true);
		assertTrue(a.isFinishing());
		assertFalse(pref.getBoolean("AutoLogin", true));
		assertNull(XGPushManager.getRegisteredAccount(app));
		assertEquals(0, RenvivoSession.shareInstance().GetSessionId());
	}

	@Test
	public void about() throws Exception {
		CameraMainActivity a = start(new Intent());
		menu(a, 3);
		assertEquals(app.getString(R.string.app_name) + "\n版本 1.0\n", texts(a.mRightContent.getView()));
	}

	@Test
	public void backExitsEveryScreen() throws Exception {
		// LoginActivity adds itself to AppUtils in onCreate, so confirming the exit dialog is
		// expected to finish it along with the main screen and to end the session.
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		CameraMainActivity a = start(new Intent());
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("是否退出程序？", dialogText());
		dialogButton(true);
		assertTrue(login.isFinishing() && a.isFinishing());
		assertEquals(0, RenvivoSession.shareInstance().GetSessionId());
	}

	@Test
	public void lostConnectionLogsOut() throws Exception {
		CameraMainActivity a = start(new Intent());
		// Stopping the server before a refresh must end the session, show the poor-network toast
		// and close the main screen.
		server.stop();
		a.mRefreshButton.performClick();
		idle(900);
		waitFor(() -> RenvivoSession.shareInstance().GetSessionId() == 0);
		idle(2);
		assertEquals("当前网络情况不佳，请稍后登录.", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void pushStylesRegistrationAndClick() throws Exception {
		Object b2 = XGPushManager.getPushNotificationBuilder(2), b5 = XGPushManager.getPushNotificationBuilder(5);
		// The push extras make start show the click toast with title, content and custom content,
		// and builders 2 and 5 must be replaced by new objects.
		start(new Intent().putExtra(XGPushManager.EXTRA_TITLE, "T").putExtra(XGPushManager.EXTRA_CONTENT, "C")
				.putExtra(XGPushManager.EXTRA_CUSTOM_CONTENT, "{\"key1\":1}"));
		assertNotSame(b2, XGPushManager.getPushNotificationBuilder(2));
		assertNotSame(b5, XGPushManager.getPushNotificationBuilder(5));
		assertEquals("admin", XGPushManager.getRegisteredAccount(app));
		assertEquals("通知被点击:title=T, content=C, customContent={\"key1\":1}", ShadowToast.getTextOfLatestToast());
	}
}
