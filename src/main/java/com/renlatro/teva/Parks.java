/*
 * Shows a list of parks fetched from a server, with a loading spinner, an offline banner, a row of
 * tabs to other screens and a share button. onCreate runs initialize, then either shows the banner
 * or starts BackgroundThread, which parses the park JSON into thirteen parallel lists and fetches
 * the images, then builds ParksList rows for ParksAdapter on the main thread; tapping a row passes
 * that index's values to ParksDetails. Each onResume schedules TollService on a repeating
 * one-minute alarm, which onStop cancels. If a location is found, onResume also asks getSpecial
 * for offers and, on success, blinks the savings tab every 500 ms until onPause. Orientation
 * changes are handled in place by onConfigurationChanged.
 */
package com.renlatro.teva;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renlatro.teva.adapters.ParksAdapter;
import com.renlatro.teva.adapters.ParksList;
import com.renlatro.teva.services.TollService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import library.ConnectionDetector;
import library.JSONParser;
import library.LocationFinder;
import library.UserFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parks extends Activity implements View.OnClickListener {
	
	private UserFunction user;
	private ConnectionDetector cd;
	private ListView listView;
	private ProgressDialog pDialog;
	private JSONParser jParser = new JSONParser();
	/**
	 * Filled by LocationFinder in onResume. Element 0 is checked for "success", and elements 1 and
	 * 2 are parsed as the latitude and longitude passed to getSpecial.
	 */
	private String s_location[];
	private String image_path = "http://www.parks-server.example/uploaddir/items/mobile/other/large/";
	/**
	 * Bitmaps returned by imageFromURL; onPostExecute pairs entry i with park_name entry i.
	 */
	private Bitmap bmImg[];
	private TextView tv_first, tv_second, tv_third, tv_top, tv_top_parks;
	private TextView tv_home, tv_toll, tv_savings, tv_parks, tv_about, tv_internet, tv_blank;
	/**
	 * Thirteen parallel lists, one per park field. Index i of each list belongs to the same park,
	 * in the order of the server's parks array, and that index is also the row position in
	 * listView. doInBackground clears and refills them together.
	 */
	private ArrayList<String> park_id = new ArrayList<String>();
	private ArrayList<String> park_name = new ArrayList<String>();
	private ArrayList<String> park_desc = new ArrayList<String>();
	private ArrayList<String> park_address = new ArrayList<String>();
	private ArrayList<String> park_street = new ArrayList<String>();
	private ArrayList<String> park_city = new ArrayList<String>();
	private ArrayList<String> park_state = new ArrayList<String>();
	private ArrayList<String> park_pin = new ArrayList<String>();
	private ArrayList<String> park_phone = new ArrayList<String>();
	private ArrayList<String> park_web = new ArrayList<String>();
	private ArrayList<String> park_lat = new ArrayList<String>();
	private ArrayList<String> park_long = new ArrayList<String>();
	private ArrayList<String> park_image = new ArrayList<String>();
	private ParksAdapter adapter;
	private LinearLayout ll_texts, ll_internet;
	private List<ParksList> parkList = new ArrayList<ParksList>();
	private LocationFinder lf;
	private Handler handler;
	private Thread thread, animThread;
	/**
	 * Blink counter: odd values show the hover icon and even values the plain icon, so 1 shows
	 * hover, 2 plain and 3 hover. It is never reset, so a later resume continues from the last
	 * count.
	 */
	private int anim_count = 1;
	private ImageButton ib_share;
	private AlarmManager mAlarmManager;
	private PendingIntent pi;
	private Resources Re;
	/**
	 * 60000 ms, the repeat interval of the TollService alarm.
	 */
	private static final int ONE_MINUTE = 1 * 60 * 1000;
	/**
	 * Status of the parks response. doInBackground writes it and onPostExecute reads it, because
	 * doInBackground returns null instead of passing it along.
	 */
	private String result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parks);
		initialize();
		// When offline, only the banner is shown: no load starts and no row click listener is set.
		// The error icon sits above the text in portrait and is removed in landscape, matching
		// onConfigurationChanged.
		if (!cd.isConnectingToInternet()) {
			ll_internet.setVisibility(View.VISIBLE);
			tv_internet.setText("No Internet Connection");
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				tv_internet
						.setCompoundDrawablesWithIntrinsicBounds(
								0,
								R.drawable.error_icon,
								0, 0);
			} else
				tv_internet.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						0);
		} else {
			ll_internet.setVisibility(View.GONE);
			new BackgroundThread().execute();
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// arg2 is the row position. It indexes the parallel lists because parkList was
				// built from them in the same order.
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					Intent intent_details = new Intent(Parks.this, ParksDetails.class);
					intent_details.putExtra("ITEM_ID", park_id.get(arg2)); 
					intent_details.putExtra("ITEM_NAME", park_name.get(arg2));
					intent_details.putExtra("ITEM_DESC", park_desc.get(arg2));
					intent_details.putExtra("ITEM_ADDRESS", park_address.get(arg2));
					intent_details.putExtra("ITEM_STREET", park_street.get(arg2));
					intent_details.putExtra("ITEM_CITY", park_city.get(arg2));
					intent_details.putExtra("ITEM_STATE", park_state.get(arg2));
					intent_details.putExtra("ITEM_PIN", park_pin.get(arg2));
					intent_details.putExtra("ITEM_PHONE", park_phone.get(arg2));
					intent_details.putExtra("ITEM_WEB", park_web.get(arg2));
					intent_details.putExtra("ITEM_LAT", park_lat.get(arg2));
					intent_details.putExtra("ITEM_LONG", park_long.get(arg2));
					intent_details.putExtra("ITEM_IMAGE", park_image.get(arg2));
					startActivity(intent_details);
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume. The alarm reuses the same PendingIntent each time, so AlarmManager
		// replaces the earlier repeating alarm instead of adding another.
		callServiceForToll();
		tv_savings.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.savings_alert_menu, 0, 0);
		s_location = lf.getLocation("blink");
		handler = new Handler();
		// Runs the offers lookup off the main thread, since getSpecial returns the response text
		// directly.
		thread = new Thread() {
			public void run() {
				UserFunction userFunction = new UserFunction();
				String response = userFunction.getSpecial(
						Double.parseDouble(s_location[1]),
						Double.parseDouble(s_location[2]));
				try {
					JSONObject RObject = new JSONObject(response);
					if (RObject.getString("result").equals("success")) {
						// This posted runnable runs on the main thread after onResume returns, by
						// which time animThread below has been assigned. The assignment must stay
						// inside onResume. Only the lookup of the current resume starts it:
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
		// Without a location the lookup never starts, so the savings tab does not blink.
		if (s_location[0].equals("success"))
			thread.start();
		// Only start() uses a separate thread. run posts one icon toggle and then posts itself to
		// the main Handler after 500 ms, so every later run happens on the main thread and the
		// toggle repeats every 500 ms.
		animThread = new Thread() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						if (anim_count % 2 == 1)
							tv_savings.setCompoundDrawablesWithIntrinsicBounds(
									0,
									R.drawable.savings_alert_menu_hover,
									0, 0);
						else
							tv_savings.setCompoundDrawablesWithIntrinsicBounds(
									0,
									R.drawable.savings_alert_menu, 0, 0);
						anim_count++;
					}
				});
				handler.postDelayed(this, 500);
			}
		};
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(thread);
		thread = null;
		// Removing the pending self-post ends the 500 ms loop; onResume resets the icon.
		handler.removeCallbacks(animThread);
	}

	/**
	 * Reached through showDialog(0) from onPreExecute. Id 0 configures the shared pDialog as a
	 * cancelable spinner that ignores touches outside it, and any other id yields no dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setMessage("Loading...");
			pDialog.setCancelable(true);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
			dialog = pDialog;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Loads the park list. The spinner appears in onPreExecute, doInBackground fetches and parses
	 * the JSON and the images off the main thread, and onPostExecute builds the list or reports
	 * failure on the main thread.
	 */
	private class BackgroundThread extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Skips the dialog when the activity is finishing or the spinner is already up.
			if (!isFinishing() && !pDialog.isShowing())
				showDialog(0);
		}

		@Override
		protected String doInBackground(String... arg0) {

			// getParks returns the raw response text synchronously, so it must stay on this
			// background thread.
			String response = user.getParks();
			try {
				JSONObject RObject = new JSONObject(response);
				// If the JSON cannot be parsed, even in part, result is "fail" and onPostExecute
				// takes the failure branch.
				result = RObject.getString("result");
				if (result.equals("success")) {
					JSONArray jArray = RObject.getJSONArray("parks");
					// Clearing every list before refilling keeps the indices aligned when the task
					// runs again.
					park_id.clear();
					park_name.clear();
					park_desc.clear();
					park_address.clear();
					park_street.clear();
					park_city.clear();
					park_state.clear();
					park_pin.clear();
					park_phone.clear();
					park_web.clear();
					park_lat.clear();
					park_long.clear();
					park_image.clear();
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObject = jArray.getJSONObject(i);
						park_id.add(jObject.getString("id"));
						park_name.add(jObject.getString("item_name"));
						park_desc.add(jObject.getString("item_des"));
						park_address.add(jObject.getString("address"));
						park_street.add(jObject.getString("street"));
						park_city.add(jObject.getString("city"));
						park_state.add(jObject.getString("state"));
						park_pin.add(jObject.getString("pincode"));
						park_phone.add(jObject.getString("phone"));
						park_web.add(jObject.getString("website"));
						park_lat.add(jObject.getString("latitude"));
						park_long.add(jObject.getString("longitude"));
						// Only the file name comes from the server; image_path is prefixed to form
						// the full image address.
						park_image.add(image_path
								+ jObject.getString("thumb_img"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = "fail";
			}
			// Runs whether or not parsing succeeded, on whatever park_image currently holds.
			bmImg = jParser.imageFromURL(park_image);
			return null;
		}

		@Override
		protected void onPostExecute(String string) {
			super.onPostExecute(string);
			if ("success".equals(result)) {
				// The count comes from park_id, so 5 parks gives "5 Amazing Parks".
				tv_third.setText(park_id.size() + " Amazing Parks");
				// The intro texts are shown only in portrait, the same rule onConfigurationChanged
				// applies.
				if (Re.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					ll_texts.setVisibility(View.VISIBLE);
				} else {
					ll_texts.setVisibility(View.GONE);
				}
				tv_blank.setVisibility(View.GONE);
				parkList.clear();
				// Each row pairs bmImg[i] with park_name[i], so row order equals the list index
				// that onItemClick uses.
				for (int i = 0; i < park_id.size(); i++) {
					parkList.add(new ParksList(bmImg[i], park_name.get(i)));
				}
				adapter = new ParksAdapter(Parks.this, parkList);
				listView.setAdapter(adapter);
				listView.setCacheColorHint(Color.TRANSPARENT);
				pDialog.dismiss();
			} else {
				pDialog.dismiss();
				tv_blank.setVisibility(View.GONE);
				tv_blank.setText("No National Parks Here");
				Toast.makeText(getApplicationContext(), "No National Parks...",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Binds the views, click listeners and fonts and creates the helper objects. onCreate calls it
	 * first because the load, onResume and the orientation handling later use cd, lf, user,
	 * pDialog and Re.
	 */
	private void initialize() {
		tv_top = (TextView) findViewById(R.id.park_tvteva_top);
		tv_top_parks = (TextView) findViewById(R.id.park_tvcat_name);
		tv_first = (TextView) findViewById(R.id.park_tv_first);
		tv_second = (TextView) findViewById(R.id.park_tv_second);
		tv_third = (TextView) findViewById(R.id.park_tv_third);
		tv_home = (TextView) findViewById(R.id.chooser_tv_home);
		tv_toll = (TextView) findViewById(R.id.chooser_tv_toll);
		tv_savings = (TextView) findViewById(R.id.chooser_tv_savings);
		tv_parks = (TextView) findViewById(R.id.chooser_tv_parks);
		tv_about = (TextView) findViewById(R.id.chooser_tv_about);
		ll_texts = (LinearLayout) findViewById(R.id.park_ll_texts);
		listView = (ListView) findViewById(R.id.parks_listView);
		ib_share = (ImageButton) findViewById(R.id.park_ib_share);
		ll_internet = (LinearLayout) findViewById(R.id.parks_ll_internet);
		tv_internet = (TextView) findViewById(R.id.parks_tv_internet);
		tv_blank = (TextView) findViewById(R.id.parks_tv_blank);
		tv_home.setOnClickListener(this);
		tv_toll.setOnClickListener(this);
		tv_savings.setOnClickListener(this);
		tv_parks.setOnClickListener(this);
		tv_about.setOnClickListener(this);
		ib_share.setOnClickListener(this);
		String fontPath_top = "fonts/Lobster 1.4.otf";
		Typeface tf_top = Typeface.createFromAsset(getAssets(), fontPath_top);
		String fontPath_text = "fonts/UFONTS.COM_UNIVERS-CONDENSED1.TTF";
		Typeface tf_text = Typeface.createFromAsset(getAssets(), fontPath_text);
		String fontPath_bold = "fonts/UNIVERS 67 CONDENSED BOLD_0.TTF";
		Typeface tf_bold = Typeface.createFromAsset(getAssets(), fontPath_bold);
		String fontPath_int = "fonts/UNIVERS 57 CONDENSED_0.TTF";
		Typeface tf_int = Typeface.createFromAsset(getAssets(), fontPath_int);
		tv_top.setTypeface(tf_top);
		tv_top_parks.setTypeface(tf_bold);
		tv_first.setTypeface(tf_text);
		tv_second.setTypeface(tf_text);
		tv_third.setTypeface(tf_text);
		tv_internet.setTypeface(tf_int);
		tv_blank.setTypeface(tf_int);
		// Lets the Parks tab take focus, including in touch mode.
		tv_parks.setFocusable(true);
		tv_parks.setFocusableInTouchMode(true);
		pDialog = new ProgressDialog(this);
		user = new UserFunction();
		cd = new ConnectionDetector(getApplicationContext());
		lf = new LocationFinder(Parks.this);
		// Portrait uses 12 sp for the title and landscape 18 sp, the same sizes
		// onConfigurationChanged sets.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		else
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		// onPostExecute reads Re to check the current orientation.
		Re = getResources();
	}

	/**
	 * Handles the navigation row. Each tab clears the current task and starts its screen as the
	 * new root, without a transition animation. The Parks tab has a listener but no case here, so
	 * tapping it does nothing. The share button sends a plain-text message through a system
	 * chooser.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chooser_tv_home:
			Intent mainIntent = new Intent(Parks.this, Main.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(mainIntent);
			break;
		case R.id.chooser_tv_toll:
			Intent tollIntent = new Intent(Parks.this, Toll.class);
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(tollIntent);
			break;
		case R.id.chooser_tv_savings:
			Intent specialIntent = new Intent(Parks.this, Special.class);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(specialIntent);
			break;
		case R.id.chooser_tv_about:
			Intent aboutIntent = new Intent(Parks.this, AboutUs.class);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(aboutIntent);
			break;
		case R.id.park_ib_share:
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent
					.putExtra(
							Intent.EXTRA_TEXT,
							"I like using this app, you can download it now @ URL https://play.google.com/store/apps/details?id=com.renlatro.teva");
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, "Share"));
			break;
		}
	}

	/**
	 * Called instead of recreation when the activity handles orientation changes itself, so the
	 * views keep their state and the list is not reloaded. It reapplies the portrait and landscape
	 * choices made in onCreate and initialize; in portrait the intro texts come back only when the
	 * offline banner is hidden.
	 */
	@SuppressLint({ "ShowToast", "NewApi" })
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (ll_internet.getVisibility() != View.VISIBLE)
				ll_texts.setVisibility(View.VISIBLE);
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv_internet
					.setCompoundDrawablesWithIntrinsicBounds(
							0,
							R.drawable.error_icon,
							0, 0);
		} else {
			ll_texts.setVisibility(View.GONE);
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tv_internet
					.setCompoundDrawablesWithIntrinsicBounds(
							0,
							0,
							0, 0);
		}
	}
	
	// Schedules TollService to run every minute starting now
	private void callServiceForToll(){
		Intent serviceIntent = new Intent(Parks.this,TollService.class);
		// Request code 8 with the same intent yields the same PendingIntent on every call, and
		// that is the one onStop cancels.
		pi =  PendingIntent.getService(getApplicationContext(),8, serviceIntent, 0);

		Calendar c = Calendar.getInstance();

		mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC fires on wall-clock time without waking the device. The first trigger is the current
		// time, so TollService starts right away and then repeats every ONE_MINUTE.
		mAlarmManager.setRepeating(AlarmManager.RTC, c.getTimeInMillis(), ONE_MINUTE,pi);
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		// Stops the repeating TollService alarm once the screen is no longer visible; onResume
		// schedules it again.
		mAlarmManager.cancel(pi);
	}
}
