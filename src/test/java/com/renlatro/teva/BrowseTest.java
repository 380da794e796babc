/*
 * Robolectric tests that drive the browse path Main, SubCategory, SubSubCategory and ItemDetails,
 * checking the rows each screen lists and the extras each tap hands to the next screen. Nearby
 * listings need a position, so locate is called before the screen starts. intercept rewrites
 * chosen answers so that a screen has to reject them.
 */
package com.renlatro.teva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Categories, subcategories, nearby listings and an item's details. */
public class BrowseTest extends TevaTestCase {

	/**
	 * Opens the nearby listing for subcategory 11, Diners, under category 1, Restaurants. Callers
	 * set the position first, or the screen has no fix to measure distances from.
	 */
	private SubSubCategory openDiners() {
		Intent intent = new Intent(app, SubSubCategory.class).putExtra("CATNAME", "Restaurants").putExtra("CATID", "1")
				.putExtra("ID", "11").putExtra("NAME", "Diners");
		return start(SubSubCategory.class, intent);
	}

	@Test
	public void mainFromTheMenuLoadsTheCategoriesAndATapOpensOne() {
		Main main = start(Main.class);
		ListView list = main.findViewById(R.id.main_listView);
		waitForRows(list);
		tap(list, 0);
		Intent sub = nextStarted(main);
		assertEquals(SubCategory.class.getName(), sub.getComponent().getClassName());
		assertEquals("1", sub.getStringExtra("ID"));
		assertEquals("Restaurants", sub.getStringExtra("NAME"));

		// A tap on the third category must leave Main where it is: the screen shows a toast, and
		// nextStarted gives null.
		tap(list, 2);
		assertEquals("No Listings", toast());
		assertNull(nextStarted(main));
	}

	@Test
	public void aListWithAnEntryMissingAFieldShowsNoListings() throws IOException {
		// Removes one field from each list answer, chosen by the form's tag: thumb_img for
		// categories, subcatname for subcategories and website for listings. All other requests
		// pass unchanged. One missing field makes each whole list count as empty.
		intercept((form, answer) -> form.contains("tag=category") ? without(answer, "thumb_img")
				: form.contains("tag=sub_category") ? without(answer, "subcatname")
				: form.contains("tag=sub_sub_category") ? without(answer, "website") : answer);
		start(Main.class);
		waitForToast();
		assertEquals("No Categories Yet...", toast());
		// Clears the earlier toast so that the next toast() reads only the next screen's message.
		ShadowToast.reset();
		start(SubCategory.class, new Intent(app, SubCategory.class).putExtra("ID", "1"));
		waitForToast();
		assertEquals("No Listings", toast());
		ShadowToast.reset();
		locate(HOME_LAT, HOME_LNG);
		SubSubCategory listing = openDiners();
		waitForToast();
		assertEquals("No Listings", toast());
		// An empty listing also makes the blank text view visible.
		assertEquals(View.VISIBLE, listing.findViewById(R.id.sub_sub_tv_blank).getVisibility());
	}

	@Test
	public void subCategoryListsTheCategorysSubcategories() {
		SubCategory screen = start(SubCategory.class,
				new Intent(app, SubCategory.class).putExtra("ID", "1").putExtra("NAME", "Restaurants"));
		ListView list = screen.findViewById(R.id.sub_listView);
		waitForRows(list);
		assertEquals("Restaurants", text(screen, R.id.sub_tvcat_name));
		// Category 1 has two subcategories, Diners then Pizza. The tap on Pizza, id 12, also
		// passes the parent category's name and id on as CATNAME and CATID.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Diners", text(row(list, 0), R.id.sublist_text));
		tap(list, 1);
		Intent next = nextStarted(screen);
		assertEquals(SubSubCategory.class.getName(), next.getComponent().getClassName());
		assertEquals("Restaurants", next.getStringExtra("CATNAME"));
		assertEquals("1", next.getStringExtra("CATID"));
		assertEquals("12", next.getStringExtra("ID"));
		assertEquals("Pizza", next.getStringExtra("NAME"));
	}

	@Test
	public void nearbyListingsShowTheSubcategorysItemsNearestFirst() {
		locate(HOME_LAT, HOME_LNG);
		SubSubCategory screen = openDiners();
		ListView list = screen.findViewById(R.id.sub_sub_listView);
		waitForRows(list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Blue Plate Diner", text(row(list, 0), R.id.subsublist_name));
		// Distances are in miles with one decimal, nearest first. The first diner is at the set
		// position, so it shows 0.0.
		assertEquals("0.0 miles", text(row(list, 0), R.id.subsublist_miles));
		assertEquals("Route Nine Grill", text(row(list, 1), R.id.subsublist_name));
		assertEquals("31.1 miles", text(row(list, 1), R.id.subsublist_miles));
		tap(list, 1);
		Intent details = nextStarted(screen);
		assertEquals(ItemDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("102", details.getStringExtra("ITEM_ID"));
		assertEquals("Route Nine Grill", details.getStringExtra("ITEM_NAME"));
		// The check needs the exact four-decimal text "40.4500", so the coordinate must reach
		// ItemDetails as the text the listing holds.
		assertEquals("40.4500", details.getStringExtra("ITEM_LAT"));
		assertEquals("diner.png", details.getStringExtra("ITEM_IMAGE"));
	}

	@Test
	public void nearbyListingsNeedAFixAndAProvider() {
		// Without locate there is no stored fix, so the screen only shows a toast. With both
		// providers off it shows an alert asking whether to enable GPS.
		openDiners();
		assertEquals("Your current location is temporarily unavailable", toast());

		providersOff();
		openDiners();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your GPS seems to be disabled, do you want to enable it?", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void itemDetailsShowTheItemAndStartItsActions() {
		locate(HOME_LAT, HOME_LNG);
		SubSubCategory listing = openDiners();
		ListView list = listing.findViewById(R.id.sub_sub_listView);
		waitForRows(list);
		tap(list, 0);
		// Reads only after the item's answer has arrived, which the scroll view shows by turning
		// visible.
		ItemDetails screen = follow(listing, ItemDetails.class);
		waitFor(() -> screen.findViewById(R.id.idetails_scrollview).getVisibility() == View.VISIBLE);
		assertEquals("Blue Plate Diner:", text(screen, R.id.idetails_tv_afirst));
		assertEquals("12 Main St", text(screen, R.id.idetails_tv_asecond));
		// The third line joins four values with commas, as in Millbrook,PA, 19001, 2155550101.
		assertEquals("Millbrook,PA, 19001, 2155550101", text(screen, R.id.idetails_tv_athird));
		assertEquals("http://blueplate.example", text(screen, R.id.idetails_tv_afourth));
		assertEquals("2155550101", text(screen, R.id.idetails_tv_call));
		assertEquals("Pancakes and coffee all day", text(screen, R.id.idetails_tv_details));
		// The thumbnail must hold a decoded bitmap that is 64 pixels wide.
		assertEquals(64, bitmap(screen.findViewById(R.id.idetails_iv_thumb)).getWidth());
		// The location, phone and website texts and the share button must launch their actions
		// with the map query lat+lng, the phone number and the website.
		assertActions(screen, R.id.idetails_tv_location, R.id.idetails_tv_call, R.id.idetails_tv_afourth,
				R.id.idetails_ib_share, "40.0000+-75.0000", "2155550101", "http://blueplate.example");
	}
}
