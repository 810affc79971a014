/*
 * Tests the two views of CameraMainActivity reached by switchFragment. The map marks the cameras
 * that have a place, centres on them, and plays one from its info window; the preview caches
 * snapshot images, pages them in a grid and reloads on pull. show() logs in, builds the main
 * activity, switches to the given position and returns mRightContent cast to the caller's type.
 * refresh() adds a session handler before running the tap, so the reload's message sets the flag
 * the wait polls; MainActivityTest uses it too.
 */
package com.renvivo.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.renvivo.client31.R;
import com.renvivo.sdk.RenvivoSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapPreviewTest extends TestEnv {
	CameraMainActivity m;

	@SuppressWarnings("unchecked")
	<T> T show(int pos) throws Exception {
		login("admin", "admin123");
		m = Robolectric.buildActivity(CameraMainActivity.class,
				new Intent(app, CameraMainActivity.class).putExtra("name", "admin")).setup().get();
		// In the tests below, position 1 shows the map and position 4 the preview.
		m.switchFragment(pos);
		idle(100);
		return (T) m.mRightContent;
	}

	interface Tap {
		void run() throws Exception;
	}

	/** Runs tap, which asks for a refresh, and waits for the reload. */
	static void refresh(Tap tap) throws Exception {
		// An array, so the lambda can set it.
		boolean[] done = { false };
		// Any message to this handler counts as the reload being done; TestEnv clears the
		// session's handlers before each test, so none carries over.
		RenvivoSession.shareInstance().addHandler(new Handler(msg -> done[0] = true));
		tap.run();
		// The reload is put off by 800 ms of clock, so the looper is moved past that before
		// waiting on the request.
		idle(800);
		waitFor(() -> done[0]);
	}

	void opened(String key) {
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(key, i.getStringExtra("key"));
	}

	List<String> markers(CamearMapView v) {
		List<String> l = new ArrayList<>();
		for (Marker k : v.aMap.getMapScreenMarkers())
			l.add(k.getTitle());
		// Sorted, so the order of the map's markers does not matter.
		l.sort(null);
		return l;
	}

	@Test
	public void mapMarksFitsPlaysAndReloads() throws Exception {
		CamearMapView v = show(1);
		v.onMapLoaded(); // map2d loads no tiles here, so it never calls it
		// centre of c1, c2, c3, c5: c4 hidden offline, c6 has no place
		LatLng c = v.aMap.getCameraPosition().target;
		// The target is the middle of the bounds, not the mean: latitudes 31.24 to 39.98 give
		// 35.61, and longitudes 116.31 to 121.49 give 118.90.
		assertEquals(35.61, c.latitude, 0.005);
		assertEquals(118.90, c.longitude, 0.005);
		assertEquals("[Alpha, Bravo, Charlie, Echo]", markers(v).toString());
		for (Marker k : v.aMap.getMapScreenMarkers())
			if (k.getTitle().equals("Bravo"))
				v.getInfoWindow(k).findViewById(R.id.play).performClick();
		opened("c2");

		// Clearing Echo's latitude and longitude leaves it without a place, so the reload drops
		// its marker.
		write("tree.txt", TREE.replace("31.24|121.49", "|"));
		refresh(m.mRefreshButton::performClick);
		assertEquals("[Alpha, Bravo, Charlie]", markers(v).toString());
	}

	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void previewPagesSnapshotsTapAndPull() throws Exception {
		// With offline cameras shown, c4 gets a cell too.
		app.getSharedPreferences("config", 0).edit().putBoolean("HideOffline", false).commit();
		File dir = new File(app.getCacheDir(), "RenvivoCache"), fresh = new File(dir, "c1.jpg"), old = new File(dir, "c2.jpg");
		dir.mkdirs();
		Files.write(fresh.toPath(), new byte[1]);
		Files.write(old.toPath(), new byte[1]);
		// c2's file is made 601 s old, old enough to be fetched again, while c1's file stays
		// fresh; both files are one byte, so a fetched file shows by its length.
		old.setLastModified(System.currentTimeMillis() - 601000);
		CamearPreviewView v = show(4);
		// The fetches run on mSnappicThread, so the files are checked only once it ends.
		waitFor(() -> !v.mSnappicThread.isAlive());
		// online ones fetched, fresh c1 kept, offline c4 not fetched
		String[] files = dir.list();
		Arrays.sort(files);
		assertEquals("[c1.jpg, c2.jpg, c3.jpg, c5.jpg, c6.jpg]", Arrays.toString(files));
		assertEquals(1, fresh.length());
		assertTrue(old.length() > 1);

		// two cells a page here: Charlie Delta | Alpha Bravo | Echo Foxtrot
		assertEquals(3, v.mPageAdapter.getCount());
		ViewPager vp = (ViewPager) v.getView().findViewById(R.id.pager);
		v.mIndicator.setCurrentItem(2);
		// The pager moves by animation: clock time and two computeScroll calls let it settle on
		// page 2 before its grid is used.
		idle(1000);
		vp.computeScroll();
		vp.computeScroll();
		idle(0);
		GridView g = (GridView) v.mPageAdapter.getItem(2).getView().findViewById(R.id.gridview);
		// Position 1 of the last page is Foxtrot, c6.
		g.performItemClick(null, 1, 0);
		opened("c6");

		// Cutting the tree before c5 drops Echo and Foxtrot, which leaves four cameras and two
		// pages.
		write("tree.txt", TREE.substring(0, TREE.indexOf("camera|c5")));
		View p = v.mPageAdapter.getItem(2).getView().findViewById(R.id.myGrid);
		refresh(() -> pull(p));
		assertEquals(2, v.mPageAdapter.getCount());
	}
}
