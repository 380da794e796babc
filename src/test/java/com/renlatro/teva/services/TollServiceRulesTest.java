/*
 * Pins down how TollService.getBetterLocation ranks two fixes. Each fix is built from a fixed base
 * time, a number of seconds before it and an accuracy, and each check compares which argument
 * object comes back.
 */
package com.renlatro.teva.services;

import static org.junit.Assert.assertSame;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TollService.getBetterLocation: time decides first, then accuracy, then the provider. */
@RunWith(RobolectricTestRunner.class)
public class TollServiceRulesTest {

	private static Location fix(String provider, long secondsAgo, float accuracy) {
		Location location = new Location(provider);
		// All times count back from one base, so only the differences matter; e.g. fix("gps", 180,
		// 5) is 180 s older than a fix with 0.
		location.setTime(1000000000L - secondsAgo * 1000);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void timeThenAccuracyThenProviderDecide() {
		TollService service = new TollService();
		Location old = fix("gps", 180, 5);
		Location current = fix("gps", 60, 20);
		// more than two minutes newer wins, however inaccurate; more than two minutes older loses
		Location farNewer = fix("network", 0, 900);
		// The two fixes are 180 s apart, which is past the two-minute limit, and the result is the
		// same in either argument order.
		assertSame(farNewer, service.getBetterLocation(farNewer, old));
		assertSame(farNewer, service.getBetterLocation(old, farNewer));
		// a more accurate fix wins even when older
		Location accurateOlder = fix("network", 90, 10);
		assertSame(accurateOlder, service.getBetterLocation(accurateOlder, current));
		// the comment's example: 60 s newer, 150 against 20, same provider
		Location newerWorse = fix("gps", 0, 150);
		assertSame(newerWorse, service.getBetterLocation(newerWorse, current));
		// the same from another provider, or more than 200 worse, loses
		assertSame(current, service.getBetterLocation(fix("network", 0, 150), current));
		// 230.5 against 20 is 210.5 worse, which is past the limit of 200.
		assertSame(current, service.getBetterLocation(fix("gps", 0, 230.5f), current));
		// an older, less accurate fix loses
		assertSame(current, service.getBetterLocation(fix("gps", 90, 30), current));
		// When there is no current fix, the new fix is returned.
		assertSame(newerWorse, service.getBetterLocation(newerWorse, null));
	}
}
