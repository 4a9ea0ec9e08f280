/*
 * Checks EFUImBannerView against the local ad server. With two banners it must show the first
 * banner's picture, and a click must open a click-through URL in which the key "COMPANY001secret"
 * appears as comID COMPANY001 and password secret, with banner 7 as productID. After the activity
 * finishes, the view must no longer change its visibility, and with an empty list it hides. The
 * view fetches on its own thread and posts to the main looper, so each test waits with await.
 */
package com.bravalio.UserImport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class EFUImBannerViewTest {
	Activity activity;

	@Before
	public void setUp() throws Exception {
		AdServer.start();
		activity = Robolectric.setupActivity(Activity.class);
	}

	/** Lets the view's thread reach the server and the main looper show what it sends, for up to five seconds. */
	private void await(BooleanSupplier condition) throws InterruptedException {
		// 500 tries of 10 ms give the five seconds; the loop stops early once condition holds, and
		// on timeout the asserts fail instead.
		for (int tries = 0; tries < 500 && !condition.getAsBoolean(); tries++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void showsFirstBannerAndClickOpensItsClickThrough() throws Exception {
		// Banner 7 comes first, so it is the one expected on screen and in the click-through.
		AdServer.bannerList = "7^http://ads.example/images/7.png^30^com.example.seven\n8^http://ads.example/images/8.png^20^com.example.eight";
		final EFUImBannerView view = new EFUImBannerView(activity, "COMPANY001secret");
		await(() -> view.getDrawable() != null);

		assertNotNull(view.getDrawable());
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertSame(view.m_Bitmap[0], shown);
		assertEquals(AdServer.BANNER_WIDTH, shown.getWidth());
		assertEquals(View.VISIBLE, view.getVisibility());

		view.performClick();
		String clickThrough = shadowOf(activity).getNextStartedActivity().getDataString();
		assertTrue(clickThrough, clickThrough.matches("http://ads\\.example/api/ads/onClickV2\\?comID=COMPANY001&password=secret"
				+ "&macAddress=[0-9]+&productID=7&deviceID=.*&sourceAppID=com\\.bravalio\\.StoneWarsPuzzle"));
	}

	@Test
	public void stopsShowingBannersOnceActivityFinishes() throws Exception {
		AdServer.bannerList = "7^http://ads.example/images/7.png^50^com.example.seven";
		final EFUImBannerView view = new EFUImBannerView(activity, "COMPANY001secret");
		// A short period lets the view's banner cycle run several times during the sleeps below.
		view.m_BannerTimePeriod = 100;
		await(() -> view.getDrawable() != null);
		activity.finish();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// Set after finish; it must survive the next 300 ms of the view's thread and posts.
		view.setVisibility(View.GONE);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.GONE, view.getVisibility());
	}

	@Test
	public void hidesWithNoBanner() throws Exception {
		AdServer.bannerList = "";
		final EFUImBannerView view = new EFUImBannerView(activity, "COMPANY001secret");
		await(() -> view.getVisibility() == View.INVISIBLE);

		assertEquals(View.INVISIBLE, view.getVisibility());
	}
}
