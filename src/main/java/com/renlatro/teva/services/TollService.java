/*
 * Looks up the toll nearest the device's last known location and opens TollDialogActivity when
 * that toll differs from the one already stored. On each start, the service registers for updates
 * from every enabled location provider and takes each provider's cached fix. It picks the better
 * fix with getBetterLocation and hands it to BackgroundThread. The service then stops itself at
 * once. The background task queries checkToll, parses the JSON reply, chooses the closest entry
 * and records it through DatabaseHandler. The dialog is launched only when getRowCount reports no
 * stored row for that toll id.
 */
package com.renlatro.teva.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.renlatro.teva.TollDialogActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import library.DatabaseHandler;
import library.UserFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TollService extends Service {
    /**
     * ONE_MINUTE is the minimum interval in milliseconds passed to requestLocationUpdates.
     * TWO_MINUTES, which is 120000 ms, is the age gap beyond which getBetterLocation picks the
     * newer fix without weighing accuracy.
     */
    private static final int ONE_MINUTE = 1000 * 60;
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    private LocationManager mLocationManager;
    private Location gpsLocation = null;
    private Location networkLocation = null;
    private UserFunction user;
    /**
     * Filled by BackgroundThread from the chosen toll in the server reply.
     */
    private String t_id, t_name, t_location, t_price, result;
    private List<Integer> distance;
    private DatabaseHandler db;
    /**
     * Index into the reply's output array, changed only when the reply lists more than one toll.
     */
    private int position = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        this.db = new DatabaseHandler(getApplicationContext());
        this.user = new UserFunction();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int returnValue = super.onStartCommand(intent, flags, startId);
        // When neither provider is enabled, no lookup runs, and stopSelf is reached only through
        // updateLocation.
        if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gpsLocation = requestUpdatesFromProvider(LocationManager.GPS_PROVIDER);
            }
            if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                networkLocation = requestUpdatesFromProvider(LocationManager.NETWORK_PROVIDER);
            }

            // Only cached fixes are used here. Each one can be null when its provider has no last
            // known location.
            if (gpsLocation != null && networkLocation != null)
                updateLocation(getBetterLocation(gpsLocation, networkLocation));
            else if (gpsLocation != null)
                updateLocation(gpsLocation);
            else if (networkLocation != null)
                updateLocation(networkLocation);
        }
        return returnValue;
    }

    private Location requestUpdatesFromProvider(final String provider) {
        // A minimum distance of 0 means updates are limited by time alone, at most once a minute.
        mLocationManager.requestLocationUpdates(provider, ONE_MINUTE, 0, listener);
        return mLocationManager.getLastKnownLocation(provider);
    }

    /**
     * Prefers a fix more than two minutes newer, or rejects one more than two minutes older.
     * Within that window, accuracy decides, and a smaller accuracy radius is better. Example: new
     * accuracy 50 and current 20 give a delta of 30, so the new fix is less accurate. It is then
     * kept only if it is newer and comes from the same provider.
     */
    protected Location getBetterLocation(Location newLocation, Location currentBestLocation) {
        if (currentBestLocation != null) {
            final long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
            final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            final boolean isNewer = timeDelta > 0;

            if (isSignificantlyNewer) {
                return newLocation;
            }

            else if (isSignificantlyOlder) {
                return currentBestLocation;
            }

            // The cast truncates toward zero, so a gap of 0.5 counts as 0, meaning neither more
            // nor less accurate.
            int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
            final boolean isLessAccurate = accuracyDelta > 0;
            final boolean isMoreAccurate = accuracyDelta < 0;
            final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

            final boolean isFromSameProvider = isSameProvider(newLocation.getProvider(),
                    currentBestLocation.getProvider());

            if (isMoreAccurate) {
                return newLocation;
            }

            else if (isNewer && !isLessAccurate) {
                return newLocation;
            }

            else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                return newLocation;
            }
            return currentBestLocation;
        }
        else {
            return newLocation;
        }
    }

    private boolean isSameProvider(String provider1, String provider2) {
        // Null-aware comparison: two null providers count as the same.
        return provider1 == null ? provider2 == null : provider1.equals(provider2);
    }

    private void updateLocation(Location location) {
        // The lookup runs on a worker thread while stopSelf ends the service, and onDestroy then
        // removes the location listener.
        new BackgroundThread().execute(location);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The updates asked for in onStartCommand end with the service.
        mLocationManager.removeUpdates(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Listener
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) { }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    };

    private class BackgroundThread extends AsyncTask<Location, String, String> {

        @Override
        @SuppressLint("InlinedApi")
        protected String doInBackground(Location... params) {
            // Only the first location passed to execute is used.
            Location location = params[0];
            double lat = location.getLatitude();
            double lng = location.getLongitude();

            String res = user.checkToll(lat, lng);
            // The literal "no internet" from checkToll means no connection, and then the task does
            // nothing.
            boolean notInternet = res.equals("no internet");
            try {
                if (!notInternet) { // there is internet, connection is active
                    JSONObject RObject = new JSONObject(res);
                    // A missing key throws JSONException, which the catch below only prints.
                    result = RObject.getString("result");

                    if (result.equals("success")) {
                        t_id = "";
                        t_name = "";
                        t_location = "";
                        t_price = "";
                        JSONArray jArray = RObject.getJSONArray("output");
                        // there are more than one toll nearby
                        if (jArray.length() > 1) {
                            distance = new ArrayList<Integer>();
                            // find index for nearest toll
                            JSONArray jDistArray = RObject.getJSONArray("distance");
                            for (int i = 0; i < jDistArray.length(); i++) {
                                JSONObject jObject = jDistArray.getJSONObject(i);
                                distance.add(Integer.parseInt(jObject.getString("dist" + i)));
                            }
                            position = distance.indexOf(Collections.min(distance));
                        }
                        JSONObject jObject = jArray.getJSONObject(position);
                        t_id = jObject.getString("toll_id");
                        t_name = jObject.getString("toll_name");
                        t_location = jObject.getString("toll_address");
                        t_price = jObject.getString("cash");
                        // A count of 0 means no stored row exists for this toll id.
                        int tollExists = db.getRowCount(t_id);

                        if (tollExists == 0) {
                            // Rows are cleared before this toll is stored, so a later run that
                            // finds this id skips the dialog.
                            db.deleteRows();
                            db.insertTollDetails(t_id, t_name, t_location, t_price);
                            Intent tollDialogIntent = new Intent(TollService.this, TollDialogActivity.class);
                            // Starting an activity from a Service context requires
                            // FLAG_ACTIVITY_NEW_TASK.
                            tollDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            tollDialogIntent.putExtra("name", t_name);
                            startActivity(tollDialogIntent);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // There is no result to return, and the task defines no onPostExecute.
            return null;
        }
    }
}
