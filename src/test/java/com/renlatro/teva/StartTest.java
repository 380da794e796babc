/*
 * Drives the app from its launch intent. With a network fix, the launch screen must finish and
 * hand over to the category list, whose rows are built one by one and compared as text. With no
 * network, the launch screen must stay open behind an alert.
 */
package com.renlatro.teva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher, Splash, fetches the categories and opens Main, which lists them. */
public class StartTest extends TevaTestCase {

	/**
	 * Gets the launcher intent from the package manager instead of naming the screen, so the
	 * manifest's launcher entry is checked before the screen is built.
	 */
	private Splash launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Splash.class.getName(), launcher.getComponent().getClassName());
		return start(Splash.class, launcher);
	}

	@Test
	public void splashOpensMainWithTheCategoriesAndTheirCounts() {
		locate(HOME_LAT, HOME_LNG);
		Splash splash = launch();
		waitFor(splash::isFinishing);
		Main main = follow(splash, Main.class);
		ListView list = main.findViewById(R.id.main_listView);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row comes straight from the adapter, so every row is checked even if the list
			// would not lay it out; each row adds one "name count listing" line to the text.
			View row = row(list, i);
			assertNotNull(bitmap(row.findViewById(R.id.mainlist_iv_thumb)));
			shown.append(text(row, R.id.mainlist_tv_name)).append(' ').append(text(row, R.id.mainlist_tv_number))
					.append(' ').append(text(row, R.id.mainlist_tv_listing)).append('\n');
		}
		System.out.print("Main shows:\n" + shown);
		assertEquals("Restaurants 3 Listings\nHotels 1 Listings\nShopping 0 Listings\n", shown.toString());
	}

	@Test
	public void offlineStartShowsTheConnectionAlert() {
		offline();
		Splash splash = launch();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Internet Connection Error", shadowOf(alert).getTitle().toString());
		assertEquals("Please connect to working Internet connection", shadowOf(alert).getMessage().toString());
		assertTrue(!splash.isFinishing());
	}
}
