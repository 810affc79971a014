/*
 * Plays a camera and checks that a pinch leaves the player 960 pixels wide, that flings step the
 * camera index, and that an offline camera's dialog finishes the activity when confirmed.
 */
package com.renvivo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestPlayerTest extends TestEnv {
	@Test
	public void playsFlingsZoomsAndShowsErrors() throws Exception {
		TestPlayerActivity a = PlayerTest.play(this, "admin", TestPlayerActivity.class, "c2", "n1");
		assertEquals(1, a.camIndex);
		PlayerTest.pinch(a.m_Player, 100, 300);
		assertEquals(960, a.m_Player.getLayoutParams().width);
		PlayerTest.fling(a, -250);
		assertEquals(0, a.camIndex);
		waitFor(a.m_Player::isAudio);
		// Sets camera Bravo's online field to 0 in the tree data, so the next open fails.
		write("tree.txt", TREE.replace("Bravo|1", "Bravo|0"));
		PlayerTest.fling(a, 250);
		assertEquals(1, a.camIndex);
		waitFor(() -> dialog() != null && dialog().isShowing());
		assertEquals("摄像头当前离线或者网络不可用，请稍后重试！", dialogText());
		dialogButton(true);
		assertTrue(a.isFinishing());
	}
}
