/*
 * Robolectric tests that cover many screens at once: the savings icon blinks near specials and
 * stops on pause, location updates end with the screen or the TollService that asked for them, the
 * bottom menu has its targets and flags, each screen has a no-internet panel, and rotation happens
 * without recreating the activity. intentFor supplies each screen's start intent. halfASecond
 * moves the main looper's clock forward so that blink steps can be counted.
 */
package com.renlatro.teva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renlatro.teva.services.TollService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The savings blink, the bottom menu, the offline panels and rotation. */
public class ScreensTest extends TevaTestCase {

	/** The intent each screen is opened with, with the extras it can't start without. */
	private Intent intentFor(Class<? extends Activity> screen) {
		// SearchResult comes from emptySearchResult with the word pizza; every other screen gets a
		// plain intent plus the extras below.
		if (screen == SearchResult.class)
			return emptySearchResult("pizza");
		Intent intent = new Intent(app, screen);
		// Both category screens get category 1 and subcategory 11 as CATID and ID.
		if (screen == SubCategory.class || screen == SubSubCategory.class)
			intent.putExtra("CATID", "1").putExtra("ID", "11");
		if (screen == TollDetails.class) {
			// TollDetails gets a total of "0" and empty place and cost lists.
			intent.putExtra("TOTAL", "0").putStringArrayListExtra("PLACES", new ArrayList<String>())
					.putStringArrayListExtra("COST", new ArrayList<String>());
		}
		return intent;
	}

	private static int savingsIcon(Activity screen) {
		TextView savings = screen.findViewById(R.id.chooser_tv_savings);
		// Index 1 of getCompoundDrawables is the top drawable; the shadow reports which resource
		// it was made from.
		return shadowOf(savings.getCompoundDrawables()[1]).getCreatedFromResId();
	}

