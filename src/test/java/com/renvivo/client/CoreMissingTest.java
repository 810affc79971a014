package com.renvivo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs in its own JVM without the native core libraries (see the pom). */
@RunWith(RobolectricTestRunner.class)
public class CoreMissingTest extends TestEnv {
	@Test
	public void missingCoreOffersForcedUpdateElseUnsupported() throws Exception {
		SpalshActivity splash = Robolectric.buildActivity(SpalshActivity.class).setup().get();
		idle(150);
		assertEquals("该版本暂时不支持您的机器，是否尝试强制更新版本？", dialogText());
		// forced check; the server has no newer build
		dialogButton(true);
		waitFor(() -> dialogText().startsWith("无法找到适合该机型的版本"));
		dialogButton(true);
		assertTrue(splash.isFinishing());
	}
}
