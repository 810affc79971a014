/*
 * Tests MainActivity, the tree list of nodes and cameras, after a session login. The tests cover a
 * refresh that reloads the tree no sooner than 800 ms, the switch between list and map tabs, the
 * checks a camera tap makes, a camera link by key, and logout on Back or on a lost server. start()
 * logs in and builds the activity with the user's name. tap() clicks rows by title, so each row
 * must already be shown: parents are tapped before children.
 */
package com.renvivo.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.amap.api.maps2d.MapView;
import com.renvivo.client31.R;
import com.renvivo.sdk.RenvivoSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestEnv {
	MainActivity a;

	void start() throws Exception {
		login("admin", "admin123");
		a = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("name", "admin")).setup().get();
		// Runs the work posted while the activity was built, so the tree rows are in place before
		// any lookup.
		idle(0);
	}

	void tap(String... rows) {
		for (String r : rows) {
			int i = 0;
			// Row positions follow a.elements, which grows as nodes open, so each title is looked
			// up only after the previous click.
			while (!a.elements.get(i).getTitle().equals(r))
				i++;
			ListView l = (ListView) a.findViewById(android.R.id.list);
			l.performItemClick(null, i + 1, 0); // row 0 is the list's header
		}
	}

	@Test
	public void refreshAndTabs() throws Exception {
		start();
		View list = a.findViewById(R.id.listView);
		MapView map = (MapView) a.findViewById(R.id.bmapsView);
		// Renaming Beijing in the server's tree makes the reload visible in the row titles.
		write("tree.txt", TREE.replace("Beijing", "Tianjin"));
		View b = a.findViewById(R.id.refresh);
		MapPreviewTest.refresh(() -> {
			ShadowChoreographer.setPaused(true); // else each frame of the spinners moves the clock on
			b.performClick();
			// 799 ms of clock, then 300 ms of real time for any network thread, then the posted
			// work: the list must still hold the old tree.
			idle(799);
			Thread.sleep(300);
			idle(0);
			assertEquals("Beijing", a.elements.get(0).getTitle()); // no reload before 800 ms
		});
		idle(100);
		// the tree's rows, without the pull header, which slides back in wall-clock time
		assertEquals("+\nShanghai\n+\nTianjin\n", texts(a.findViewById(android.R.id.list)));

		a.findViewById(R.id.tab_map).performClick();
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, map.getVisibility());
		idle(100);
		assertEquals(4, map.getMap().getMapScreenMarkers().size()); // not doubled by the reload
		a.findViewById(R.id.tab_list).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, map.getVisibility());
	}

	void relogin(String user) throws Exception {
		// The session is one for the process, so it is logged out before the next account logs in.
		RenvivoSession.shareInstance().Logout();
		login(user, user + "123");
	}

	@Test
	public void cameraTapChecksOnlineStreamsAndRights() throws Exception {
		// Appends accounts two and dark; relogin uses each user name plus 123 as its password.
		write("accounts.txt", ACCOUNTS + "two two123 2 1\ndark dark123 4 2\n");
		start();
		// Opening Beijing and then Haidian shows Delta, whose tree line carries 0 where the online
		// cameras carry 1, so only a toast comes.
		tap("Beijing", "Haidian", "Delta");
		assertEquals("摄像机离线，请稍候再试！", ShadowToast.getTextOfLatestToast());
		// Alpha is online and was shown by the Beijing tap, so the player starts with its key.
		tap("Alpha");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("c1", i.getStringExtra("key"));
		// two streams are too few here
		relogin("two");
		tap("Alpha");
		assertEquals("您打开的视频达到了最大限制，请和管理员联系！", ShadowToast.getTextOfLatestToast());
		relogin("dark"); // no viewing right
		tap("Alpha");
		assertEquals("您在当前时间端无法观看视频，请和管理员联系！", ShadowToast.getTextOfLatestToast());
		// None of the refusals started an activity.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void cameraLinkOpensOnlyACameraOfTheTree() throws Exception {
		login("admin", "admin123");
		// Key zz is in no tree, so that activity starts nothing; only c1's link starts the player,
		// and the queue then holds nothing else.
		for (String key : new String[] { "zz", "c1" }) {
			Robolectric.buildActivity(MainActivity.class,
					new Intent(app, MainActivity.class).putExtra("FromUrl", true).putExtra("cameraKey", key)).setup();
			idle(100);
		}
		assertEquals("c1", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("key"));
		assertNull(peek());
	}

	@Test
	public void backAsksToLogOut() throws Exception {
		start();
		// Back is passed to onKeyDown directly; it asks before logging out.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("是否退出当前帐号登录？", dialogText());
		dialogButton(true);
		assertTrue(a.isFinishing());
		// Session id 0 means logged out; login() waits for it to become non-zero.
		assertEquals(0, RenvivoSession.shareInstance().GetSessionId());
	}

	@Test
	public void lostServerLogsOut() throws Exception {
		start();
		server.stop();
		a.findViewById(R.id.refresh).performClick();
		// The refresh waits out its 800 ms delay, then real time passes for the failing request to
		// post its toast, and 2 more ms let the finish run.
		idle(800);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		idle(2);
		assertTrue(a.isFinishing());
		assertEquals("网络连接已经中断..", ShadowToast.getTextOfLatestToast());
		assertEquals(0, RenvivoSession.shareInstance().GetSessionId());
	}
}
