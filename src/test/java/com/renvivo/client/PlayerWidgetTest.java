/*
 * Tests PlayerWidget inside a playing PlayerActivity: the size each render mode gives the surface
 * for a video size, playing again after the widget is detached and attached, and the bounds of
 * drag and pinch. Every expected size follows from the 320x470 display, and a pinch made while
 * still connecting leaves the size alone.
 */
package com.renvivo.client;

import static com.renvivo.client.PlayerTest.ev;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.renvivo.client31.R;
import com.renvivo.player.PlayerWidget;
import com.renvivo.server.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/** The widget on the 320x470 display of the tests. */
@RunWith(RobolectricTestRunner.class)
public class PlayerWidgetTest extends TestEnv {
	@Test
	public void renderModesSizeTheSurface() throws Exception {
		PlayerWidget w = PlayerTest.play(this, "admin", PlayerActivity.class, "c1", "n1").m_Player;
		// Best fit of 640x480 is limited by width, giving 320 x 480*320/640 = 240, while 240x480
		// is limited by height, giving 470*240/480 = 235 x 470. Fit vertical keeps the height 470
		// and scales the width to 640*470/480 = 626.67, which is cut to 626. 16:9 gives 320 x
		// 320*9/16 = 180.
		int[][] cases = { // mode, video size, surface size
				{ PlayerWidget.SURFACE_FILL, 640, 480, 320, 470 },
				{ PlayerWidget.SURFACE_BEST_FIT, 640, 480, 320, 240 },
				{ PlayerWidget.SURFACE_BEST_FIT, 240, 480, 235, 470 },
				{ PlayerWidget.SURFACE_ORIGINAL, 640, 480, 640, 480 },
				{ PlayerWidget.SURFACE_FIT_VERTICAL, 640, 480, 626, 470 },
				{ PlayerWidget.SURFACE_16_9, 640, 480, 320, 180 } };
		for (int[] c : cases) {
			w.SetRenderMode(c[0]);
			w.setSurfaceSize(c[1], c[2]);
			// The layout params are read only after the looper has run the resize.
			idle(0);
			assertEquals(c[3], w.getLayoutParams().width);
			assertEquals(c[4], w.getLayoutParams().height);
		}
	}

	@Test
	public void playsAgainWhenAttachedAgain() throws Exception {
		PlayerActivity a = PlayerTest.play(this, "admin", PlayerActivity.class, "c1", "n1");
		ViewGroup parent = (ViewGroup) a.m_Player.getParent();
		int i = parent.indexOfChild(a.m_Player);
		// Removing and adding the widget back at the same index detaches and attaches it; a pause
		// and resume must then play again.
		parent.removeViewAt(i);
		parent.addView(a.m_Player, i);
		View pause = a.findViewById(R.id.btn_playpause);
		pause.performClick();
		pause.performClick();
		waitFor(a.m_Player::isAudio);
	}

	@Test
	public void dragAndPinchStayWithinBounds() throws Exception {
		PlayerWidget w = PlayerTest.play(this, "admin", PlayerActivity.class, "c1", "n1").m_Player;
		ViewGroup.LayoutParams lp = w.getLayoutParams();
		PlayerTest.pinch(w, 100, 2000);
		// Each move scales by the ratio to the previous spacing: 100 to 2000 asks for 20 times,
		// and the height stops at 8 times the display's 470.
		assertEquals(8 * 470, lp.height);
		// 2000 to 1 falls to the minimum, the display's 320x470, and then 1 to 2 doubles the width
		// to 640.
		w.dispatchTouchEvent(ev(0, 2, 0, 0, 1, 0));
		assertEquals(320, lp.width);
		assertEquals(470, lp.height);
		w.dispatchTouchEvent(ev(0, 2, 0, 0, 2, 0));
		assertEquals(640, lp.width);
		// UP ends the pinch, and the next DOWN starts a one-finger drag.
		w.dispatchTouchEvent(ev(0, 1, 0, 0));
		w.dispatchTouchEvent(ev(0, 0, 0, 0));
		// At 640x940 the widget may move left and up by at most its extra size, 320 and 470, and
		// never past 0,0 to the right or down. Moves to 1000 are therefore held at 0,0, and a move
		// to -5000 is held at -320,-470.
		w.dispatchTouchEvent(ev(0, 2, -50, -50));
		w.dispatchTouchEvent(ev(0, 2, 1000, 1000));
		assertEquals(0, w.getX() + w.getY(), 0);
		w.dispatchTouchEvent(ev(0, 2, -5000, -5000));
		assertEquals(-320, w.getX(), 0);
		assertEquals(-470, w.getY(), 0);
		// a pinch while connecting (the server takes the request and does not answer)
		int port = server.getPort();
		server.stop();
		// A plain socket on the same port accepts the connection but never answers, so the new
		// player stays connecting; it is closed when the block ends.
		try (ServerSocket s = new ServerSocket(port)) {
			w = PlayerTest.start(PlayerActivity.class, "c1", "n1").m_Player;
			PlayerTest.pinch(w, 100, 200);
			assertEquals(-1, w.getLayoutParams().width);
		}
	}
}
