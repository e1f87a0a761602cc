package com.pelvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// AdViewEx starts its delayed Google request once for all its views: this class runs in a JVM of its own
// (surefire reuseForks=false), so the request thread is the one its activity starts.
@RunWith(RobolectricTestRunner.class)
public class AdViewExTest {

	@Test
	public void googleBannerLoadedLaterHidesTheHouseBanner() throws Exception {
		long started = System.currentTimeMillis();
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, AdViewEx.image.getVisibility());

		// the thread sleeps 10 s in real time, then posts the request to the main looper
		while(AdViewEx.image.getVisibility() == View.VISIBLE && System.currentTimeMillis() - started < 20000)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.GONE, AdViewEx.image.getVisibility());
		assertTrue(System.currentTimeMillis() - started >= 10000);
	}
}
