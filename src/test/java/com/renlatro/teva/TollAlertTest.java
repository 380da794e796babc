/*
 * Checks the toll alarm cycle. A screen schedules a repeating alarm when it starts; the test fires
 * that alarm by hand, runs TollService as the system would, and reads the activity that the
 * service starts from the application's queue of started activities. Stopping a screen must cancel
 * the alarm and restarting it must schedule it again. The toll dialog must show the toll's name
 * and finish when closed.
 */
package com.renlatro.teva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.renlatro.teva.services.TollService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** Every screen schedules TollService, which announces a toll nearby once. */
public class TollAlertTest extends TevaTestCase {

	/** Fires the screen's alarm and runs the service it starts, as Android would. */
	private void fireAlarm(AlarmManager am) {
		// Always fires the first scheduled alarm; each test expects exactly one to be scheduled.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getScheduledAlarms().get(0);
		shadowOf(am).fireAlarm(alarm);
		// Firing the alarm only queues the service intent; nothing runs until buildService creates
		// the service and delivers one start command.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(TollService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(TollService.class, service).create().startCommand(0, 1);
	}

	private Intent waitForDialog() {
		// peek leaves the intent queued so the get that follows can take it; the wait is needed
		// because the service finishes its work on another thread.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void theServiceAnnouncesTheNearestTollOnceAndOnStopCancelsTheAlarm() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// near Oakdale Plaza (about 210 m) and West Gate (about 40 m), both within reach
		locate(40.3, -75.0025);
		ActivityController<Parks> parks = Robolectric.buildActivity(Parks.class).setup();
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		// The alarm repeats every 60 000 ms, once a minute.
		assertEquals(60000, shadowOf(am).getScheduledAlarms().get(0).getIntervalMs());

		fireAlarm(am);
		Intent dialog = waitForDialog();
		assertEquals(TollDialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals("West Gate", dialog.getStringExtra("name"));

		// the same toll again shows nothing; the service's tasks run in order, so the next
		// dialog is the one for North Bridge Toll
		fireAlarm(am);
		locate(40.1, -75.0);
		fireAlarm(am);
		assertEquals("North Bridge Toll", waitForDialog().getStringExtra("name"));
		// Nothing more was started, so the second alarm near West Gate gave no dialog.
		assertNull(shadowOf(app).getNextStartedActivity());

		parks.pause().stop();
		// Pausing and stopping the screen removed its alarm.
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}

	@Test
	public void searchResultSchedulesTheAlarmAgainWhenItComesBack() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ActivityController<SearchResult> results = Robolectric.buildActivity(SearchResult.class,
				emptySearchResult("pizza")).setup();
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		results.pause().stop();
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		results.restart().resume();
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
	}

	@Test
	public void theTollDialogNamesTheTollAndClosingItFinishes() {
		TollDialogActivity screen = start(TollDialogActivity.class,
				new Intent(app, TollDialogActivity.class).putExtra("name", "West Gate"));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("West Gate", shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(screen::isFinishing);
	}
}
