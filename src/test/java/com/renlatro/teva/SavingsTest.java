/*
 * Robolectric tests for Special, which lists the specials near the set position, and Coupon, which
 * shows one special's image and links. openSpecials sets the position and waits for rows, so every
 * test except the missing-field one starts from a filled list.
 */
package com.renlatro.teva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.IOException;

import org.junit.Test;

/** The specials near the location, and a special's coupon. */
public class SavingsTest extends TevaTestCase {

	/**
	 * locate comes before start so that the screen already has a position when it loads.
	 */
	private Special openSpecials() {
		locate(HOME_LAT, HOME_LNG);
		Special screen = start(Special.class);
		waitForRows((ListView) screen.findViewById(R.id.special_listView));
		return screen;
	}

	@Test
	public void specialListsTheSpecialsNearbyAndATapOpensTheCoupon() {
		Special screen = openSpecials();
		ListView list = screen.findViewById(R.id.special_listView);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Slice House", text(row(list, 0), R.id.speciallist_name));
		// Rows come nearest first; Slice House is 0.9 miles from the set position.
		assertEquals("0.9 miles", text(row(list, 0), R.id.speciallist_miles));
		assertEquals("Lakeside Motel", text(row(list, 1), R.id.speciallist_name));
		tap(list, 1);
		Intent coupon = nextStarted(screen);
		assertEquals(Coupon.class.getName(), coupon.getComponent().getClassName());
		assertEquals("motel_offer.png", coupon.getStringExtra("IMAGE"));
		assertEquals("39.9000", coupon.getStringExtra("LATITUDE"));
		assertEquals("-75.2000", coupon.getStringExtra("LONGITUDE"));
		assertEquals("http://lakeside.example", coupon.getStringExtra("WEBSITE"));
	}

	@Test
	public void aSpecialMissingAFieldShowsNoSpecials() throws IOException {
		// Removes website only from the specials answer, which makes the whole list count as
		// empty.
		intercept((form, answer) -> form.contains("tag=special") ? without(answer, "website") : answer);
		locate(HOME_LAT, HOME_LNG);
		Special screen = start(Special.class);
		waitForToast();
		assertEquals("No Nearby Special", toast());
		// Besides the toast, the blank text view explains why the list is empty.
		assertEquals("No Special Near to You", text(screen, R.id.special_tv_blank));
	}

	@Test
	public void couponShowsItsImageWhichOpensTheWebsiteAndGoOpensTheMap() {
		Special special = openSpecials();
		tap((ListView) special.findViewById(R.id.special_listView), 0);
		Coupon screen = follow(special, Coupon.class);
		waitFor(() -> screen.findViewById(R.id.coupon_rr_values).getVisibility() == View.VISIBLE);
		ImageView image = screen.findViewById(R.id.coupon_image);
		assertNotNull(bitmap(image));

		// Tapping the image must vibrate for 100 ms, which the shadow vibrator records, and then
		// open the tapped special's website.
		image.performClick();
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
		assertEquals(Uri.parse("http://slicehouse.example"), nextStarted(screen).getData());

		screen.findViewById(R.id.coupon_ib_go).performClick();
		// The go button opens a geo URI whose query is the special's latitude+longitude, here
		// 40.0100 and -75.0100.
		assertEquals(Uri.parse("geo:0,0?q=40.0100+-75.0100"), nextStarted(screen).getData());
	}
}
