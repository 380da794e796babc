/*
 * Drives the Toll screen end to end against the local JSON server. Each test waits for the place
 * lists to load, chooses the start and end places through the picker dialogs or a simulated
 * drop-down tap, presses Go, and reads back either a toast or the amount. The checks cover the
 * list contents, the one-place index shift caused by Current Location heading only the from list,
 * the intent sent to the details screen, the validation messages, cost and place replies that
 * carry no usable result, and the paths where no location is available.
 */
package com.renlatro.teva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The toll cost between two places, its details and its checks. */
public class TollTest extends TevaTestCase {

	private Toll openToll() {
		Toll screen = start(Toll.class);
		// Waits for the from field's adapter, which is this test's sign that the places have
		// loaded.
		waitFor(() -> ((AutoCompleteTextView) screen.findViewById(R.id.toll_ed_from)).getAdapter() != null);
		return screen;
	}

	/** Picks a place in the from or to dialog, by its position there. */
	private static void pick(Toll screen, int button, int which) {
		screen.findViewById(button).performClick();
		// Clicks an item in the latest dialog, so the button click before it must have opened that
		// dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	/** Picks a place in a drop-down list, as a tap on its row does. */
	private static void dropDown(Toll screen, int field, String place) {
		AutoCompleteTextView view = screen.findViewById(field);
		// The listener gets only this loose row, with no parent or position, so the place can
		// reach the screen only through the row's text.
		TextView row = new TextView(screen);
		row.setText(place);
		view.getOnItemClickListener().onItemClick(null, row, 0, 0);
	}

	private static String go(Toll screen) {
		// Reset first, so a toast left from an earlier step can't end the wait.
		ShadowToast.reset();
		screen.findViewById(R.id.toll_ib_goSubmit).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null || text(screen, R.id.toll_tv_amount).length() > 0);
		// A toast wins over the amount when both are present.
		return ShadowToast.getLatestToast() != null ? toast() : text(screen, R.id.toll_tv_amount);
	}

	@Test
	public void goShowsTheTollsBetweenTwoPlacesWithTheirDetailsAndMap() {
		locate(HOME_LAT, HOME_LNG);
		Toll screen = openToll();
		AutoCompleteTextView from = screen.findViewById(R.id.toll_ed_from);
		AutoCompleteTextView to = screen.findViewById(R.id.toll_ed_to);
		// From has seven entries and to has six: Current Location plus the same six places, so
		// from's index n+1 is to's index n.
		assertEquals(7, from.getAdapter().getCount());
		assertEquals("Current Location", from.getAdapter().getItem(0));
		assertEquals("Blue Plate Diner", from.getAdapter().getItem(1));
		assertEquals("Falls Creek Park", from.getAdapter().getItem(6));
		assertEquals(6, to.getAdapter().getCount());
		assertEquals("Blue Plate Diner", to.getAdapter().getItem(0));
		assertFalse(screen.findViewById(R.id.toll_ib_details).isEnabled());

		pick(screen, R.id.toll_ib_from, 1);
		// Index 1 names different places in the two pickers, because of the shift.
		pick(screen, R.id.toll_ib_to, 1);
		assertEquals("Blue Plate Diner", from.getText().toString());
		assertEquals("Route Nine Grill", to.getText().toString());
		// The three tolls on this route cost 2.50 + 4.25 + 1.75 = 8.50.
		assertEquals("USD 8.50", go(screen));
		assertTrue(screen.findViewById(R.id.toll_ib_details).isEnabled());

		screen.findViewById(R.id.toll_tv_location).performClick();
		assertEquals(Uri.parse("http://maps.google.com/maps?saddr=40.0000,-75.0000&daddr=40.4500,-75.0000"),
				nextStarted(screen).getData());

		screen.findViewById(R.id.toll_ib_details).performClick();
		TollDetails details = follow(screen, TollDetails.class);
		assertEquals("Blue Plate Diner", text(details, R.id.tdetails_tv_f));
		assertEquals("Route Nine Grill", text(details, R.id.tdetails_tv_t));
		LinearLayout tolls = details.findViewById(R.id.tdetails_ll_names);
		// Three toll rows followed by one total row.
		assertEquals(4, tolls.getChildCount());
		String[][] expected = { { "North Bridge Toll", "$ 2.5" }, { "Oakdale Plaza", "$ 4.25" }, { "West Gate", "$ 1.75" } };
		for (int i = 0; i < expected.length; i++) {
			ViewGroup row = (ViewGroup) tolls.getChildAt(i);
			assertEquals(expected[i][0], ((TextView) row.getChildAt(0)).getText().toString());
			assertEquals(expected[i][1], ((TextView) row.getChildAt(1)).getText().toString());
		}
		assertEquals("Estimated Total:   $ 8.5", ((TextView) tolls.getChildAt(3)).getText().toString());
		details.findViewById(R.id.tdetails_tv_location).performClick();
		assertEquals(Uri.parse("http://maps.google.com/maps?saddr=40.0000,-75.0000&daddr=40.4500,-75.0000"),
				nextStarted(details).getData());
	}

