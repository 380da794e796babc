/*
 * Exercises three library helpers directly, with no screen: the status array LocationFinder gives
 * under different provider states, the string JSONParser returns when no connection can be made,
 * and DatabaseHandler's insert, lookup, count and delete of toll rows against Robolectric's
 * SQLite.
 */
package library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.net.ServerSocket;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rest on: LocationFinder's three answers, JSONParser without a server. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Test
	public void locationFinderAnswersSuccessNullOrFail() {
		Context context = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		LocationFinder finder = new LocationFinder(context);
		// With no fix anywhere, the status is the text "null", not a null reference, and both
		// coordinates are empty.
		assertArrayEquals(new String[] { "null", "", "" }, finder.getLocation("test"));

		Location gps = new Location(LocationManager.GPS_PROVIDER);
		gps.setLatitude(40.5);
		gps.setLongitude(-75.25);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		// Once GPS has a last known fix, its coordinates come back as number text.
		assertArrayEquals(new String[] { "success", "40.5", "-75.25" }, finder.getLocation("test"));

		// the network provider wins when it is on, even without a fix
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		assertEquals("null", finder.getLocation("test")[0]);

		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// The status turns to fail only when both providers are off.
		assertEquals("fail", finder.getLocation("test")[0]);
	}

	@Test
	public void jsonParserAnswersNoInternetWhenTheRequestCantBeMade() throws Exception {
		int closedPort;
		// Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
		// on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", "category"));
		// The failure comes back as this string, not as an exception.
		assertEquals("no internet", new JSONParser().getJSONString("http://localhost:" + closedPort + "/php/teva.php", params));
	}

	@Test
	public void databaseHandlerCountsInsertsAndDeletesTollRows() {
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		assertEquals(0, db.getRowCount("701"));
		db.insertTollDetails("701", "North Bridge Toll", "Turnpike mile 7", "2.50");
		db.insertTollDetails("702", "Oakdale Plaza", "Turnpike mile 21", "4.25");
		// getRowCount counts the rows of one toll id, so inserting 702 leaves the count for 701 at
		// 1.
		assertEquals(1, db.getRowCount("701"));
		assertEquals("702", db.getTollDetails("702").get("TOLLID"));
		// deleteRows clears the rows of every toll id, not just one.
		db.deleteRows();
		assertEquals(0, db.getRowCount("701"));
		assertEquals(0, db.getRowCount("702"));
	}
}