	private static void halfASecond() {
		// Runs every main-looper task due in the next 500 ms of scheduler time, which is one blink
		// step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void theSavingsIconBlinksNearSpecialsUntilTheScreenPauses() throws InterruptedException {
		locate(HOME_LAT, HOME_LNG);
		ActivityController<AboutUs> controller = Robolectric.buildActivity(AboutUs.class).setup();
		AboutUs screen = controller.get();
		// The icon switches to the hover image once a special nearby is reported. After that, each
		// half second flips it between the two images.
		waitFor(() -> savingsIcon(screen) == R.drawable.savings_alert_menu_hover);
		Thread.sleep(50); // lets the blink's first pass queue its next one
		halfASecond();
		assertEquals(R.drawable.savings_alert_menu, savingsIcon(screen));
		halfASecond();
		assertEquals(R.drawable.savings_alert_menu_hover, savingsIcon(screen));
		// After pause the icon keeps the image it had, here the hover one, for a full second.
		controller.pause();
		halfASecond();
		halfASecond();
		assertEquals(R.drawable.savings_alert_menu_hover, savingsIcon(screen));

		// far from every special the icon stays still
		locate(45.0, -80.0);
		AboutUs far = start(AboutUs.class);
		// Twenty rounds of 50 ms of real time and 500 ms of looper time give any background reply
		// ten looper seconds to start a blink, and none may start.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			halfASecond();
			assertEquals(R.drawable.savings_alert_menu, savingsIcon(far));
		}
	}

	@Test
	public void aSpecialsReplyAfterThePauseStartsNoBlinkAndTheNextResumeBlinksAgain() throws InterruptedException {
		locate(HOME_LAT, HOME_LNG);
		// Each screen goes through the same sequence in turn, and its name labels any failed
		// assertion.
		Class<?>[] screens = { Main.class, SubCategory.class, SubSubCategory.class, ItemDetails.class, Parks.class,
				ParksDetails.class, AboutUs.class, Toll.class, TollDetails.class };
		for (Class<?> entry : screens) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screenClass = (Class<? extends Activity>) entry;
			String name = screenClass.getSimpleName();
			// the main looper runs no reply before the last pause: both lookups answer a paused screen
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass,
					intentFor(screenClass)).create().start().resume();
			// Two resumes start two lookups, and both must find the screen paused and leave the
			// icon still.
			controller.pause().resume().pause();
			Activity screen = controller.get();
			// Ten rounds give the replies time to land and five looper seconds to show any stray
			// blink.
			for (int i = 0; i < 10; i++) {
				Thread.sleep(50);
				halfASecond();
				assertEquals(name, R.drawable.savings_alert_menu, savingsIcon(screen));
			}
			// A fresh resume must start a new lookup whose reply starts the blink. The screen is
			// then paused before the next screen is tried.
			controller.resume();
			waitFor(() -> savingsIcon(screen) == R.drawable.savings_alert_menu_hover);
			controller.pause();
		}
	}

	@Test
	public void locationUpdatesEndWithTheScreenOrServiceThatAskedForThem() {
		locate(HOME_LAT, HOME_LNG);
		for (Class<? extends Activity> screen : Arrays.asList(Special.class, SubSubCategory.class)) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intentFor(screen))
					.setup();
			// The shadow LocationManager keeps the registered requests per provider, so a
			// non-empty list shows that the screen asked for network updates.
			assertFalse(shadowOf(locationManager()).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
			// A full teardown must remove every request the screen made.
			controller.pause().stop().destroy();
			assertTrue(screen.getSimpleName(),
					shadowOf(locationManager()).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
		}
		// startCommand(0, 1) passes no flags and start id 1. The service must then hold two
		// requests in total over GPS and network, and destroy must remove both.
		ServiceController<TollService> service = Robolectric.buildService(TollService.class).create().startCommand(0, 1);
		assertEquals(2, shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).size()
				+ shadowOf(locationManager()).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
		service.destroy();
		assertTrue(shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertTrue(shadowOf(locationManager()).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
	}

	@Test
	public void theBottomMenuOpensEachTopScreenFromEveryScreen() {
		offline();
		int[] entries = { R.id.chooser_tv_home, R.id.chooser_tv_toll, R.id.chooser_tv_savings, R.id.chooser_tv_parks,
				R.id.chooser_tv_about };
		Class<?>[] targets = { Main.class, Toll.class, Special.class, Parks.class, AboutUs.class };
		// Pairs each screen with the menu target that it already is; tapping that entry must start
		// nothing. null means every entry starts an activity. TollDetails is paired with Toll, so
		// its toll entry starts nothing.
		Object[][] screens = { { Main.class, Main.class }, { SubCategory.class, null },
				{ SubSubCategory.class, null }, { ItemDetails.class, null }, { SearchResult.class, null },
				{ Special.class, Special.class }, { Coupon.class, null }, { Parks.class, Parks.class },
				{ ParksDetails.class, null }, { AboutUs.class, AboutUs.class }, { Toll.class, Toll.class },
				{ TollDetails.class, Toll.class } };
		// Each intent the menu starts must carry all three flags, so the target becomes the new
		// root of a cleared task with no animation. Other flags may also be set, since only these
		// bits are compared.
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		for (Object[] entry : screens) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screenClass = (Class<? extends Activity>) entry[0];
			Activity screen = start(screenClass, intentFor(screenClass));
			for (int i = 0; i < entries.length; i++) {
				// All five entries are tapped on the same screen instance. nextStarted takes one
				// started intent each time, so a tap that starts nothing gives null.
				screen.findViewById(entries[i]).performClick();
				Intent next = nextStarted(screen);
				String where = screenClass.getSimpleName() + " -> " + targets[i].getSimpleName();
				if (targets[i] == entry[1]) {
					assertNull(where, next);
				} else {
					assertNotNull(where, next);
					assertEquals(where, targets[i].getName(), next.getComponent().getClassName());
					assertEquals(where, flags, next.getFlags() & flags);
				}
			}
		}
	}

	@Test
	public void offlineEachLoadingScreenShowsItsNoInternetPanel() {
		offline();
		// Each row holds a screen, its no-internet layout, its message text and its search button,
		// which must be disabled when offline; 0 marks a screen whose button is not checked.
		Object[][] screens = { { Main.class, R.id.main_ll_internet, R.id.main_tv_internet, R.id.main_ib_search },
				{ SubCategory.class, R.id.sub_ll_internet, R.id.sub_tv_internet, R.id.sub_ib_search },
				{ SubSubCategory.class, R.id.sub_sub_ll_internet, R.id.sub_sub_tv_internet, R.id.sub_sub_ib_search },
				{ ItemDetails.class, R.id.idetails_ll_internet, R.id.idetails_tv_internet, 0 },
				{ Special.class, R.id.special_ll_internet, R.id.special_tv_internet, R.id.special_ib_search },
				{ Coupon.class, R.id.coupon_ll_internet, R.id.coupon_tv_internet, R.id.coupon_ib_search },
				{ Parks.class, R.id.parks_ll_internet, R.id.parks_tv_internet, 0 },
				{ ParksDetails.class, R.id.pdetails_ll_internet, R.id.pdetails_tv_internet, 0 },
				{ AboutUs.class, R.id.about_ll_internet, R.id.about_tv_internet, 0 },
				{ Toll.class, R.id.toll_ll_internet, R.id.toll_tv_internet, R.id.toll_ib_search } };
		for (Object[] entry : screens) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screenClass = (Class<? extends Activity>) entry[0];
			Activity screen = start(screenClass, intentFor(screenClass));
			String name = screenClass.getSimpleName();
			assertEquals(name, View.VISIBLE, screen.findViewById((Integer) entry[1]).getVisibility());
			assertEquals(name, "No Internet Connection", text(screen, (Integer) entry[2]));
			if ((Integer) entry[3] != 0)
				assertFalse(name, screen.findViewById((Integer) entry[3]).isEnabled());
			// Main also raises an alert titled Internet Connection Error, read from the latest
			// dialog the shadow recorded.
			if (screen instanceof Main)
				assertEquals("Internet Connection Error",
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		}
	}

	@Test
	public void screensHandleRotationThemselves() {
		offline();
		Object[][] screens = { { Main.class, R.id.main_tvteva_top }, { SubCategory.class, R.id.sub_tvteva_top },
				{ SubSubCategory.class, R.id.sub_sub_tvteva_top }, { ItemDetails.class, R.id.idetails_tvteva_top },
				{ Special.class, R.id.special_tvteva_top }, { Parks.class, R.id.park_tvteva_top },
				{ ParksDetails.class, R.id.pdetails_tvteva_top }, { AboutUs.class, R.id.about_tvteva_top },
				{ Toll.class, R.id.toll_tvteva_top }, { TollDetails.class, R.id.tdetails_tvteva_top } };
		// getTextSize returns pixels, so the expected sizes are sp values times scaledDensity: 12
		// sp in portrait and 18 sp in landscape.
		float sp = app.getResources().getDisplayMetrics().scaledDensity;
		for (Object[] entry : screens) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screenClass = (Class<? extends Activity>) entry[0];
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass,
					intentFor(screenClass)).setup();
			Activity screen = controller.get();
			TextView title = screen.findViewById((Integer) entry[1]);
			String name = screenClass.getSimpleName();
			assertEquals(name, 12 * sp, title.getTextSize(), 0.01);
			Configuration config = new Configuration(screen.getResources().getConfiguration());
			config.orientation = Configuration.ORIENTATION_LANDSCAPE;
			// configurationChange keeps the activity only when the activity handles the change
			// itself, so assertSame proves that no new instance was made and that the same title
			// view was resized in place.
			controller.configurationChange(config);
			assertSame(name, screen, controller.get());
			assertEquals(name, 18 * sp, title.getTextSize(), 0.01);
			if (screen instanceof Main)
				assertNull(((TextView) screen.findViewById(R.id.main_tv_internet)).getCompoundDrawables()[1]);
			config.orientation = Configuration.ORIENTATION_PORTRAIT;
			controller.configurationChange(config);
			assertEquals(name, 12 * sp, title.getTextSize(), 0.01);
			if (screen instanceof Main)
				assertEquals(R.drawable.error_icon, shadowOf(((TextView) screen.findViewById(R.id.main_tv_internet))
						.getCompoundDrawables()[1]).getCreatedFromResId());
		}
	}
}
