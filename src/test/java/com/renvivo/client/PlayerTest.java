/*
 * Tests PlayerActivity on the cameras of the server tree. The tests cover overlay and connection
 * states, camera switching by buttons, swipe and list, the settings popup, PTZ, talk, audio and
 * screenshots, the refusals for a guest, and the error dialogs that end the player. The static
 * helpers are shared with PlayerWidgetTest: start() builds the activity with the extras the player
 * reads, and play() also logs in and waits until the widget is sized. ev(), fling(), pinch() and
 * tap() build the touch input. One test checks the PTZ and talk commands by the lines printed to
 * System.out, which it captures.
 */
package com.renvivo.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvivo.client31.R;
import com.renvivo.sdk.RenvivoSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends TestEnv {
	/** Starts the player with the extras of CameraMainActivity.onRenvivoCameraClick (the player reads key and parent). */
	static <T extends Activity> T start(Class<T> cls, String key, String parent) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("name", key).putExtra("key", key)
				.putExtra("parent", parent);
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Logs in, starts the player and waits for state 260 (it sizes the widget). */
	static <T extends Activity> T play(TestEnv env, String user, Class<T> cls, String key, String parent) throws Exception {
		// Every test account has the user name plus 123 as its password.
		env.login(user, user + "123");
		T a = start(cls, key, parent);
		View w = a.findViewById(R.id.playerWidget);
		// A positive width means the player has sized the widget; while it is still connecting the
		// width stays -1, as the last PlayerWidgetTest case shows.
		waitFor(() -> w.getLayoutParams().width > 0);
		return a;
	}

	/** A touch event with one pointer per x,y pair. */
	static MotionEvent ev(long t, int action, float... xy) {
		// An odd count of values drops the last one.
		int n = xy.length / 2;
		PointerProperties[] pp = new PointerProperties[n];
		PointerCoords[] pc = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new PointerProperties();
			// Pointer ids follow the order of the pairs, so the second x,y pair is the second
			// finger.
			pp[i].id = i;
			pc[i] = new PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		// Down time 0 and event time t; precision 1 on both axes, and meta state, buttons, device,
		// edge flags, source and flags all 0.
		return MotionEvent.obtain(0, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Swipes dx across the middle through the activity's onTouchEvent. */
	static void fling(Activity a, float dx) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 3; i++) {
			// Three events 20 ms apart at y 200: DOWN (0) at 160 - dx/2, MOVE (2) at 160, and UP
			// (1) at 160 + dx/2. A dx of -250 runs from x 285 to x 35.
			a.onTouchEvent(ev(t + 20 * i, i == 0 ? 0 : i == 1 ? 2 : 1, 160 + dx * (i - 1) / 2, 200));
		}
	}

	/** Two fingers d0 apart move to d1 apart on the widget. */
	static void pinch(View w, float d0, float d1) {
		// ACTION_DOWN of the first finger at 0,0.
		w.dispatchTouchEvent(ev(0, 0, 0, 0));
		// Action 5, ACTION_POINTER_DOWN, adds a second finger at x d0, so the fingers start d0
		// apart.
		w.dispatchTouchEvent(ev(0, 5, 0, 0, d0, 0));
		// ACTION_MOVE takes the second finger to d1; no UP is sent, so later moves still count as
		// the same pinch.
		w.dispatchTouchEvent(ev(0, 2, 0, 0, d1, 0));
	}

	static void tap(Activity a) {
		long t = SystemClock.uptimeMillis();
		// DOWN and then UP 50 ms later at the same point, with no move between them, makes a
		// single tap.
		a.onTouchEvent(ev(t, 0, 160, 200));
		a.onTouchEvent(ev(t + 50, 1, 160, 200));
	}

	/** Runs the main looper's tasks one by one until v's text changes. */
	static String untilChanged(TextView v, String text) {
		// At most 20 tasks, so a text that never changes ends the loop and the caller's assert
		// sees the old text.
		for (int i = 0; i < 20 && v.getText().toString().equals(text); i++) {
			// runOneTask runs only the next task, so a text that is soon replaced is still caught,
			// which a full idle could skip.
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		return v.getText().toString();
	}

	@Test
	public void playsWithStatesAndOverlay() throws Exception {
		PlayerActivity a = play(this, "admin", PlayerActivity.class, "c1", "n1");
		TextView info = a.findViewById(R.id.player_overlay_info);
		View bar = a.findViewById(R.id.player_overlay), pause = a.findViewById(R.id.btn_playpause);
		assertEquals("Alpha", ((TextView) a.findViewById(R.id.player_title_info)).getText().toString());
		// c1 is the camera the tree marks with audio.
		assertTrue(a.m_Player.isAudio());
		assertEquals(View.INVISIBLE, info.getVisibility());
		// While playing, each tap toggles the control bar.
		tap(a);
		assertEquals(View.INVISIBLE, bar.getVisibility());
		tap(a);
		assertEquals(View.VISIBLE, bar.getVisibility());
		pause.performClick();
		tap(a); // paused: the controls stay
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The second press resumes; untilChanged catches the connecting text and then the opening
		// text in turn.
		pause.performClick();
		assertEquals("正在连接...", untilChanged(info, info.getText().toString()));
		assertEquals("正在打开...", untilChanged(info, "正在连接..."));
		tap(a); // connecting: the controls stay
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Once the info text hides, playback is on again and a tap hides the bar.
		waitFor(() -> info.getVisibility() == View.INVISIBLE);
		tap(a);
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	@Test
	public void switchesCamerasAndSettings() throws Exception {
		PlayerActivity a = play(this, "admin", PlayerActivity.class, "c2", "n1");
		// c2 comes after c1 under n1.
		assertEquals(1, a.camIndex);
		// With two cameras, next from the last one wraps to index 0, and prev from 0 wraps back to
		// 1.
		a.findViewById(R.id.btn_next).performClick();
		assertEquals(0, a.camIndex);
		a.findViewById(R.id.btn_prev).performClick();
		assertEquals(1, a.camIndex);
		// A left swipe (negative dx) acts like next, and a right swipe like prev.
		fling(a, -250);
		assertEquals(0, a.camIndex);
		fling(a, 250);
		assertEquals(1, a.camIndex);
		a.findViewById(R.id.btn_list).performClick();
		PopupWindow pop = shadowOf((Application) app).getLatestPopupWindow();
		((ListView) pop.getContentView().findViewById(R.id.listView)).performItemClick(null, 0, 0);
		assertFalse(pop.isShowing());
		assertEquals("Alpha", ((TextView) a.findViewById(R.id.player_title_info)).getText().toString());
		// Choosing Alpha from the list starts a new playback, and its audio shows once it plays.
		waitFor(a.m_Player::isAudio);
		a.findViewById(R.id.btn_setting).performClick();
		pop = shadowOf((Application) app).getLatestPopupWindow();
		((RadioGroup) pop.getContentView().findViewById(R.id.radioGroupVideo)).getChildAt(6).performClick();
		// The index of the child clicked in the radio group becomes the render mode.
		assertEquals(6, a.m_Player.GetRenderMode());
		assertFalse(pop.isShowing());
		// pop is not fetched again, so this click must show the same popup window.
		a.findViewById(R.id.btn_setting).performClick();
		((RadioGroup) pop.getContentView().findViewById(R.id.radioGroupBandWidth)).getChildAt(3).performClick();
		// Child 3 of the bandwidth group becomes network 3.
		assertEquals(3, a.m_Player.GetCurrentNetwork());
	}

	@Test
	public void ptzTalkAudioAndScreenshot() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Autoflush makes each printed line visible to the waits at once; finally restores
		// System.out.
		System.setOut(new PrintStream(out, true));
		try {
			PlayerActivity a = play(this, "admin", PlayerActivity.class, "c1", "n1");
			a.findViewById(R.id.btn_ptz).performClick();
			View ptz = shadowOf((Application) app).getLatestPopupWindow().getContentView();
			// DOWN and then UP on the right key, then reset, send three commands for c1, and the
			// wait looks for each of their printed lines.
			ptz.findViewById(R.id.btn_right).dispatchTouchEvent(ev(0, 0, 1, 1));
			ptz.findViewById(R.id.btn_right).dispatchTouchEvent(ev(0, 1, 1, 1));
			ptz.findViewById(R.id.btn_reset).performClick();
			waitFor(() -> out.toString().contains("PTZ c1 cmd=6 ") && out.toString().contains("PTZ c1 cmd=7 ")
					&& out.toString().contains("PTZ c1 cmd=12 "));
			View talk = a.findViewById(R.id.btn_talk), audio = a.findViewById(R.id.btn_audio);
			talk.performClick();
			// Talk starts on another thread; the wait holds until its toast appears.
			waitFor(() -> "开始通话。".equals(ShadowToast.getTextOfLatestToast()));
			talk.performClick();
			waitFor(() -> out.toString().contains("TALK c1 stop"));
			// c1 has audio, so the audio button is enabled after the talk ends.
			assertTrue(audio.isEnabled());
			audio.performClick();
			// Each tap flips both the player's audio and the button's selected state.
			assertTrue(a.m_Player.isAudioEnable() && audio.isSelected());
			audio.performClick();
			assertFalse(a.m_Player.isAudioEnable() || audio.isSelected());
			a.findViewById(R.id.btn_screenshots).performClick();
			assertEquals("成功保存照片.", ShadowToast.getTextOfLatestToast());
			// The screenshot is saved in a Renvivo folder under the public pictures directory.
			File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Renvivo");
			assertTrue(dir.listFiles()[0].length() > 0);
			// Next goes to c2, marked talkbusy in the tree and without audio, so audio is disabled
			// and talk is refused as busy.
			a.findViewById(R.id.btn_next).performClick();
			waitFor(talk::isEnabled);
			assertFalse(audio.isEnabled());
			talk.performClick();
			waitFor(() -> "对讲通道使用中，请稍候再试。".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setOut(old);
		}
	}

	@Test
	public void guestRightsRefuse() throws Exception {
		// guest's rights refuse PTZ, talk and screenshots, and each refusal is only a toast.
		PlayerActivity a = play(this, "guest", PlayerActivity.class, "c1", "n1");
		int[] ids = { R.id.btn_ptz, R.id.btn_talk, R.id.btn_screenshots };
		String[] msgs = { "你当前没有权限操作云台！", "你当前没有权限语音对讲！", "你当前没有权限截图！" };
		for (int i = 0; i < 3; i++) {
			a.findViewById(ids[i]).performClick();
			assertEquals(msgs[i], ShadowToast.getTextOfLatestToast());
		}
		// No popup window was ever shown, so the PTZ panel never opened.
		assertNull(shadowOf((Application) app).getLatestPopupWindow());
	}

	@Test
	public void closeCodesShowErrorsThatFinish() throws Exception {
		login("admin", "admin123");
		String[] msgs = { "播放时出现错误", "摄像头当前离线", "用户校验失败", "网络连接失败" };
		for (int i = 0; i < 4; i++) {
			// Each pass breaks one more thing before starting c3: its line no longer names a
			// camera, then it is offline, then there are no accounts, then there is no server. A
			// tree write starts from TREE, so pass 1 undoes pass 0, while the empty accounts of
			// pass 2 remain for pass 3.
			if (i == 0) write("tree.txt", TREE.replace("camera|c3", "#"));
			if (i == 1) write("tree.txt", TREE.replace("Charlie|1", "Charlie|0"));
			if (i == 2) write("accounts.txt", "");
			if (i == 3) server.stop();
			PlayerActivity a = start(PlayerActivity.class, "c3", "n11");
			// dialog() is null until the first dialog has been shown.
			waitFor(() -> dialog() != null && dialog().isShowing());
			assertTrue(dialogText().startsWith(msgs[i]));
			dialogButton(true);
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void noOnlineCameraFinishesBothPlayers() throws Exception {
		// Both cameras under n11, c3 and c4, are then offline.
		write("tree.txt", TREE.replace("Charlie|1", "Charlie|0"));
		login("admin", "admin123");
		// Android resumes no activity that finished in onCreate
		for (Class<? extends Activity> cls : List.of(PlayerActivity.class, TestPlayerActivity.class)) {
			Intent i = new Intent(app, cls).putExtra("key", "c3").putExtra("parent", "n11");
			// Only create() runs; both player classes finish there.
			assertTrue(Robolectric.buildActivity(cls, i).create().get().isFinishing());
		}
	}

	@Test
	public void sessionEventsShowErrorsAndFinish() throws Exception {
		login("admin", "admin123");
		// c5 is marked forbidden in the tree, and the player shows the time-window message for it.
		PlayerActivity a = start(PlayerActivity.class, "c5", "n2");
		waitFor(() -> dialog() != null && dialog().isShowing());
		assertEquals("当前时间摄像头已被禁止观看，请在指定时间段访问！", dialogText());
		dialogButton(true);
		assertTrue(a.isFinishing());
		PlayerActivity b = start(PlayerActivity.class, "c1", "n1");
		// b.m_Player is the widget, which gets a width once b plays.
		waitFor(() -> b.m_Player.getLayoutParams().width > 0);
		server.stop();
		// Refresh makes the session contact the stopped server; the failure reaches b, which shows
		// its dialog and finishes.
		RenvivoSession.shareInstance().Refresh();
		waitFor(b::isFinishing);
		assertEquals("网络连接已经中断,请稍候重试!", dialogText());
	}
}
