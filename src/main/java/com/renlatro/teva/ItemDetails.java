/*
 * Shows the details of one item passed in by the launching intent: name, address, phone, website
 * and a banner image. The image downloads off the UI thread while a spinner dialog is shown; when
 * offline, a message panel replaces the content. While resumed, the screen schedules TollService
 * every minute until onStop. If a location fix exists, it also asks UserFunction.getSpecial about
 * that position and, on a "success" reply, blinks the savings tab icon until onPause. A
 * main-thread Handler carries the lookup result back and drives the blink loop, and onClick routes
 * the tab, map, call, web and share taps.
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
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renlatro.teva.services.TollService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import library.ConnectionDetector;
import library.LocationFinder;
import library.UserFunction;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDetails extends Activity implements OnClickListener {

	private ImageView iv_thumb;
	private TextView tv_top, tv_first, tv_second, tv_third, tv_fourth, tv_home,
			tv_toll, tv_savings, tv_parks, tv_about, tv_map, tv_phone, tv_desc;
	private Bitmap bmImg;
	private ScrollView scrollView;
	private LinearLayout ll_internet;
	private TextView tv_internet;
	private ProgressDialog pDialog;
	private ImageButton ib_share;
	private ConnectionDetector cd;
	private String name, desc, street, city, state, pin, phone, web, lat, lng,
			image;
	private LocationFinder lf;
	/**
	 * Filled by LocationFinder in onResume: index 0 is a status word, and indexes 1 and 2 are
	 * parsed as latitude and longitude.
	 */
	private String[] s_location;
	/**
	 * Created on the main thread in onResume, so the lookup result and every blink tick posted to
	 * it run on the UI thread.
	 */
	private Handler handler;
	private Thread thread, animThread;
	/**
	 * Base folder for banner images; the ITEM_IMAGE extra is appended to it unchanged.
	 */
	private static String image_path = "http://www.park-guide.example/uploaddir/items/mobile/banner/large/";
	private PendingIntent pi;
	private AlarmManager mAlarmManager;
	/**
	 * Interval in milliseconds of the repeating TollService alarm.
	 */
	private static final int ONE_MINUTE = 60 * 1000;
	/**
	 * Its parity picks the icon frame: odd shows the hover image, even the normal one, so starting
	 * at 1 makes the first tick show hover.
	 */
	private int anim_count = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_details);
		// Must run first: it binds the views and creates cd, which the connectivity check uses.
		initialize();
		getValues();
		if (!cd.isConnectingToInternet()) {
			scrollView.setVisibility(View.GONE);
			ll_internet.setVisibility(View.VISIBLE);
			tv_internet.setText("No Internet Connection");
			// The error icon is shown only in portrait, matching onConfigurationChanged.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				tv_internet.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.error_icon, 0, 0);
			else
				tv_internet.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			ll_internet.setVisibility(View.GONE);
			// The download runs asynchronously and onPostExecute reveals the scroll view, while
			// the text fields below are filled at once.
			new BackgroundThread().execute();

			tv_first.setText(name + ":");
			tv_second.setText(street);
			// Missing extras are concatenated as the text "null", e.g. no ITEM_STATE gives
			// "city,null, pin, phone".
			tv_third.setText(city + "," + state + ", " + pin + ", " + phone);
			tv_fourth.setText(web);

			tv_phone.setText(phone);
			tv_desc.setText(desc);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-armed on every resume; the matching PendingIntent makes the alarm replace the earlier
		// one rather than add a second.
		callServiceForToll();
		// Resets the normal frame so a blink stopped mid-cycle by onPause does not stay on the
		// hover image.
		tv_savings.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.savings_alert_menu, 0, 0);

		s_location = lf.getLocation("blink");
		handler = new Handler();
		// The network lookup runs off the main thread, and its result returns through handler.
		thread = new Thread() {
			@Override
			public void run() {
				UserFunction user = new UserFunction();
				String response = user.getSpecial(
						Double.parseDouble(s_location[1]),
						Double.parseDouble(s_location[2]));

				try {
					JSONObject jobj = new JSONObject(response);

					// Only a "success" result starts blinking; other results and unparsable JSON
					// leave the icon still.
					if (jobj.getString("result").equals("success")) {
						final Thread lookup = this;
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Only the lookup of the current resume starts the blink: onPause
								// forgets it.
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

		// No lookup runs without a location fix. animThread is assigned below, after the start,
		// but the posted start runs on the main thread only after onResume returns, so it is set
		// by then.
		if (s_location[0].equals("success"))
			thread.start();

		// Blinks the savings icon every half second
		animThread = new Thread() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if ((anim_count % 2) == 1) {
							tv_savings
									.setCompoundDrawablesWithIntrinsicBounds(
											0, R.drawable.savings_alert_menu_hover,
											0, 0);
						} else {
							tv_savings
									.setCompoundDrawablesWithIntrinsicBounds(
											0, R.drawable.savings_alert_menu, 0, 0);
						}
						anim_count++;
					}
				});
				// Reposting the thread object itself as a Runnable makes every later tick run on
				// the main thread every 500 ms until onPause removes it.
				handler.postDelayed(this, 500);
			}
		};
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(thread);
		// Clearing thread makes the guard in the posted runnable fail for a lookup still in
		// flight, so a late reply cannot start blinking after a pause.
		thread = null;
		// Removes the pending repost, which ends the blink chain.
		handler.removeCallbacks(animThread);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 0 has a dialog: the shared pDialog, which Back can cancel but a touch outside
		// cannot; other ids return null.
		switch (id) {
		case 0:
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setMessage("Loading...");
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
	 * Absent extras stay null.
	 */
	private void getValues() {

		name = getIntent().getStringExtra("ITEM_NAME");
		desc = getIntent().getStringExtra("ITEM_DESC");
		street = getIntent().getStringExtra("ITEM_STREET");
		city = getIntent().getStringExtra("ITEM_CITY");
		state = getIntent().getStringExtra("ITEM_STATE");
		pin = getIntent().getStringExtra("ITEM_PIN");
		phone = getIntent().getStringExtra("ITEM_PHONE");
		web = getIntent().getStringExtra("ITEM_WEB");
		lat = getIntent().getStringExtra("ITEM_LAT");
		lng = getIntent().getStringExtra("ITEM_LONG");
		image = getIntent().getStringExtra("ITEM_IMAGE");
	}

	private void initialize() {
		tv_top = (TextView) findViewById(R.id.idetails_tvteva_top);
		tv_first = (TextView) findViewById(R.id.idetails_tv_afirst);
		tv_second = (TextView) findViewById(R.id.idetails_tv_asecond);
		tv_third = (TextView) findViewById(R.id.idetails_tv_athird);
		tv_fourth = (TextView) findViewById(R.id.idetails_tv_afourth);
		tv_map = (TextView) findViewById(R.id.idetails_tv_location);
		tv_phone = (TextView) findViewById(R.id.idetails_tv_call);
		tv_desc = (TextView) findViewById(R.id.idetails_tv_details);
		iv_thumb = (ImageView) findViewById(R.id.idetails_iv_thumb);
		ib_share = (ImageButton) findViewById(R.id.idetails_ib_share);
		scrollView = (ScrollView) findViewById(R.id.idetails_scrollview);
		ll_internet = (LinearLayout) findViewById(R.id.idetails_ll_internet);
		tv_internet = (TextView) findViewById(R.id.idetails_tv_internet);
		cd = new ConnectionDetector(getApplicationContext());
		lf = new LocationFinder(ItemDetails.this);

		tv_home = (TextView) findViewById(R.id.chooser_tv_home);
		tv_toll = (TextView) findViewById(R.id.chooser_tv_toll);
		tv_savings = (TextView) findViewById(R.id.chooser_tv_savings);
		tv_parks = (TextView) findViewById(R.id.chooser_tv_parks);
		tv_about = (TextView) findViewById(R.id.chooser_tv_about);

		tv_home.setOnClickListener(this);
		tv_toll.setOnClickListener(this);
		tv_savings.setOnClickListener(this);
		tv_parks.setOnClickListener(this);
		tv_about.setOnClickListener(this);

		tv_map.setOnClickListener(this);
		tv_phone.setOnClickListener(this);
		tv_fourth.setOnClickListener(this);
		ib_share.setOnClickListener(this);

		// The title gets one asset font, and the body text and offline message another.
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

		// A single instance shared by onCreateDialog and BackgroundThread, which check isShowing
		// to avoid showing or dismissing it twice.
		pDialog = new ProgressDialog(ItemDetails.this);

		tv_home.setFocusable(true);
		tv_home.setFocusableInTouchMode(true);
		// The panel visibility set here is overridden in onCreate by the connectivity check; the
		// title size is 12sp in portrait and 18sp in landscape, as in onConfigurationChanged.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			ll_internet.setVisibility(View.VISIBLE);
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			ll_internet.setVisibility(View.GONE);
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// Each tab starts its screen as a new task that clears the current one, so Back does not
		// return here, and no transition animation plays.
		case R.id.chooser_tv_home:
			intent = new Intent(ItemDetails.this, Main.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			break;
		case R.id.chooser_tv_toll:
			intent = new Intent(ItemDetails.this, Toll.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			break;
		case R.id.chooser_tv_savings:
			intent = new Intent(ItemDetails.this, Special.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			break;
		case R.id.chooser_tv_parks:
			intent = new Intent(ItemDetails.this, Parks.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			break;
		case R.id.chooser_tv_about:
			intent = new Intent(ItemDetails.this, AboutUs.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			break;
		case R.id.idetails_tv_location:
			// The query is "lat+lng", e.g. 40.1 and -75.2 give geo:0,0?q=40.1+-75.2; setClassName
			// sends the intent only to the Google Maps activity.
			Intent geoIntent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("geo:0,0?q=" + lat + "+" + lng));
			geoIntent.setClassName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");
			startActivity(geoIntent);
			break;
		case R.id.idetails_tv_call:
			// ACTION_CALL places the call directly instead of opening the dialer, which Android
			// allows only with the CALL_PHONE permission.
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + phone));
			startActivity(callIntent);
			break;
		case R.id.idetails_tv_afourth:
			// Opens the ITEM_WEB string, the same text shown on the fourth line, in whatever app
			// handles it.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(web));
			startActivity(browserIntent);
			break;
		case R.id.idetails_ib_share:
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

	@SuppressLint({ "ShowToast", "NewApi" })
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Portrait restores the error icon only while the offline panel is visible; landscape
		// always clears it and enlarges the title.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (ll_internet.getVisibility() == View.VISIBLE)
				tv_internet.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.error_icon, 0, 0);
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tv_internet.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	/**
	 * Downloads the banner into bmImg; its params and result are unused, and doInBackground always
	 * returns null.
	 */
	private class BackgroundThread extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Skips the dialog when the activity is finishing or one is already on screen.
			if (!ItemDetails.this.isFinishing() && !pDialog.isShowing())
				showDialog(0);
		}

		@Override
		protected String doInBackground(String... params) {
			URL myFileUrl = null;

			try {
				// The URL is the folder plus the extra, e.g. "x.jpg" gives
				// ".../banner/large/x.jpg".
				myFileUrl = new URL(image_path + image);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			try {
				HttpURLConnection conn = (HttpURLConnection) myFileUrl
						.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				bmImg = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The content is shown even when the download failed.
			scrollView.setVisibility(View.VISIBLE);
			iv_thumb.setImageBitmap(bmImg);
			iv_thumb.setVisibility(View.VISIBLE);

			if (pDialog.isShowing())
				pDialog.dismiss();
		}
	}

	private void callServiceForToll() {
		Intent i = new Intent(ItemDetails.this, TollService.class);

		// Request code 3 with the same intent yields a matching PendingIntent each time, which
		// lets onStop cancel what onResume scheduled.
		pi = PendingIntent.getService(getApplicationContext(), 3, i, 0);

		Calendar c = Calendar.getInstance();
		mAlarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

		// RTC uses wall-clock time and does not wake the device; the first run is now, then once
		// every minute.
		mAlarmManager.setRepeating(AlarmManager.RTC, c.getTimeInMillis(), ONE_MINUTE, pi);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// pi and mAlarmManager are set in onResume, which always precedes onStop, so the repeating
		// alarm is cancelled whenever the screen leaves view.
		mAlarmManager.cancel(pi);
	}
}
