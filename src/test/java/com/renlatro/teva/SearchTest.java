/*
 * Robolectric tests for the search dialog that several screens share. search taps a screen's
 * search button, types the word into the dialog and presses OK. The screen then either opens
 * SearchResult or shows a toast saying nothing was found. intercept makes one word's reply
 * unreadable, or a latch holds replies back so the list can be checked while a search is still
 * running.
 */
package com.renlatro.teva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The search button asks for a word and opens SearchResult with the matches. */
public class SearchTest extends TevaTestCase {

	/** Taps the screen's search button and answers the dialog with the word. */
	static void search(Activity screen, int button, String word) {
		screen.findViewById(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View view = shadowOf(dialog).getView();
		// The dialog's view is either the EditText itself or a layout whose first child is the
		// EditText.
		EditText input = (EditText) (view instanceof EditText ? view : ((ViewGroup) view).getChildAt(0));
		input.setText(word);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void mainsSearchOpensTheMatchesAndATapOpensTheItem() {
		locate(HOME_LAT, HOME_LNG);
		Main main = start(Main.class);
		search(main, R.id.main_ib_search, "PIZZA");
		// The reply comes later, so the test waits until Main has started the next activity.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		SearchResult results = follow(main, SearchResult.class);
		// SearchResult titles its list with the word as typed, case kept, and finds Slice House at
		// 0.9 miles.
		assertEquals("PIZZA", text(results, R.id.sub_tvcat_name));
		ListView list = results.findViewById(R.id.sub_listView);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Slice House", text(row(list, 0), R.id.subsublist_name));
		assertEquals("0.9 miles", text(row(list, 0), R.id.subsublist_miles));
		tap(list, 0);
		Intent details = nextStarted(results);
		assertEquals(ItemDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("Wood oven pizza", details.getStringExtra("ITEM_DESC"));
	}

	@Test
	public void aWordThatMatchesNothingOrNoWordShowsNoResult() {
		locate(HOME_LAT, HOME_LNG);
		Main main = start(Main.class);
		search(main, R.id.main_ib_search, "submarine");
		waitForToast();
		assertEquals("No resutl Found", toast());
		ShadowToast.reset();
		// An empty word gets the same toast and opens nothing, just like a word with no matches.
		search(main, R.id.main_ib_search, "");
		waitForToast();
		assertEquals("No resutl Found", toast());
		assertNull(nextStarted(main));
	}

	@Test
	public void aSearchReplyThatCantBeReadFindsNothingEvenAfterOneThatCould() throws IOException {
		// "<html>" replaces the answer to any form containing word=breakfast, so that search gets
		// text that can't be read as a list; every other word gets the real answer.
		intercept((form, answer) -> form.contains("word=breakfast") ? "<html>" : answer);
		locate(HOME_LAT, HOME_LNG);
		Intent tollDetails = new Intent(app, TollDetails.class).putExtra("TOTAL", "0")
				.putStringArrayListExtra("PLACES", new ArrayList<String>())
				.putStringArrayListExtra("COST", new ArrayList<String>());
		// Each row holds an already started screen, its search button and the toast text it must
		// show.
		Object[][] screens = {
				{ start(SubCategory.class, new Intent(app, SubCategory.class).putExtra("ID", "1")), R.id.sub_ib_search,
						"No resutl Found" },
				{ start(SubSubCategory.class, new Intent(app, SubSubCategory.class).putExtra("CATID", "1").putExtra("ID", "11")),
						R.id.sub_sub_ib_search, "No resutl Found" },
				{ start(Special.class), R.id.special_ib_search, "No result Found" },
				{ start(Toll.class), R.id.toll_ib_search, "No resutl Found" },
				{ start(TollDetails.class, tollDetails), R.id.tdetails_ib_search, "No resutl Found" },
				{ start(SearchResult.class, emptySearchResult("")), R.id.sub_ib_search, "No result Found" } };
		for (Object[] entry : screens) {
			Activity screen = (Activity) entry[0];
			search(screen, (Integer) entry[1], "pizza");
			// A first pizza search must succeed: SearchResult refills its own rows, and each other
			// screen starts an activity.
			if (screen instanceof SearchResult)
				waitForRows((ListView) screen.findViewById(R.id.sub_listView));
			else
				waitFor(() -> nextStarted(screen) != null);
			ShadowToast.reset();
			search(screen, (Integer) entry[1], "breakfast");
			waitForToast();
			assertEquals(screen.getClass().getSimpleName(), entry[2], toast());
			// The earlier good reply must not carry over into the failed search, so nothing may be
			// started.
			assertNull(nextStarted(screen));
		}
	}

	@Test
	public void searchResultsOwnSearchRefreshesItsList() throws IOException {
		// The latch holds every intercepted answer until countDown, so the breakfast search stays
		// in flight while the list is checked.
		CountDownLatch replies = new CountDownLatch(1);
		intercept((form, answer) -> {
			try {
				replies.await();
			} catch (InterruptedException e) {
				// An interrupted wait fails the test instead of returning an answer early.
				throw new AssertionError(e);
			}
			return answer;
		});
		locate(HOME_LAT, HOME_LNG);
		SearchResult results = start(SearchResult.class, emptySearchResult("pizza"));
		ListView list = results.findViewById(R.id.sub_listView);
		search(results, R.id.sub_ib_search, "breakfast");
		// Runs the queued main-thread work so the screen has reacted to OK before isEnabled is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// rows take no taps while the search refills their lists
		assertFalse(list.isEnabled());
		replies.countDown();
		waitForRows(list);
		assertTrue(list.isEnabled());
		assertEquals("breakfast", text(results, R.id.sub_tvcat_name));
		assertEquals("Lakeside Motel", text(row(list, 0), R.id.subsublist_name));
		search(results, R.id.sub_ib_search, "submarine");
		waitForToast();
		assertEquals("No result Found", toast());
	}
}
