/*
 * Shows a single about-us entry fetched from the server. onCreate binds the views and, when a
 * connection exists, runs BackgroundThread, which parses the first record off the main thread and
 * fills the labels and thumbnail before revealing the scroll view. Each resume also schedules
 * TollService every minute on a wall-clock alarm that onStop cancels. Each resume also starts a
 * location-based lookup whose success starts a loop blinking the savings tab icon on the
 * main-thread Handler. onPause tears that lookup and loop down, so they belong to one resume only,
 * and bottom tab taps replace the whole task with another screen.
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
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renlatro.teva.services.TollService;

import java.util.Calendar;

import library.ConnectionDetector;
import library.JSONParser;
import library.LocationFinder;
import library.UserFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutUs extends Activity implements View.OnClickListener{
	/**
	 * Base folder of the thumbnails; doInBackground appends the thumb_img value of the entry to
	 * it.
	 */
	private static String image_path = "http://www.parkguide.example/uploaddir/items/mobile/other/large/";
	private LinearLayout ll_internet;
	private ConnectionDetector cd;
	private ScrollView scrollView;
	/**
	 * Result of LocationFinder.getLocation: index 0 is a status that must equal "success" before
	 * indexes 1 and 2 are parsed as doubles for the lookup.
	 */
	private String[] s_location;
	private TextView tv_home, tv_toll, tv_savings, tv_parks, tv_about,
			tv_internet, tv_top, tv_first, tv_second, tv_third, tv_fourth,
			tv_map, tv_phone, tv_desc;
	private UserFunction userFunction;
	private LocationFinder lf;
	private JSONParser jParser;
	private ImageView iv_thumb;
	/**
	 * Counter of the blink loop; its parity picks the icon, and starting at 1 makes the first tick
	 * show the hover icon.
	 */
	private int anim_count=1;
	private ImageButton ib_share;
	private Bitmap bmImg;
	/**
	 * Filled by doInBackground on a worker thread and read by onPostExecute on the main thread;
	 * result stays null until the task has run and becomes "fail" when the response is not valid
	 * JSON.
	 */
	private String name, desc, street, city, state, pin, phone, web, lat, lng, image,
			result;
	/**
	 * 60 * 1000 = 60,000 ms, the repeat interval handed to setRepeating.
	 */
	private static final int ONE_MINUTE=60*1000;
	private ProgressDialog pDialog;
	private Handler handler;
	private Thread thread,animThread;
	private PendingIntent pi;
	private AlarmManager mAlarmManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);
		// Must come first, because cd is used right after it and the views and pDialog it creates
		// are used by BackgroundThread.
		initialize();
		if (!cd.isConnectingToInternet()) {
			// Internet Connection is not present
			scrollView.setVisibility(View.GONE);
			ll_internet.setVisibility(View.VISIBLE);
			tv_internet.setText("No Internet Connection");
			tv_internet.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.error_icon, 0, 0);
		} else {
			ll_internet.setVisibility(View.GONE);
			new BackgroundThread().execute();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume; since the same PendingIntent is reused, the new repeating alarm
		// replaces the previous one instead of adding another.
		callServiceForToll();
		// Resets the icon, in case the last resume left the blink loop on its hover frame.
		tv_savings
				.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.savings_alert_menu, 0, 0);
		s_location = lf.getLocation("blink");
		handler = new Handler();
		thread = new Thread() {
			@Override
			public void run() {
				UserFunction userFunction = new UserFunction();
				// Blocking network call, so it runs on this worker thread; the coordinates are the
				// strings at index 1 and 2 of s_location.
				String response = userFunction.getSpecial(Double.parseDouble(s_location[1]),Double.parseDouble(s_location[2]));
				try {
					JSONObject j = new JSONObject(response);
					String result = j.getString("result");
					if (result.equals("success")) {
						final Thread lookup = this;
						handler.post(new Runnable() {
							public void run() {
								// Runs on the main thread after onResume has returned, so
								// animThread has already been assigned below even though this
								// thread is started first. Only the lookup of the current resume
								// starts it: onPause forgets it.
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
		// Without a location fix the lookup never starts, so the blink loop stays off for this
		// resume.
		if (s_location[0].equals("success")){
			thread.start();
		}
		// blinks the savings menu icon every 500 ms
		animThread = new Thread() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						int i=anim_count%2;
						anim_count++;
						
						if(i==1){
							tv_savings
							.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.savings_alert_menu_hover, 0, 0);
						}else{
							tv_savings
							.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.savings_alert_menu, 0, 0);
						}
					}
				});
				// Reposts the thread object itself as a Runnable: the first run happens on the
				// started thread, and every later run happens on the main thread via the handler.
				// Each run toggles the icon, giving a 500 ms blink until onPause removes these
				// callbacks.
				handler.postDelayed(this, 500);
			}
		};
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(thread);
		// Clearing the reference makes the identity check in the lookup's posted runnable fail, so
		// a lookup finishing after the pause cannot start the blink loop.
		thread = null;
		// Removes the pending delayed repost, which ends the blink loop.
		handler.removeCallbacks(animThread);
	}
	

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 0, requested by BackgroundThread.onPreExecute, is handled; any other id yields
		// null.
		switch (id) {
		case 0:
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setMessage("Loading...");
			// Back cancels the spinner, but a touch outside it does not.
			pDialog.setCancelable(true);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
			return pDialog;
		default:
			return null;
		}
	}

	private void initialize() {
		tv_top = (TextView) findViewById(R.id.about_tvteva_top);
		tv_first = (TextView) findViewById(R.id.about_tv_afirst);
		tv_second = (TextView) findViewById(R.id.about_tv_asecond);
		tv_third = (TextView) findViewById(R.id.about_tv_athird);
		tv_fourth = (TextView) findViewById(R.id.about_tv_afourth);
		tv_map = (TextView) findViewById(R.id.about_tv_location);
		tv_phone = (TextView) findViewById(R.id.about_tv_call);
		tv_desc = (TextView) findViewById(R.id.about_tv_details);
		iv_thumb = (ImageView) findViewById(R.id.about_iv_thumb);
		ib_share = (ImageButton) findViewById(R.id.about_ib_share);
		scrollView=(ScrollView)findViewById(R.id.about_scrollview);
		// Internet Detector
		ll_internet = (LinearLayout) findViewById(R.id.about_ll_internet);
		tv_internet = (TextView) findViewById(R.id.about_tv_internet);
		cd = new ConnectionDetector(getApplicationContext());

		tv_home = (TextView) findViewById(R.id.chooser_tv_home);
		tv_toll = (TextView) findViewById(R.id.chooser_tv_toll);
		tv_savings = (TextView) findViewById(R.id.chooser_tv_savings);
		tv_parks = (TextView) findViewById(R.id.chooser_tv_parks);
		tv_about = (TextView) findViewById(R.id.chooser_tv_about);
		tv_home.setOnClickListener(this);
		tv_toll.setOnClickListener(this);
		tv_savings.setOnClickListener(this);
		tv_fourth.setOnClickListener(this);
		tv_parks.setOnClickListener(this);
		tv_about.setOnClickListener(this);
		tv_map.setOnClickListener(this);
		tv_phone.setOnClickListener(this);
		ib_share.setOnClickListener(this);
		// font
		String fontPath_text = "fonts/UNIVERS 57 CONDENSED_0.TTF";
		Typeface tf_text = Typeface.createFromAsset(getAssets(), fontPath_text);
		String fontPath_top = "fonts/Lobster 1.4.otf";
		Typeface tf_top = Typeface.createFromAsset(getAssets(), fontPath_top);
		tv_top.setTypeface(tf_top);
		tv_first.setTypeface(tf_text);
		tv_second.setTypeface(tf_text);
		tv_third.setTypeface(tf_text);
		tv_fourth.setTypeface(tf_text);
		tv_map.setTypeface(tf_text);
		tv_phone.setTypeface(tf_text);
		tv_desc.setTypeface(tf_text);
		tv_internet.setTypeface(tf_text);
		pDialog = new ProgressDialog(this);
		// Location finder
		lf = new LocationFinder(this);
		// focus on the about tab
		tv_about.setFocusable(true);
		tv_about.setFocusableInTouchMode(true);
		userFunction = new UserFunction();
		jParser = new JSONParser();
		// Title text is 12sp in portrait and 18sp otherwise; onConfigurationChanged applies the
		// same rule.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_ib_share:
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, "I like using this app, you can download it now @ URL https://play.google.com/store/apps/details?id=com.renlatro.teva");
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, "Share"));
			break;
		case R.id.about_tv_afourth:
			// web is set by BackgroundThread, so this opens the site of the loaded entry in a
			// browser.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(web));
			startActivity(browserIntent);
			break;
		case R.id.about_tv_location:
			Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, 
					Uri.parse("geo:0,0?q="+lat+"+"+lng)); 
					mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"); 
					startActivity(mapIntent); 
			
			
			break;
		case R.id.about_tv_call:
			// ACTION_CALL places the call right away instead of opening the dialer, which the
			// platform allows only with the call-phone permission.
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + phone));
			startActivity(callIntent);
			break;
		case R.id.chooser_tv_home:
			// Each tab clears the current task and starts its screen as the sole activity in a new
			// one, with no transition animation; the about tab has no case, so tapping it does
			// nothing.
			Intent mainIntent = new Intent(this, Main.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(mainIntent);
			break;
		case R.id.chooser_tv_toll:
			Intent tollIntent = new Intent(this, Toll.class);
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(tollIntent);
			break;
		case R.id.chooser_tv_savings:
			Intent specialIntent = new Intent(this, Special.class);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(specialIntent);
			break;
		case R.id.chooser_tv_parks:
			Intent parksIntent = new Intent(this, Parks.class);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(parksIntent);
			break;
		}
	}
	

	@SuppressLint({ "ShowToast", "NewApi" })
	@Override

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
	}
	
	//background thread to load
		private class BackgroundThread extends AsyncTask<String, String, String> {

			protected void onPreExecute() {
				super.onPreExecute();
				// Skips the dialog when the activity is closing or the spinner is already up, so
				// it is not shown twice.
				if (isFinishing() || pDialog.isShowing()) {
					return;
				} else {
					// Routes through onCreateDialog(0), which configures and shows pDialog.
					showDialog(0);
				}
			}

			@Override
			protected String doInBackground(String... params) {
				// Blocking request on the worker thread; the response must be a JSON object with a
				// "result" key.
				String response = userFunction.getAboutUs();
				try {
					JSONObject RObject = new JSONObject(response);
					result = RObject.getString("result");
					if (result.equals("success")) {
						JSONArray jArrayResult = RObject.getJSONArray("aboutus");
						// Only the first element of the aboutus array is read; an empty array
						// throws JSONException and sets result to fail.
						JSONObject jObject = jArrayResult.getJSONObject(0);
						name = jObject.getString("item_name");
						desc = jObject.getString("item_des");
						street = jObject.getString("street");
						city = jObject.getString("city");
						state = jObject.getString("state");
						pin = jObject.getString("pincode");
						phone = jObject.getString("phone");
						web = jObject.getString("website");
						lat = jObject.getString("latitude");
						lng = jObject.getString("longitude");
						image = jObject.getString("thumb_img");
						// loading image
						bmImg = jParser.singleimageFromURL(image_path + image);

					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Marks the load as failed so onPostExecute keeps the content hidden; fields
					// read before the error keep their values.
					result = "fail";
				}
				// No value is passed on; onPostExecute reads the activity's fields instead.
				return null;

			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Labels are filled even when the load failed, from whatever the fields hold.
				tv_first.setText(name + ":");
				tv_second.setText(street + " " + city);
				tv_third.setText(state + ", " + pin + ", " + phone);
				tv_fourth.setText(web);
				tv_phone.setText(phone);
				tv_desc.setText(desc);
				iv_thumb.setImageBitmap(bmImg);
				// The content stays hidden until this point, and it is never shown when onCreate
				// found no connection or the entry could not be read.
				if ("success".equals(AboutUs.this.result))
					scrollView.setVisibility(View.VISIBLE);
				// Closes the spinner in every case, success or not.
				pDialog.dismiss();

			}

		}
		
		// schedules the toll service to run every minute
		private void callServiceForToll() {
			Intent myIntent = new Intent(AboutUs.this, TollService.class);
			// Request code 10 with flags 0 yields the same PendingIntent on every call, which is
			// what lets onStop cancel it.
			pi = PendingIntent.getService(getApplicationContext(), 10, myIntent, 0);
			Calendar c = Calendar.getInstance();
			mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			// RTC uses wall-clock time and does not wake the device; the first run is due at once
			// and then every ONE_MINUTE.
			mAlarmManager.setRepeating(AlarmManager.RTC, c.getTimeInMillis(), ONE_MINUTE, pi);
		}
		
		@Override
		protected void onStop() {
			super.onStop();
			// Cancels the repeating alarm, so the toll service is scheduled only while the
			// activity is between onResume and onStop.
			mAlarmManager.cancel(pi);
		}
}
