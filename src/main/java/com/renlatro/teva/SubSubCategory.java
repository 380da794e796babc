/*
 * Shows the items of one sub-subcategory, each with a distance, fetched from a web service around
 * the device's last known location, and lets the user open an item or run a keyword search.
 * onCreate reads the category and subcategory from the launching intent. onResume checks
 * connectivity, gets a location once, and runs GetSubSubCategory. Its background step fills the
 * parallel item_* lists, and onPostExecute turns them into list rows. A search fills a second set
 * of *_s lists and hands them to SearchResult. While the screen is visible, a repeating alarm
 * fires TollService, and a successful getSpecial lookup makes the savings tab icon alternate until
 * onPause.
 */
package com.renlatro.teva;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renlatro.teva.adapters.SubSubCategoryAdapter;
import com.renlatro.teva.adapters.SubSubCategoryList;
import com.renlatro.teva.services.TollService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import library.ConnectionDetector;
import library.LocationFinder;
import library.UserFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubSubCategory extends Activity implements View.OnClickListener,
		LocationListener {

	private ImageButton ib_search;
	private TextView tv_home, tv_toll, tv_savings, tv_parks, tv_about;
	private LocationFinder lf;
	private TextView tv_top, tv_catname, tv_subcatname;
	private ListView listView;
	/**
	 * cat_id and subcat_id come from the launching intent and are sent with every "first" request.
	 * search_value holds the text from the search dialog until the "search" task reads it.
	 */
	private String cat_name, cat_id, subcat_id, subcat_name, search_value;
	/**
	 * The item_* lists are parallel: index i of every list describes the same item, and the list
	 * row at position i. Only the "first" branch of GetSubSubCategory rewrites them, and only
	 * after the response reports success.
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
	/**
	 * A value of 0 for both means no location has been read yet. onResume uses that to decide
	 * whether to call getLocation, so the list loads once per instance after a fix is found.
	 */
	private double latitude = 0, longitude = 0;
	/**
	 * Result of LocationFinder.getLocation: element 0 is a status compared with "success", and
	 * elements 1 and 2 are numeric strings passed on to getSpecial and searchItem.
	 */
	private String[] s_location;
	/**
	 * Both are written by doInBackground and read by onPostExecute to choose the success or
	 * failure branch of the "first" and "search" tasks.
	 */
	private String result, result_search;
	private UserFunction userFunction;
	private ProgressDialog pDialog;
	/**
	 * The *_s lists mirror the item_* lists but hold only the latest search result. They are sent
	 * whole to SearchResult, index-aligned like the main lists.
	 */
	private ArrayList<String> item_id_s = new ArrayList<String>();
	private ArrayList<String> item_name_s = new ArrayList<String>();
	private ArrayList<String> item_desc_s = new ArrayList<String>();
	private ArrayList<String> item_address_s = new ArrayList<String>();
	private ArrayList<String> item_street_s = new ArrayList<String>();
	private ArrayList<String> item_city_s = new ArrayList<String>();
	private ArrayList<String> item_state_s = new ArrayList<String>();
	private ArrayList<String> item_pin_s = new ArrayList<String>();
	private ArrayList<String> item_phone_s = new ArrayList<String>();
	private ArrayList<String> item_web_s = new ArrayList<String>();
	private ArrayList<String> item_lat_s = new ArrayList<String>();
	private ArrayList<String> item_long_s = new ArrayList<String>();
	private ArrayList<String> item_image_s = new ArrayList<String>();
	private ArrayList<String> item_distance_s = new ArrayList<String>();
	/**
	 * Rows for the adapter, rebuilt from item_name and item_distance on each successful "first"
	 * load.
	 */
	private List<SubSubCategoryList> subsubcategoryList = new ArrayList<SubSubCategoryList>();
	private SubSubCategoryAdapter adapter;
	private TextView tv_internet, tv_blank;
	private LinearLayout ll_internet;
	private ConnectionDetector cd;
	/**
	 * thread runs the getSpecial lookup once per connected resume. animThread is never run as a
	 * thread here: it is posted to handler as a Runnable, so its run() executes on the main
	 * looper.
	 */
	private Thread thread, animThread;
	private Handler handler;
	/**
	 * Counter for the savings icon toggle. Odd values show the hover drawable and even values the
	 * normal one, so it starts with the hover image.
	 */
	private int anim_count = 1;

	private AlarmManager mAlarmManager;
	private PendingIntent pi;
	/**
	 * Repeat interval for the TollService alarm, in milliseconds (60,000).
	 */
	private static final int ONE_MINUTE = 60 * 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_sub_category);
		// initialize must run before the intent values are shown, because it looks up tv_catname
		// and tv_subcatname.
		initialize();

		cat_name = getIntent().getStringExtra("CATNAME");
		cat_id = getIntent().getStringExtra("CATID");
		subcat_id = getIntent().getStringExtra("ID");
		subcat_name = getIntent().getStringExtra("NAME");

		tv_catname.setText(cat_name);
		tv_subcatname.setText(subcat_name);

		// arg2 is the row position. It indexes the item_* lists directly because onPostExecute
		// builds subsubcategoryList from those lists in index order.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				Intent intent_details = new Intent(SubSubCategory.this,
						ItemDetails.class);
				intent_details.putExtra("ITEM_ID", item_id.get(arg2));
				intent_details.putExtra("ITEM_NAME", item_name.get(arg2));
				intent_details.putExtra("ITEM_DESC", item_desc.get(arg2));
				intent_details.putExtra("ITEM_ADDRESS", item_address.get(arg2));
				intent_details.putExtra("ITEM_STREET", item_street.get(arg2));
				intent_details.putExtra("ITEM_CITY", item_city.get(arg2));
				intent_details.putExtra("ITEM_STATE", item_state.get(arg2));
				intent_details.putExtra("ITEM_PIN", item_pin.get(arg2));
				intent_details.putExtra("ITEM_PHONE", item_phone.get(arg2));
				intent_details.putExtra("ITEM_WEB", item_web.get(arg2));
				intent_details.putExtra("ITEM_LAT", item_lat.get(arg2));
				intent_details.putExtra("ITEM_LONG", item_long.get(arg2));
				intent_details.putExtra("ITEM_IMAGE", item_image.get(arg2));
				startActivity(intent_details);

			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		// This re-registers the repeating TollService alarm on every resume, and onStop cancels
		// it. Reusing the same PendingIntent replaces the previous alarm rather than adding a
		// second one.
		callServiceForToll();

		if (cd.isConnectingToInternet()) {

			// The no-internet banner may have been made visible by initialize in portrait or by an
			// earlier offline resume. A connected resume always hides it again.
			ll_internet.setVisibility(LinearLayout.GONE);
			ib_search.setEnabled(true);

			if (latitude == 0 && longitude == 0) {

				getLocation();

			}

			// Reset the savings icon to its normal image, in case a previous blink loop stopped on
			// the hover image.
			tv_savings.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.savings_alert_menu, 0, 0);

			s_location = lf.getLocation("blink");

			handler = new Handler();

			thread = new Thread() {

				@Override
				public void run() {
					// Runs on a worker thread, so this network call stays off the main thread. A
					// non-success result or a JSON error leaves the icon static.
					String response = userFunction.getSpecial(
							Double.parseDouble(s_location[1]),
							Double.parseDouble(s_location[2]));

					try {

						JSONObject jObject = new JSONObject(response);
						String result = jObject.getString("result");

						if (result.equals("success")) {

							// This runnable can only run after onResume returns, because it is
							// posted to the main looper. By then animThread has been assigned
							// further down, even though this thread was started before that
							// assignment. Only the lookup of the current resume starts it:
							// onPause forgets it.
							final Thread lookup = this;
							handler.post(new Runnable() {

								public void run() {
									if (thread == lookup)
										animThread.start();
								}
							});

						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			};

			// The lookup only starts if the location finder reported success. Otherwise animThread
			// is still created below but never posted.
			if (s_location[0].equals("success")) {

				thread.start();

			}

			// Each run posts one icon swap and then reposts itself after 500 ms, so the icon
			// alternates every half second until onPause removes the pending callback. Example:
			// anim_count 1 gives hover, 2 gives normal, 3 gives hover again.
			animThread = new Thread() {

				@Override
				public void run() {

					handler.post(new Runnable() {

						public void run() {

							int anim_cal = anim_count % 2;
							anim_count++;
							if (anim_cal == 1) {

								tv_savings
										.setCompoundDrawablesWithIntrinsicBounds(
												0,
												R.drawable.savings_alert_menu_hover,
												0, 0);

							} else {

								tv_savings
										.setCompoundDrawablesWithIntrinsicBounds(
												0,
												R.drawable.savings_alert_menu,
												0, 0);
							}

						}
					});

					handler.postDelayed(this, 500);

				}

			};

		} else {

			// When offline, the banner appears only if nothing has been loaded yet, so a list
			// fetched earlier stays usable without a connection.
			if (subsubcategoryList.size() <= 0) {

				ll_internet.setVisibility(LinearLayout.VISIBLE);
				tv_internet.setText("No Internet Connection");
				ib_search.setEnabled(false);

				// The error icon is shown only in portrait, the same rule onConfigurationChanged
				// applies when the orientation changes.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					tv_internet.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.error_icon, 0, 0);
				} else {
					tv_internet.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
							0);
				}
			}

		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		// The handler only exists once a connected resume has happened
		if (handler != null) {
			// Removing animThread stops the half-second reposting loop.
			handler.removeCallbacks(thread);
			handler.removeCallbacks(animThread);
		}
		// Clearing thread makes the identity check in the lookup's posted runnable fail, so a
		// lookup still in flight cannot start the blink after the screen is paused.
		thread = null;

	}

	/**
	 * Uses only the last known position of the chosen provider to load the list. The updates
	 * requested here arrive at onLocationChanged, which ignores them. When no last position
	 * exists, latitude and longitude stay 0, so the next connected onResume tries again.
	 */
	private void getLocation() {

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// With both providers off, the user is offered the location settings screen, and no
		// request is made.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

			buildAlertMessageNoGps();

		} else {

			// showDialog(0) goes through onCreateDialog, which configures and shows pDialog. The
			// guard avoids re-showing a dialog that GetSubSubCategory may already have open.
			if (!pDialog.isShowing()) {

				showDialog(0);

			}

			String provider;

			// The network provider is preferred whenever it is enabled. GPS is used only when it
			// is the sole enabled provider.
			if (locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

				provider = LocationManager.NETWORK_PROVIDER;

			} else {

				provider = LocationManager.GPS_PROVIDER;

			}

			// Minimum interval of 300,000 ms (five minutes) and minimum distance 0 between
			// updates. onDestroy unregisters this listener.
			locationManager.requestLocationUpdates(provider, 300000, 0, this);

			Location location = locationManager.getLastKnownLocation(provider);

			if (location != null) {

				latitude = location.getLatitude();
				longitude = location.getLongitude();
				// The coordinates are stored in fields before the task starts, because
				// doInBackground reads latitude and longitude from those fields.
				new GetSubSubCategory().execute("first");

			} else {

				if (pDialog.isShowing()) {

					pDialog.dismiss();

				}

				Toast.makeText(getApplicationContext(),
						"Your current location is temporarily unavailable",
						Toast.LENGTH_SHORT).show();

			}

		}
	}

	/**
	 * The dialog cannot be dismissed by back or outside touch. "Yes" opens the system location
	 * settings; neither button retries the lookup, so a later resume must call getLocation again.
	 */
	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"Your GPS seems to be disabled, do you want to enable it?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							@SuppressWarnings("unused") final int id) {
						startActivity(new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						dialog.cancel();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							@SuppressWarnings("unused") final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case 0:
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setMessage("Loading...");
			// The spinner can be cancelled with back but not by touching outside. Cancelling does
			// not stop the running task.
			pDialog.setCancelable(true);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
			return pDialog;

		default:
			break;
		}
		return null;
	}

	/**
	 * Must run first in onCreate, after setContentView: every view field, cd, lf, pDialog and
	 * userFunction used by the lifecycle methods are created here.
	 */
	private void initialize() {

		tv_top = (TextView) findViewById(R.id.sub_sub_tvteva_top);
		tv_catname = (TextView) findViewById(R.id.sub_sub_tvcat_name);
		tv_subcatname = (TextView) findViewById(R.id.sub_sub_tvsubcat_name);
		tv_home = (TextView) findViewById(R.id.chooser_tv_home);
		tv_toll = (TextView) findViewById(R.id.chooser_tv_toll);
		tv_savings = (TextView) findViewById(R.id.chooser_tv_savings);
		tv_parks = (TextView) findViewById(R.id.chooser_tv_parks);
		tv_about = (TextView) findViewById(R.id.chooser_tv_about);
		listView = (ListView) findViewById(R.id.sub_sub_listView);
		ib_search = (ImageButton) findViewById(R.id.sub_sub_ib_search);
		ll_internet = (LinearLayout) findViewById(R.id.sub_sub_ll_internet);
		tv_internet = (TextView) findViewById(R.id.sub_sub_tv_internet);
		tv_blank = (TextView) findViewById(R.id.sub_sub_tv_blank);

		cd = new ConnectionDetector(getApplicationContext());

		lf = new LocationFinder(this);

		tv_home.setOnClickListener(this);
		tv_toll.setOnClickListener(this);
		tv_savings.setOnClickListener(this);
		tv_parks.setOnClickListener(this);
		tv_about.setOnClickListener(this);
		ib_search.setOnClickListener(this);

		// The fonts are loaded from the app's assets by these exact file names, so renaming an
		// asset file requires changing the path here.
		String fontPath_bold = "fonts/UNIVERS 67 CONDENSED BOLD_0.TTF";
		Typeface tf_bold = Typeface
				.createFromAsset(getAssets(), fontPath_bold);

		String fontPath_top = "fonts/Lobster 1.4.otf";
		Typeface tf_top = Typeface.createFromAsset(getAssets(), fontPath_top);

		String fontPath_int = "fonts/UNIVERS 57 CONDENSED_0.TTF";
		Typeface tf_int = Typeface.createFromAsset(getAssets(), fontPath_int);

		tv_top.setTypeface(tf_top);
		tv_catname.setTypeface(tf_bold);
		tv_subcatname.setTypeface(tf_bold);
		tv_internet.setTypeface(tf_int);
		tv_blank.setTypeface(tf_int);

		pDialog = new ProgressDialog(this);
		userFunction = new UserFunction();
		tv_home.setFocusable(true);
		tv_home.setFocusableInTouchMode(true);

		// Portrait starts with the banner visible and a 12sp title, landscape hides the banner and
		// uses 18sp. onConfigurationChanged keeps the same sizes on rotation.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			ll_internet.setVisibility(LinearLayout.VISIBLE);
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			ll_internet.setVisibility(LinearLayout.GONE);
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}

	}

	/**
	 * Lint check for constants from newer API levels, such as FLAG_ACTIVITY_CLEAR_TASK, is
	 * suppressed for this method.
	 */
	@SuppressLint("InlinedApi")
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.chooser_tv_home:
			// CLEAR_TASK together with NEW_TASK clears the current task before starting the
			// target, so it becomes the only screen in the back stack. The same flag set is used
			// for each tab below.
			Intent mainIntent = new Intent(SubSubCategory.this, Main.class);
			mainIntent
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(mainIntent);
			break;

		case R.id.chooser_tv_toll:
			Intent tollIntent = new Intent(SubSubCategory.this, Toll.class);
			tollIntent
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(tollIntent);
			break;

		case R.id.chooser_tv_savings:
			Intent specialIntent = new Intent(SubSubCategory.this, Special.class);
			specialIntent
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(specialIntent);
			break;
			
		case R.id.chooser_tv_parks:
			Intent parksIntent = new Intent(SubSubCategory.this, Parks.class);
			parksIntent
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(parksIntent);
			break;

		case R.id.chooser_tv_about:
			Intent aboutIntent = new Intent(SubSubCategory.this, AboutUs.class);
			aboutIntent
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(aboutIntent);
			break;

		case R.id.sub_sub_ib_search:

			if (!cd.isConnectingToInternet()) {

				Toast.makeText(getApplicationContext(), "No Internet Connection",
						Toast.LENGTH_SHORT).show();

			} else {

				// A fresh location is taken for each search. If it does not report success, the
				// button does nothing at all.
				s_location = lf.getLocation("sub_sub");

				if (s_location[0].equals("success")) {

					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle("Search");
					alert.setIcon(R.drawable.ic_dialog);

					// lp1 fills the dialog width for the container, and lp2 adds 15-pixel side
					// margins around the text field.
					android.view.ViewGroup.LayoutParams lp1 = new android.view.ViewGroup.LayoutParams(
							android.view.ViewGroup.LayoutParams.MATCH_PARENT,
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
					android.widget.LinearLayout.LayoutParams lp2 = new android.widget.LinearLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.FILL_PARENT,
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

					lp2.setMargins(15, 0, 15, 0);

					final LinearLayout layout = new LinearLayout(this);
					layout.setLayoutParams(lp1);

					final EditText input = new EditText(this);
					input.setPadding(10, 5, 10, 5);
					input.setLayoutParams(lp2);

					layout.addView(input);
					alert.setView(layout);

					alert.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// The text is sent as typed; an empty string still starts a
									// search request.
									search_value = input.getText().toString();
									dialog.cancel();
									new GetSubSubCategory().execute("search");

								}
							});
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

		}

	}

	/**
	 * One task serves two requests, chosen by params[0]: "first" loads the list for the current
	 * coordinates and "search" runs a keyword search. doInBackground returns that same string so
	 * onPostExecute can take the matching branch.
	 */
	public class GetSubSubCategory extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// showDialog on a finishing activity would attach a window to a closing screen, so the
			// spinner is skipped then.
			if (!SubSubCategory.this.isFinishing()) {
				if (!pDialog.isShowing()) {

					showDialog(0);

				}
			}

		}

		@Override
		protected String doInBackground(String... params) {

			// Any other string does neither request and is returned unchanged, so onPostExecute
			// shows nothing for it.
			if (params[0].equals("first")) {

				String response = userFunction.getSubSubCategory(cat_id,
						subcat_id, latitude, longitude);

				try {

					JSONObject RObject = new JSONObject(response);

					result = RObject.getString("result");

					if (result.equals("success")) {

						JSONArray jArray = RObject.getJSONArray("sub_sub_category");
						// Distances come in a separate object keyed by position, not inside each
						// item. Example: the third item, i = 2, reads key "dist2".
						JSONObject jObject_distance = RObject.getJSONObject("distance");

						// Lists are cleared only after result, the array and the distance object
						// were all read successfully. An error before this point keeps the
						// previous items.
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

				} catch (JSONException e) {
					e.printStackTrace();
					// A JSONException in the middle of the loop leaves the lists partly filled,
					// but "fail" sends onPostExecute to the "No Listings" branch, so no rows are
					// built from them.
					result = "fail";
				}

			} else if (params[0].equals("search")) {

				// Uses the coordinate strings taken from LocationFinder when the search button was
				// pressed, not the latitude and longitude fields.
				String response = userFunction.searchItem(search_value,
						s_location[1], s_location[2]);

				try {

					JSONObject RObject = new JSONObject(response);
					result_search = RObject.getString("result");

					if (result_search.equals("success")) {

						JSONArray jArray = RObject.getJSONArray("search_result");
						JSONObject jObject_distance = RObject.getJSONObject("distance");

						item_id_s.clear();
						item_name_s.clear();
						item_desc_s.clear();
						item_address_s.clear();
						item_street_s.clear();
						item_city_s.clear();
						item_state_s.clear();
						item_pin_s.clear();
						item_phone_s.clear();
						item_web_s.clear();
						item_lat_s.clear();
						item_long_s.clear();
						item_image_s.clear();
						item_distance_s.clear();

						for (int i = 0; i < jArray.length(); i++) {

							JSONObject jObject = jArray.getJSONObject(i);

							item_id_s.add(jObject.getString("id"));
							item_name_s.add(jObject.getString("item_name"));
							item_desc_s.add(jObject.getString("item_des"));
							item_address_s.add(jObject.getString("address"));
							item_street_s.add(jObject.getString("street"));
							item_city_s.add(jObject.getString("city"));
							item_state_s.add(jObject.getString("state"));
							item_pin_s.add(jObject.getString("pincode"));
							item_phone_s.add(jObject.getString("phone"));
							item_web_s.add(jObject.getString("website"));
							item_lat_s.add(jObject.getString("latitude"));
							item_long_s.add(jObject.getString("longitude"));
							item_image_s.add(jObject.getString("thumb_img"));
							item_distance_s.add(jObject_distance.getString("dist"
									+ i));

						}

					}

				} catch (JSONException e) {
					e.printStackTrace();
					result_search = "fail";
				}

			}
			return params[0];
		}

		protected void onPostExecute(String s) {
			super.onPostExecute(s);

			if (s.equals("first")) {

				// A result of "fail", also set when the JSON could not be parsed, even in part,
				// falls into the failure branch.
				if ("success".equals(result)) {

					tv_blank.setVisibility(TextView.GONE);
					subsubcategoryList.clear();

					// Row i is built from index i of item_name and item_distance, which keeps row
					// positions aligned with the indexes the click listener reads.
					for (int i = 0; i < item_id.size(); i++) {

						subsubcategoryList.add(new SubSubCategoryList(item_name
								.get(i), item_distance.get(i)));

					}

					// A new adapter is created on each load instead of notifying the old one.
					adapter = new SubSubCategoryAdapter(
							SubSubCategory.this, subsubcategoryList);
					listView.setAdapter(adapter);
					listView.setCacheColorHint(Color.TRANSPARENT);

					if (pDialog.isShowing()) {

						pDialog.dismiss();

					}

				} else {

					// The list adapter is left untouched, so rows from an earlier successful load
					// stay on screen under the "No Listings" text.
					pDialog.dismiss();
					tv_blank.setVisibility(TextView.VISIBLE);
					tv_blank.setText("No Listings");
					Toast.makeText(getApplicationContext(), "No Listings",
							Toast.LENGTH_SHORT).show();

				}

			} else if (s.equals("search")) {

				if ("success".equals(result_search)) {

					pDialog.dismiss();

					Intent resultIntent = new Intent(SubSubCategory.this,
							SearchResult.class);
					// SearchResult receives the query plus one list per field, all the same length
					// and aligned by index.
					resultIntent.putExtra("word", search_value);
					resultIntent.putStringArrayListExtra("item_id", item_id_s);
					resultIntent.putStringArrayListExtra("item_name",
							item_name_s);
					resultIntent.putStringArrayListExtra("item_desc",
							item_desc_s);
					resultIntent.putStringArrayListExtra("item_address",
							item_address_s);
					resultIntent.putStringArrayListExtra("item_street",
							item_street_s);
					resultIntent.putStringArrayListExtra("item_city",
							item_city_s);
					resultIntent.putStringArrayListExtra("item_state",
							item_state_s);
					resultIntent
							.putStringArrayListExtra("item_pin", item_pin_s);
					resultIntent.putStringArrayListExtra("item_phone",
							item_phone_s);
					resultIntent.putStringArrayListExtra("item_web", item_web_s);
					resultIntent.putStringArrayListExtra("item_lat", item_lat_s);
					resultIntent.putStringArrayListExtra("item_long",
							item_long_s);
					resultIntent.putStringArrayListExtra("item_image",
							item_image_s);
					resultIntent.putStringArrayListExtra("item_distance",
							item_distance_s);
					startActivity(resultIntent);

				} else {

					pDialog.dismiss();
					Toast.makeText(getApplicationContext(), "No resutl Found",
							Toast.LENGTH_SHORT).show();

				}

			}

		}

	}

	/**
	 * Empty listener callbacks: location updates and provider changes registered in getLocation
	 * have no effect on this screen.
	 */
	public void onLocationChanged(Location location) {

	}

	public void onProviderDisabled(String provider) {

	}

	public void onProviderEnabled(String provider) {

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@SuppressLint({ "ShowToast", "NewApi" })
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			tv_internet.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.error_icon, 0, 0);
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

		} else {

			tv_internet.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

		}

	}

	/**
	 * Starts an RTC alarm at the current time that fires TollService every ONE_MINUTE. RTC alarms
	 * do not wake a sleeping device, so they are delivered once it wakes.
	 */
	private void callServiceForToll() {

		Intent serviceIntent = new Intent(this, TollService.class);
		// Request code 2 with the same intent yields the same PendingIntent each time, which is
		// what lets onStop cancel the alarm set here.
		pi = PendingIntent.getService(getApplicationContext(), 2,
				serviceIntent, 0);

		Calendar c = Calendar.getInstance();

		mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		mAlarmManager.setRepeating(AlarmManager.RTC, c.getTimeInMillis(),
				ONE_MINUTE, pi);

	}

	@Override
	protected void onStop() {
		super.onStop();
		// pi and mAlarmManager are assigned in onResume, which always runs before onStop.
		mAlarmManager.cancel(pi);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// getLocation asks for updates only until the first fix, so they end with the screen.
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

}
