/*
 * Shows a single coupon screen. On creation it reads the image name, coordinates and website from
 * the launching intent. If a connection is present, it downloads the coupon image on a background
 * task and reveals the value panel. The navigation labels restart the app at other screens, the
 * image opens the website, the go button opens a map query, and the search button asks for a word
 * and runs the same task in "search" mode, passing fourteen parallel result lists to SearchResult.
 * A repeating alarm starts TollService every minute until the screen stops.
 */
package com.renlatro.teva;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlatro.teva.services.TollService;

import java.util.ArrayList;
import java.util.Calendar;

import library.ConnectionDetector;
import library.JSONParser;
import library.LocationFinder;
import library.UserFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class Coupon extends Activity implements View.OnClickListener {

	private ImageView iv_coupon;
	private ImageButton ib_go, ib_search;
	private RelativeLayout rr_values;
	private LinearLayout ll_internet;
	private JSONParser jParser;
	private Bitmap bmImg;
	private TextView tv_top, tv_home, tv_toll, tv_savings, tv_parks, tv_about,
			tv_internet;
	/**
	 * Created once in initialize and reused for every load; each onPostExecute branch dismisses it
	 * after showDialog(0) has shown it.
	 */
	private ProgressDialog pDialog;
	private ConnectionDetector cd;
	/**
	 * search_value is set by the dialog's Ok button before the search task starts. result_search
	 * is written on the worker thread and read in onPostExecute.
	 */
	private String search_value, result_search;
	private static String image_path = "http://www.coupons.example/uploaddir/items/mobile/special/large/";
	/**
	 * Static, so the values from the most recent launch intent are shared by every instance of
	 * this activity. lat and lng feed the map query, and web feeds the browser intent.
	 */
	private static String lat, lng, web;
	/**
	 * These fourteen lists are parallel: index i in each describes the same search hit. A
	 * successful search clears and refills all of them together.
	 */
	private ArrayList<String> item_id = new ArrayList<String>();
	private ArrayList<String> item_name = new ArrayList<String>();
	private ArrayList<String> item_desc = new ArrayList<String>();
	private ArrayList<String> item_address = new ArrayList<String>();
	private ArrayList<String> item_street = new ArrayList<String>();
	private ArrayList<String> item_city = new ArrayList<String>();
	private ArrayList<String> item_state = new ArrayList<String>();
	private ArrayList<String> item_pin = new ArrayList<String>();
	private ArrayList<String> item_phone = new ArrayList<String>();
	private ArrayList<String> item_web = new ArrayList<String>();
	private ArrayList<String> item_lat = new ArrayList<String>();
	private ArrayList<String> item_long = new ArrayList<String>();
	private ArrayList<String> item_image = new ArrayList<String>();
	private ArrayList<String> item_distance = new ArrayList<String>();
	private static String image_name;
	/**
	 * Assigned by callServiceForToll; onStop cancels through them, which relies on onCreate having
	 * already called callServiceForToll.
	 */
	private PendingIntent pi;
	private AlarmManager mAlarmManager;
	/**
	 * Element 0 is a status string; elements 1 and 2 are passed to searchItem as the search
	 * position.
	 */
	private String[] s_location;
	/**
	 * Milliseconds, used as the repeat interval of the alarm.
	 */
	private static final int ONE_MINUTE = 60000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon);
		// Must run before the connectivity check below, because cd and all the views are assigned
		// there.
		initialize();
		// The alarm is registered here and again in onRestart, and cancelled in onStop, so it
		// runs while the screen is visible.
		callServiceForToll();
		// Read before the task starts, because doInBackground builds the image address from
		// image_name.
		image_name = getIntent().getStringExtra("IMAGE");
		lat = getIntent().getStringExtra("LATITUDE");
		lng = getIntent().getStringExtra("LONGITUDE");
		web = getIntent().getStringExtra("WEBSITE");
		// When offline, a banner is shown, search is disabled and no download is started, so
		// rr_values is never made visible by this code.
		if (!cd.isConnectingToInternet()) {
			ll_internet.setVisibility(View.VISIBLE);
			tv_internet.setText("No Internet Connection");
			ib_search.setEnabled(false);
			// The error icon is shown above the text only in portrait.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				tv_internet.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.error_icon, 0, 0);
			else
				tv_internet.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			ib_search.setEnabled(true);
			ll_internet.setVisibility(View.GONE);
			// The string "first" selects the image download; onPostExecute receives the same
			// string back and shows the bitmap.
			new BackgroundThread().execute("first");
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setMessage("Loading...");
			pDialog.setCancelable(true);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
			return pDialog;
		default:
			return null;
		}
	}

	/**
	 * Looks up the views, routes the five navigation labels, the two buttons and the image to
	 * onClick, applies the two asset fonts, and creates the dialog and parser used by the task.
	 */
	private void initialize() {
		tv_top = (TextView) findViewById(R.id.coupon_tvteva_top);
		tv_home = (TextView) findViewById(R.id.chooser_tv_home);
		tv_toll = (TextView) findViewById(R.id.chooser_tv_toll);
		tv_savings = (TextView) findViewById(R.id.chooser_tv_savings);
		tv_parks = (TextView) findViewById(R.id.chooser_tv_parks);
		tv_about = (TextView) findViewById(R.id.chooser_tv_about);
		iv_coupon = (ImageView) findViewById(R.id.coupon_image);
		ib_go = (ImageButton) findViewById(R.id.coupon_ib_go);
		rr_values = (RelativeLayout) findViewById(R.id.coupon_rr_values);
		ib_search = (ImageButton) findViewById(R.id.coupon_ib_search);
		ll_internet = (LinearLayout) findViewById(R.id.coupon_ll_internet);
		tv_internet = (TextView) findViewById(R.id.coupon_tv_internet);
		cd = new ConnectionDetector(getApplicationContext());
		tv_home.setOnClickListener(this);
		tv_toll.setOnClickListener(this);
		tv_savings.setOnClickListener(this);
		tv_parks.setOnClickListener(this);
		tv_about.setOnClickListener(this);
		ib_go.setOnClickListener(this);
		ib_search.setOnClickListener(this);
		iv_coupon.setOnClickListener(this);
		String fontPath_top = "fonts/Lobster 1.4.otf";
		String fontPath_int = "fonts/UNIVERS 57 CONDENSED_0.TTF";
		final Typeface tf_top = Typeface.createFromAsset(getAssets(),
				fontPath_top);
		final Typeface tf_int = Typeface.createFromAsset(getAssets(),
				fontPath_int);
		tv_top.setTypeface(tf_top);
		pDialog = new ProgressDialog(Coupon.this);
		jParser = new JSONParser();
		tv_internet.setTypeface(tf_int);
		tv_savings.setFocusable(true);
		tv_savings.setFocusableInTouchMode(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chooser_tv_home:
			Intent mainIntent = new Intent(Coupon.this, Main.class);
			// CLEAR_TASK together with NEW_TASK discards this screen and the rest of its task, so
			// the target starts in a fresh task with no back path here. NO_ANIMATION suppresses
			// the transition.
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(mainIntent);
			break;
		case R.id.chooser_tv_toll:
			Intent tollIntent = new Intent(Coupon.this, Toll.class);
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(tollIntent);
			break;

		case R.id.chooser_tv_savings:
			Intent specialIntent = new Intent(Coupon.this, Special.class);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(specialIntent);
			break;
		case R.id.chooser_tv_parks:
			Intent parksIntent = new Intent(Coupon.this, Parks.class);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(parksIntent);
			break;
		case R.id.chooser_tv_about:
			Intent aboutIntent = new Intent(Coupon.this, AboutUs.class);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(aboutIntent);
			break;

		case R.id.coupon_ib_search:
			// Connectivity is checked again at click time, since it may have changed since
			// onCreate.
			if (!cd.isConnectingToInternet())
				Toast.makeText(getApplicationContext(),
						"No Internet Connection", Toast.LENGTH_SHORT).show();
			else {
				LocationFinder lf = new LocationFinder(Coupon.this);
				s_location = lf.getLocation("coupon");
				// A status of "null" means no position is available and "success" opens the search
				// dialog; any other status does nothing.
				if (s_location[0].equals("null"))
					Toast.makeText(
							getApplicationContext(),
							"Your current location is temporarily unavailable",
							Toast.LENGTH_SHORT).show();
				else if (s_location[0].equals("success")) {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							Coupon.this);
					alert.setTitle("Search");
					alert.setIcon(R.drawable.ic_dialog);
					// lp1 makes the container fill the dialog's width, and lp2 adds 15-pixel side
					// margins so the text field sits inset from the edges.
					final ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					final LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					lp2.setMargins(15, 0, 15, 0);
					LinearLayout layout = new LinearLayout(Coupon.this);
					layout.setLayoutParams(lp1);
					final EditText input = new EditText(Coupon.this);
					input.setPadding(10, 5, 10, 5);
					input.setLayoutParams(lp2);
					layout.addView(input);
					alert.setView(layout);
					alert.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The text is captured before the task starts, so an empty
									// entry is still sent to the search.
									search_value = input.getText().toString();
									dialog.cancel();
									new BackgroundThread().execute("search");
								}
							});
					// Cancel adds nothing beyond the dialog's own dismissal.
					alert.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});
					alert.show();
				}
			}
			break;
		case R.id.coupon_image:
		    // A 100 ms vibration gives feedback before the website from the launch intent opens.
		    Vibrator vib_coupon = (Vibrator)getSystemService(VIBRATOR_SERVICE); 
		    vib_coupon.vibrate(100);
			Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
			startActivity(browseIntent);
			break;
		case R.id.coupon_ib_go:
			// Builds a geo query from the two coordinates. For example, lat "40.1" and lng "-74.2"
			// give "geo:0,0?q=40.1+-74.2". setClassName pins the intent to one specific map
			// activity.
			Intent mapIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("geo:0,0?q=" + lat + "+" + lng));
			mapIntent.setClassName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");
			startActivity(mapIntent);
			break;
		default:
			break;
		}

	}

	/**
	 * The single string parameter selects the mode, "first" or "search". doInBackground returns it
	 * unchanged, so onPostExecute branches the same way.
	 */
	private class BackgroundThread extends AsyncTask<String, String, String> {
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is shown only while the activity is not finishing and not already showing
			// it, which avoids showing it twice or over a closing window.
			if (!Coupon.this.isFinishing()) {
				if (!pDialog.isShowing())
					showDialog(0);
			}
		}

		protected String doInBackground(String... params) {
			if (params[0].equals("first")) {
				// The network fetch runs on the worker thread; the bitmap is kept in a field for
				// onPostExecute to display.
				bmImg = jParser.singleimageFromURL(image_path + image_name);
			} else if (params[0].equals("search")) {
				UserFunction user = new UserFunction();
				// Uses the position captured by the click that opened the dialog.
				String response = user.searchItem(search_value, s_location[1],
						s_location[2]);
				try {
					JSONObject RObject = new JSONObject(response);
					result_search = RObject.getString("result");
					// The lists are replaced only on "success"; for any other result they keep
					// their previous contents, which onPostExecute does not send.
					if (result_search.equals("success")) {
						JSONArray jArray = RObject.getJSONArray("search_result");
						// Distances sit in a separate object keyed by "dist" plus the hit's index;
						// for example, the third hit (i = 2) reads "dist2".
						JSONObject jObject_distance = RObject
								.getJSONObject("distance");
						item_id.clear();
						item_name.clear();
						item_desc.clear();
						item_address.clear();
						item_street.clear();
						item_city.clear();
						item_state.clear();
						item_pin.clear();
						item_phone.clear();
						item_web.clear();
						item_lat.clear();
						item_long.clear();
						item_image.clear();
						item_distance.clear();
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jObject = jArray.getJSONObject(i);
							item_id.add(jObject.getString("id"));
							item_name.add(jObject.getString("item_name"));
							item_desc.add(jObject.getString("item_des"));
							item_address.add(jObject.getString("address"));
							item_street.add(jObject.getString("street"));
							item_city.add(jObject.getString("city"));
							item_state.add(jObject.getString("state"));
							item_pin.add(jObject.getString("pincode"));
							item_phone.add(jObject.getString("phone"));
							item_web.add(jObject.getString("website"));
							item_lat.add(jObject.getString("latitude"));
							item_long.add(jObject.getString("longitude"));
							item_image.add(jObject.getString("thumb_img"));
							item_distance.add(jObject_distance.getString("dist"
									+ i));
						}
					}
				} catch (JSONException e1) {
					// Any parse error sets result_search to "fail", so onPostExecute shows the
					// not-found toast.
					e1.printStackTrace();
					result_search = "fail";
				}
			}
			return params[0];
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.equals("first")) {
				iv_coupon.setImageBitmap(bmImg);
				rr_values.setVisibility(View.VISIBLE);
				pDialog.dismiss();
			} else if (result.equals("search")) {
				// Placing the constant first keeps the comparison from throwing when result_search
				// was never assigned.
				if ("success".equals(result_search)) {
					pDialog.dismiss();
					Intent resultIntent = new Intent(Coupon.this,
							SearchResult.class);
					resultIntent.putExtra("word", search_value);
					// All fourteen lists go out under matching keys, together with the search
					// word, so SearchResult can rebuild each hit by index.
					resultIntent.putStringArrayListExtra("item_id", item_id);
					resultIntent
							.putStringArrayListExtra("item_name", item_name);
					resultIntent
							.putStringArrayListExtra("item_desc", item_desc);
					resultIntent.putStringArrayListExtra("item_address",
							item_address);
					resultIntent.putStringArrayListExtra("item_street",
							item_street);
					resultIntent
							.putStringArrayListExtra("item_city", item_city);
					resultIntent
							.putStringArrayListExtra("item_state", item_state);
					resultIntent.putStringArrayListExtra("item_pin", item_pin);
					resultIntent.putStringArrayListExtra("item_phone",
							item_phone);
					resultIntent.putStringArrayListExtra("item_web", item_web);
					resultIntent.putStringArrayListExtra("item_lat", item_lat);
					resultIntent
							.putStringArrayListExtra("item_long", item_long);
					resultIntent.putStringArrayListExtra("item_image",
							item_image);
					resultIntent.putStringArrayListExtra("item_distance",
							item_distance);
					startActivity(resultIntent);
				} else {
					pDialog.dismiss();
					Toast.makeText(getApplicationContext(), "No resutl Found",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private void callServiceForToll() {
		// Each call builds the same service intent with request code 7. The PendingIntent
		// therefore matches the earlier one, setRepeating replaces any existing alarm for it, and
		// cancel in onStop removes it. The first trigger is the current time, so the service
		// starts at once. RTC alarms do not wake a sleeping device.
		Intent serviceIntent = new Intent(this, TollService.class);
		pi = PendingIntent
				.getService(getApplicationContext(), 7, serviceIntent, 0);
		Calendar c = Calendar.getInstance();
		mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Start calling service every minute
		mAlarmManager.setRepeating(AlarmManager.RTC, c.getTimeInMillis(),
				ONE_MINUTE, pi);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the repeating service calls when the screen is no longer visible.
		mAlarmManager.cancel(pi);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Registers the alarm again when returning from the stopped state, since onCreate does not
		// run again in that case.
		callServiceForToll();
	}
}