	@Test
	public void theDropDownsShiftFromPastCurrentLocationToTheCoordinates() {
		locate(HOME_LAT, HOME_LNG);
		Toll screen = openToll();
		dropDown(screen, R.id.toll_ed_from, "Route Nine Grill");
		dropDown(screen, R.id.toll_ed_to, "Blue Plate Diner");
		assertEquals("USD 8.50", go(screen));
		screen.findViewById(R.id.toll_ib_details).performClick();
		Intent details = nextStarted(screen);
		// Places picked from the drop-down arrive as coordinates with four decimals; the current
		// location, further down, keeps its plain number text, 40.0 and -75.0.
		assertEquals("40.4500", details.getStringExtra("FLAT"));
		assertEquals("40.0000", details.getStringExtra("TLAT"));
		assertEquals("-75.0000", details.getStringExtra("TLNG"));

		dropDown(screen, R.id.toll_ed_from, "Current Location");
		dropDown(screen, R.id.toll_ed_to, "Route Nine Grill");
		assertEquals("USD 8.50", go(screen));
		screen.findViewById(R.id.toll_ib_details).performClick();
		details = nextStarted(screen);
		assertEquals("Current Location", details.getStringExtra("FROM"));
		assertEquals("40.0", details.getStringExtra("FLAT"));
		assertEquals("-75.0", details.getStringExtra("FLNG"));
	}

	@Test
	public void goChecksThePlacesAndSaysWhenNoTollLiesBetween() {
		locate(HOME_LAT, HOME_LNG);
		Toll screen = openToll();
		// With nothing chosen, Go gives the list message.
		assertEquals("Select place from list", go(screen));
		pick(screen, R.id.toll_ib_from, 4);
		// Choosing only the from place still gives the same message.
		assertEquals("Select place from list", go(screen));
		pick(screen, R.id.toll_ib_to, 3);
		// From index 4 and to index 3 name the same place, because of the shift.
		assertEquals("You are selected same place", go(screen));
		pick(screen, R.id.toll_ib_to, 5);
		// This pair has no toll between them, so the message appears and Details stays disabled.
		assertEquals("No toll between these locations", go(screen));
		assertFalse(screen.findViewById(R.id.toll_ib_details).isEnabled());
	}

	@Test
	public void aCostReplyOtherThanSuccessShowsNoAmount() throws IOException {
		// Only toll_cost replies are rewritten, so the places still load normally.
		intercept((form, answer) -> form.contains("tag=toll_cost") ? "{\"result\":\"none\"}" : answer);
		locate(HOME_LAT, HOME_LNG);
		Toll screen = openToll();
		pick(screen, R.id.toll_ib_from, 1);
		pick(screen, R.id.toll_ib_to, 1);
		// A cost reply other than success gets the same message as a pair with no toll.
		assertEquals("No toll between these locations", go(screen));
		assertFalse(screen.findViewById(R.id.toll_ib_details).isEnabled());
	}

	@Test
	public void placesThatCantBeReadLeaveBothPickersEmpty() throws IOException {
		// first a place without its latitude, then no places at all
		String[] places = { null };
		// places is a one-element array so that the lambda, which may capture only effectively
		// final locals, sees each value the loop sets.
		intercept((form, answer) -> !form.contains("tag=toll_items") ? answer
				: places[0] == null ? without(answer, "latitude") : places[0]);
		for (String reply : new String[] { null, "{\"result\":\"fail\"}" }) {
			places[0] = reply;
			Toll screen = openToll();
			assertEquals(0, ((AutoCompleteTextView) screen.findViewById(R.id.toll_ed_from)).getAdapter().getCount());
			assertEquals(0, ((AutoCompleteTextView) screen.findViewById(R.id.toll_ed_to)).getAdapter().getCount());
			for (int picker : new int[] { R.id.toll_ib_from, R.id.toll_ib_to }) {
				screen.findViewById(picker).performClick();
				// Each picker's dialog list is empty too.
				assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
			}
		}
	}

	@Test
	public void currentLocationNeedsAFixAndAProvider() {
		// There is no locate call here, so there is no last known fix.
		Toll screen = openToll();
		pick(screen, R.id.toll_ib_from, 0);
		assertEquals("Your current location is temporarily unavailable", toast());
		// The failed current-location pick left the from field unset.
		assertEquals("Select place from list", go(screen));

		// With both providers off, the same pick shows an alert instead of a toast.
		providersOff();
		screen = openToll();
		pick(screen, R.id.toll_ib_from, 0);
		assertEquals("Your GPS seems to be disabled, please enable it",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
