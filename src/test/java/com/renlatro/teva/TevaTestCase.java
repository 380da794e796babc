/*
 * Base for the Robolectric screen tests. Before each test it loads the JSON data into a local HTTP
 * server, which points the JVM's HTTP proxy properties at itself so the app's requests reach it.
 * After each test it stops that server and any intercepting server in front of it. The helpers set
 * device state (connectivity, last known location, providers) and run the main looper while
 * background work finishes. They also start activities from intents, follow the intents those
 * activities send, and read text, bitmaps and rows back out of views.
 */
package com.renlatro.teva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.BiFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.TevaServer;

/** Starts the server stand-in for each test and gives the screens' tests their common steps. */
@RunWith(RobolectricTestRunner.class)
public abstract class TevaTestCase {
	/** Blue Plate Diner's corner, where the stand-in's data has specials and tolls nearby. */
	static final double HOME_LAT = 40.0, HOME_LNG = -75.0;
	/**
	 * Set in startServer, so it is only usable inside a test.
	 */
	protected Application app;
	private TevaServer server;
	/**
	 * Null unless a test called intercept.
	 */
	private HttpServer front;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new TevaServer(new File("stubs/data"));
		server.start();
	}

	@After
	public void stopServer() {
		if (front != null)
			front.stop(0);
		server.stop();
	}

	/**
	 * Puts a server in front of the stand-in, for replies that it never gives: each request goes on
	 * to the stand-in, and the answer to a form is edit's, given the form and the stand-in's answer.
	 */
	void intercept(BiFunction<String, String, String> edit) throws IOException {
		// Reads the port that startServer just published, so intercept must be called after it.
		int standIn = Integer.parseInt(System.getProperty("http.proxyPort"));
		front = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		front.createContext("/", exchange -> {
			byte[] form = exchange.getRequestBody().readAllBytes();
			HttpURLConnection pass = (HttpURLConnection) new URL("http", "127.0.0.1", standIn,
					exchange.getRequestURI().getPath()).openConnection(Proxy.NO_PROXY);
			pass.setRequestMethod(exchange.getRequestMethod());
			if (form.length > 0) {
				pass.setDoOutput(true);
				pass.getOutputStream().write(form);
			}
			int status = pass.getResponseCode();
			// A status other than 200 leaves an empty body, and the status itself is passed on
			// unchanged.
			byte[] body = status == 200 ? pass.getInputStream().readAllBytes() : new byte[0];
			// Only requests with a body, the posted forms, are edited; image GETs pass through as
			// they came. After a failed status, edit is given an empty answer.
			if (form.length > 0)
				body = edit.apply(new String(form, StandardCharsets.UTF_8), new String(body, StandardCharsets.UTF_8))
						.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
			// body of any length.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		front.start();
		// From here on the app's requests reach this front server. stopServer clears the proxy
		// properties, which undoes this too.
		System.setProperty("http.proxyPort", String.valueOf(front.getAddress().getPort()));
	}

	/** The answer without its first field of that name (not an object's first field). */
	static String without(String answer, String field) {
		// The pattern needs a leading comma and a quoted value, so a field that comes first in its
		// object, or that has a non-string value, is left alone; e.g. {"id":"1","latitude":"40.0"}
		// with latitude gives {"id":"1"}.
		return answer.replaceFirst(",\"" + field + "\":\"[^\"]*\"", "");
	}

	void offline() {
		// With no active network set on the shadow ConnectivityManager, getActiveNetworkInfo
		// returns null for the rest of the test.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** A last known fix from the network provider, which the screens prefer. */
	void locate(double lat, double lng) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		// The provider is enabled as well because, as LibraryTest shows, LocationFinder reads the
		// network fix only while that provider is on.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
	}

	/**
	 * With both providers off, LocationFinder answers "fail" and the Toll screen shows its GPS
	 * alert.
	 */
	void providersOff() {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	/** Runs the main looper until the condition holds, as the app's AsyncTasks finish on real threads. */
	static void waitFor(BooleanSupplier condition) {
		// Allows ten seconds of wall-clock time, checked before each pass, so a condition that
		// never holds fails the test instead of hanging it.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// Runs whatever other threads have posted to the main looper; the short sleep gives
			// them time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() takes the activity through create, start, postCreate, resume and visible, so its
		// views exist when it returns.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/** Starts the screen that the activity asked for, with that intent. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity from, Class<T> expected) {
		// getNextStartedActivity removes the intent from the shadow's queue, so a later follow or
		// nextStarted sees the next one.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("no " + expected.getSimpleName() + " started", next != null
				&& next.getComponent().getClassName().equals(expected.getName()));
		// The new screen gets the very intent the old one sent, extras included.
		return (T) start(expected, next);
	}

	static Intent nextStarted(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The bitmap that the image view shows. */
	static Bitmap bitmap(View image) {
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
	}

	static View row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row on every call.
		return list.getAdapter().getView(position, null, list);
	}

	static void tap(ListView list, int position) {
		// The position is passed as the row id too.
		list.performItemClick(row(list, position), position, position);
	}

	static void waitForRows(ListView list) {
		// A missing adapter and an empty one both count as not loaded yet, so a list that is meant
		// to stay empty would time out here.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
	}

	static void waitForToast() {
		// The latest toast stays recorded until ShadowToast.reset, so a toast shown earlier ends
		// this wait at once.
		waitFor(() -> ShadowToast.getLatestToast() != null);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** SearchResult's intent as the search screens send it, for a search that found nothing yet. */
	Intent emptySearchResult(String word) {
		Intent intent = new Intent(app, SearchResult.class).putExtra("word", word);
		// Fourteen parallel lists, all empty, so the results hold zero entries.
		for (String key : new String[] { "item_id", "item_name", "item_desc", "item_address", "item_street",
				"item_city", "item_state", "item_pin", "item_phone", "item_web", "item_lat", "item_long",
				"item_image", "item_distance" })
			intent.putStringArrayListExtra(key, new ArrayList<String>());
		return intent;
	}

	/** The map, call, website and share buttons that the details screens share. */
	static void assertActions(Activity screen, int map, int call, int web, int share, String where,
			String phone, String site) {
		screen.findViewById(map).performClick();
		// Each click's intent is read back at once, because nextStarted takes them off the queue
		// in order.
		Intent intent = nextStarted(screen);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("geo:0,0?q=" + where), intent.getData());
		// Only the map intent has to name its component; for the call and web intents, only the
		// action and data are compared.
		assertEquals("com.google.android.maps.MapsActivity", intent.getComponent().getClassName());
		screen.findViewById(call).performClick();
		intent = nextStarted(screen);
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		assertEquals(Uri.parse("tel:" + phone), intent.getData());
		screen.findViewById(web).performClick();
		intent = nextStarted(screen);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(site), intent.getData());
		assertShares(screen, share);
	}

	static void assertShares(Activity screen, int share) {
		screen.findViewById(share).performClick();
		Intent chooser = nextStarted(screen);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The send intent travels inside the chooser as EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("com.renlatro.teva"));
	}
}
