/*
 * Robolectric tests that start MainActivity and drive it through the JsObject it registers on its
 * WebView, the bridge its pages call. Each test calls start, which builds a new activity and runs
 * the main looper so that posted work is done before the test checks anything. The tests then read
 * what the activity did through Robolectric shadows: the last URL the WebView loaded, the intents
 * it started, its log and its service bindings. The billing tests bind StandInBillingService in
 * place of the Play Store. The banner tests use the static image in AdViewEx, which the @Before
 * step resets.
 */
package com.pelvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewParent;
import android.webkit.WebView;

import com.android.vending.billing.StandInBillingService;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	ActivityController<MainActivity> controller;
	MainActivity activity;
	WebView webView;
	JsObject host;

	/**
	 * Clearing it makes each test build its banner for its own activity and screen qualifiers.
	 */
	@Before
	public void freshHouseBanner() {
		// AdViewEx keeps its banner image in a static field, bound to the first activity that made it
		AdViewEx.image = null;
	}

	/**
	 * Calling this again replaces activity, webView and host with those of a new activity, which
	 * lets a test check what outlives the old one.
	 */
	void start(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		webView = activity.findViewById(id("webView1"));
		// The bridge is the object the activity registered under host_ANDROID, so tests can call
		// it as a page's script would.
		host = (JsObject) shadowOf(webView).getJavascriptInterface("host_ANDROID");
	}

	void start() {
		start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	/**
	 * Resolves an id by its name at run time from the activity's own package.
	 */
	int id(String name) {
		return activity.getResources().getIdentifier("id/" + name, null, activity.getPackageName());
	}

	/**
	 * Each call takes the next started intent from the application's queue, so two calls in a row
	 * read two launches in the order they happened.
	 */
	String startedUrl() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
	}

	@Test
	public void startLoadsTheNamedAssetPageWithTheBridge() {
		start();
		assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(shadowOf(webView).getWebViewClient() instanceof MyWebViewClient);

		start(new Intent().putExtra("PageName", "levels"));
		assertEquals("file:///android_asset/levels.html", shadowOf(webView).getLastLoadedUrl());

		// A page name that climbs out of the asset folder is not loaded, and the activity falls
		// back to index.html.
		start(new Intent().putExtra("PageName", "../../data/x"));
		assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void backKeyCallsThePageAndOtherKeysPassOn() {
		start();
		// An unhandled key returns false so the system gets it, and the page is not touched.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:_onBackButton()", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void getStringReadsTheStringResource() {
		start();
		assertEquals("Pelvavik", host.GetString("app_name"));
	}

	@Test
	public void pageStorageOutlivesTheActivity() {
		start();
		assertNull(host.localStorage_getItem("level"));
		host.localStorage_setItem("level", "7");
		assertEquals("7", host.localStorage_getItem("level"));

		// A new activity reads the same stored value, so the page storage is kept outside the
		// activity.
		start();
		assertEquals("7", host.localStorage_getItem("level"));
		host.localStorage_clear();
		assertNull(host.localStorage_getItem("level"));
	}

	@Test
	public void languageIsSwitchedSavedAndAppliedAgain() {
		start();
		host.setCurrentLanguage("de");
		assertEquals("de", host.getCurrentLanguage());
		assertEquals("de", PreferenceManager.getDefaultSharedPreferences(activity).getString("languagePref", null));

		Locale.setDefault(Locale.ENGLISH);
		// With English as the default, a configuration change still brings back the saved language
		// and does not follow the system locale.
		activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
		assertEquals("de", host.getCurrentLanguage());
		assertEquals("de", activity.getResources().getConfiguration().locale.getLanguage());

		// The static setter reaches the running activity's bridge and also saves the choice.
		MainActivity.setCurrent("fr", activity);
		assertEquals("fr", host.getCurrentLanguage());
		assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(activity).getString("languagePref", null));
	}

	@Test
	public void viewportIsTheVisibleFrameWidthAndTheWebViewHeight() {
		start();
		// Robolectric's default screen is 320 dp wide at medium density, so the visible frame is
		// 320 px.
		assertEquals(320, host.GetViewportWidth());
		assertEquals(webView.getHeight(), host.GetViewportHeight());
	}

	@Test
	public void navigationLoadsPagesAndFinishes() {
		start();
		host.OpenActivity("settings");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("file:///android_asset/settings.html", shadowOf(webView).getLastLoadedUrl());

		host.Exit();
		assertTrue(activity.isFinishing());
		start();
		host.CloseActivity();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void storeLinksOpenTheMarket() {
		start();
		host.RateButtonPressed();
		assertEquals("market://details?id=com.pelvavik", startedUrl());
		host.OpenMarketApp("org.example.game");
		assertEquals("market://details?id=org.example.game", startedUrl());
	}

	@Test
	public void logMessageLogsUnderWww() {
		start();
		host.LogMessage("hello");
		assertEquals("hello", ShadowLog.getLogsForTag("WWW").get(0).msg);
	}

	@Test
	public void billingAnswersFromTheStore() {
		Application app = RuntimeEnvironment.getApplication();
		StandInBillingService store = new StandInBillingService(app);
		// Binding with the Play Store's billing action and package now reaches this in-process
		// service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		// The product is in the catalogue before the activity starts and binds.
		store.addProduct("gold", "$0.99");
		start();

		assertEquals("$0.99", host.GetPurchasePrice("gold"));
		assertNull(host.GetPurchasePrice("silver"));
		assertFalse(host.IsItemPurchased("gold"));
		store.setOwned("gold");
		// Ownership set after start is seen here, so purchases are read again on each call and are
		// not cached.
		assertTrue(host.IsItemPurchased("gold"));

		host.PurchaseItem("gold");
		// The buy intent from the service is started for a result under request code 1001.
		assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);

		controller.destroy();
		// The activity is itself the ServiceConnection, and destroying it unbinds the billing
		// service.
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(activity));
	}

	@Test
	public void billingWithoutAStoreAnswersNothing() {
		// No service is bound here, so each billing call gives null or false, and no purchase
		// screen is started.
		start();
		assertNull(host.GetPurchasePrice("gold"));
		assertFalse(host.IsItemPurchased("gold"));
		assertFalse(host.PurchaseItem("gold"));
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void googleBannerLoadsAndIsReplacedOnConfigurationChange() {
		start();
		AdView banner = activity.findViewById(id("adView3"));
		ViewParent parent = banner.getParent();
		// The stub's loadAd records its request, so a non-null value shows that the activity asked
		// for a banner.
		assertTrue(banner.loadedRequest != null);

		// The old banner is taken out of its parent and a new banner, with its own request loaded,
		// goes into the same place.
		activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
		AdView fresh = activity.findViewById(id("adView3"));
		assertNotSame(banner, fresh);
		assertNull(banner.getParent());
		assertSame(parent, fresh.getParent());
		assertTrue(fresh.loadedRequest != null);
	}

	int shownBannerWidth() {
		// Reads the pixel width of the bitmap shown, which shows which banner file was picked.
		return ((BitmapDrawable) AdViewEx.image.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void houseBannerFitsTheNarrowScreenAndOpensItsPackage() {
		start();
		assertEquals(320, shownBannerWidth());
		assertEquals(320, AdViewEx.image.getWidth());
		assertEquals(50, AdViewEx.image.getHeight());

		AdViewEx.image.performClick();
		assertEquals("market://details?id=com.pelvavik", startedUrl());

		// with no market app, the store's web page
		Application app = RuntimeEnvironment.getApplication();
		// startActivity now needs an activity that resolves the intent. The market intent has
		// none, so the click falls back to the store's web page, which is resolved by the browser
		// added below.
		shadowOf(app).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "Browser";
		String page = "http://play.google.com/store/apps/details?id=com.pelvavik";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
		AdViewEx.image.performClick();
		assertEquals(page, startedUrl());
	}

	@Test
	@Config(qualifiers = "w800dp")
	public void houseBannerTakesThePackagesWidestFileThatFits() {
		start();
		// On an 800 dp screen, 728 is the widest banner file that is not wider than the screen.
		assertEquals(728, shownBannerWidth());
		// AdViewEx swaps the banner while it is laid out: the image takes its height when measured again
		AdViewEx.image.requestLayout();
		// Runs the layout pass that the request queued, so the width and height below come from
		// the new measure.
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		assertEquals(800, AdViewEx.image.getWidth());
		// 800 * 90 / 728 is 72000 / 728, which integer division truncates to 98.
		assertEquals(800 * 90 / 728, AdViewEx.image.getHeight());
	}
}
