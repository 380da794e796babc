/*
 * Reads the fix that LocationManager has already stored and requests no updates, so the answer is
 * whatever position the chosen provider last recorded.
 */
package library;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the device's last known position. The network provider is taken when it is enabled,
 * otherwise GPS.
 */
public class LocationFinder {
	private Context context;

	public LocationFinder(Context context) {
		this.context = context;
	}

	/**
	 * Returns {status, latitude, longitude}. The status is "success" with the coordinates, "null"
	 * when the provider knows no position yet, and "fail" when both providers are off; the
	 * coordinates are empty unless the status is "success". caller only names the screen that asks.
	 */
	public String[] getLocation(String caller) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// When network is enabled it wins even if GPS is also on; GPS is used only when network is
		// off.
		if (!isNetworkEnabled && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			return new String[] { "fail", "", "" };
		Location location = lm.getLastKnownLocation(isNetworkEnabled ? LocationManager.NETWORK_PROVIDER
				: LocationManager.GPS_PROVIDER);
		// An enabled provider that has stored no fix yet gives null here.
		if (location == null)
			return new String[] { "null", "", "" };
		// String concatenation uses Double.toString, so a latitude of 40.0 becomes "40.0".
		return new String[] { "success", "" + location.getLatitude(), "" + location.getLongitude() };
	}
}
