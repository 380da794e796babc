/*
 * Robolectric tests for Parks, ParksDetails and AboutUs. Each screen must load its answer, fill
 * its text views and images, and wire its location, call, website and share actions. Another test
 * removes website from the park and about answers and checks that neither screen then shows those
 * entries.
 */
package com.renlatro.teva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;

import java.io.IOException;

import org.junit.Test;

/** The parks with their details, and the about screen. */
public class ParksTest extends TevaTestCase {

	@Test
	public void parksListsTheParksAndATapOpensTheirDetails() {
		Parks screen = start(Parks.class);
		ListView list = screen.findViewById(R.id.parks_listView);
		waitForRows(list);
		// The header carries the row count, so two parks give "2 Amazing Parks".
		assertEquals("2 Amazing Parks", text(screen, R.id.park_tv_third));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.park_ll_texts).getVisibility());
		View row = row(list, 1);
		assertEquals("Falls Creek Park", text(row, R.id.parklist_text));
		assertNotNull(bitmap(row.findViewById(R.id.parklist_image)));
		assertShares(screen, R.id.park_ib_share);

		tap(list, 0);
		ParksDetails details = follow(screen, ParksDetails.class);
		// The details come from a later reply, so the test waits for the values layout to turn
		// visible before it reads any text.
		waitFor(() -> details.findViewById(R.id.pdetails_rr_values).getVisibility() == View.VISIBLE);
		assertEquals("Pine Ridge Park:", text(details, R.id.pdetails_tv_afirst));
		assertEquals("1 Ridge Rd Pine Ridge", text(details, R.id.pdetails_tv_asecond));
		assertEquals("Pine Ridge,PA, 19200, 2155550301", text(details, R.id.pdetails_tv_athird));
		assertEquals("Trails through old pine forest", text(details, R.id.pdetails_tv_details));
		assertNotNull(bitmap(details.findViewById(R.id.pdetails_iv_thumb)));
		assertActions(details, R.id.pdetails_tv_location, R.id.pdetails_tv_call, R.id.pdetails_tv_afourth,
				R.id.pdetails_ib_share, "40.2000+-75.3000", "2155550301", "http://pineridge.example");
	}

	@Test
	public void anEntryMissingAFieldShowsNoParksAndNoAboutEntry() throws IOException {
		// Removes website from both the park answers and the aboutus answers; every other request
		// is left as it is.
		intercept((form, answer) -> form.contains("tag=park") || form.contains("tag=aboutus") ? without(answer, "website")
				: answer);
		start(Parks.class);
		waitForToast();
		assertEquals("No National Parks...", toast());
		AboutUs about = start(AboutUs.class);
		// Waits until the first line has any text and then checks that the scroll view stayed
		// gone, so an entry missing a field is never shown.
		waitFor(() -> text(about, R.id.about_tv_afirst).length() > 0);
		assertEquals(View.GONE, about.findViewById(R.id.about_scrollview).getVisibility());
	}

	@Test
	public void aboutUsShowsTheAboutEntryAndStartsItsActions() {
		AboutUs screen = start(AboutUs.class);
		// The about entry counts as shown only once its scroll view is visible, so all reads wait
		// for that.
		waitFor(() -> screen.findViewById(R.id.about_scrollview).getVisibility() == View.VISIBLE);
		assertEquals("Teva Travel Guide:", text(screen, R.id.about_tv_afirst));
		assertEquals("100 Market St Millbrook", text(screen, R.id.about_tv_asecond));
		assertEquals("PA, 19001, 2155550100", text(screen, R.id.about_tv_athird));
		assertEquals("http://teva.example", text(screen, R.id.about_tv_afourth));
		assertEquals("2155550100", text(screen, R.id.about_tv_call));
		assertEquals("Places, parks, savings and tolls around you", text(screen, R.id.about_tv_details));
		assertNotNull(bitmap(screen.findViewById(R.id.about_iv_thumb)));
		assertActions(screen, R.id.about_tv_location, R.id.about_tv_call, R.id.about_tv_afourth,
				R.id.about_ib_share, "40.0050+-75.0050", "2155550100", "http://teva.example");
	}
}
