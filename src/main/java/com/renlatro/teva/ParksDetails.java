/*
 * Shows the details of one park that the launching screen passes in as intent extras. It downloads
 * the park's thumbnail in the background behind a progress dialog, and links to maps, the browser,
 * the phone, sharing and the app's other screens. onCreate copies the extras into fields, but
 * fills the views and starts the download only when a connection exists; otherwise it shows the
 * offline panel instead of the scroll view. Each onResume schedules TollService to repeat every
 * minute, which onStop cancels. It also looks up specials near the current location, and a
 * successful lookup makes the savings tab icon blink until onPause.
 */
package com.renlatro.teva;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class ParksDetails extends Activity implements View.OnClickListener{
	
	/**
	 * Copied from the launching intent by getValues; an absent extra stays null and appears as
	 * "null" inside the concatenated address lines.
	 */
	private String name,phone,desc,street,city,state,pin,web,lat,lng;
	private ConnectionDetector cd;
	private RelativeLayout rr_values;
	private TextView tv_top,tv_desc,tv_first,tv_second,tv_third,tv_fourth,tv_map,tv_phone,tv_internet,
	tv_home,tv_toll,tv_savings,tv_parks,tv_about;
	private ScrollView scrollView;
	private LinearLayout ll_internet;
	private String image;
	private Bitmap bmImg;
	private ProgressDialog pDialog;
	private ImageView iv_thumb;
	private ImageButton ib_share;
	private LocationFinder lf;
	private String[] s_location;
	private AlarmManager mAlarmManager;
	private PendingIntent pi;
	/**
	 * Repeat interval of the TollService alarm in milliseconds: 60,000 ms is 60 s.
	 */
	private static final int ONE_MINUTE =  60000; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parks_details);
		initialize();
		getValues();
		// When offline, no text is filled and no image is fetched; the error icon sits above the
		// message only in portrait, the same rule onConfigurationChanged applies later.
		if (!cd.isConnectingToInternet()) {
			scrollView.setVisibility(View.GONE);
			// Internet Connection is not present
			ll_internet.setVisibility(View.VISIBLE);
			// Displaying Message
			tv_internet.setText("No Internet Connection");
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				tv_internet.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.error_icon, 0, 0);
			}
			else
			{
				tv_internet.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}
		else
		{
			ll_internet.setVisibility(View.GONE);
			tv_first.setText(name+":");
			tv_second.setText(street+" "+city);
			// For example, city "A", state "B", pin "1" and phone "2" produce "A,B, 1, 2".
			tv_third.setText(city+","+state+", "+pin+", "+phone);
			tv_fourth.setText(web);
			tv_phone.setText(phone);
			tv_desc.setText(desc);
			// onPostExecute reveals the scroll view and thumbnail whether or not the download
			// succeeded.
			new BackgroundThread().execute();
		}
		
	}

	
	/**
	 * Created on the main thread in onResume, so everything posted to it runs on the UI thread and
	 * may touch views.
	 */
	private Handler handler;
	private Thread thread;
	private Thread animThread;
	
	/**
	 * Parity picks the savings icon frame: odd shows the hover image, even the plain one; it grows
	 * by one on each 500 ms tick.
	 */
	private int anim_count = 1;
	
	@Override
	protected void onResume() {
		super.onResume();	
		
		// Repeats on every resume with the same request code and intent, so the new alarm replaces
		// the earlier one instead of adding a second.
		callServiceForToll();
		
		// Resets the plain frame in case onPause stopped the blinking while the hover frame was
		// showing.
		tv_savings.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.savings_alert_menu, 0, 0);
		
		// Index 0 is a status compared with "success", and indexes 1 and 2 are parsed as latitude
		// and longitude.
		s_location = lf.getLocation("blink");
		
		handler = new Handler();
		
		thread = new Thread() {		        
	        @Override
	        public void run() {	
	        	UserFunction userFunction = new UserFunction();
				// The request runs on this background thread; a reply that is not valid JSON ends
				// in the catch below, and the icon then does not blink.
				String response = userFunction.getSpecial((Double.parseDouble(s_location[1])),(Double.parseDouble(s_location[2])));  		
				try {
					JSONObject json = new JSONObject(response);
					if(json.getString("result").equals("success"))
					{				
						final Thread lookup = this;
						handler.post(new Runnable()
						{                                                  
		       				@Override
		       				public void run()
		       				{ 		       					
		       					// This runs on the main looper after onResume has returned, so
		       					// animThread has already been assigned below even though it is
		       					// created after thread is started. Only the lookup of the current
		       					// resume starts it: onPause forgets it.
		       					if(thread == lookup)
		       						animThread.start();
		       				}
		       			});							
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}				
	        }
	    };
	    
	    // The lookup starts only when a location was found; otherwise the icon keeps the plain
	    // frame set above.
	    if(s_location[0].equals("success"))
	    {
	    	thread.start();
	    }
	    
	    // Blinks the savings icon every 500 ms
	    animThread = new Thread() {
	        @Override
	        public void run() {	
	        	// The first run happens on the started thread, but postDelayed(this) then reruns
	        	// this same object as a plain Runnable on the main looper, so every later tick
	        	// toggles the icon and schedules the next one.
	        	handler.post(new Runnable() {                                                  
       				@Override
       				public void run() {       					
       					if((anim_count % 2)==1)
       					{
       						tv_savings.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.savings_alert_menu_hover, 0, 0);
       					}
       					else
       					{
       						tv_savings.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.savings_alert_menu, 0, 0);
       					}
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
		// Clearing thread makes a lookup still in flight fail its thread == lookup check, so it
		// cannot start blinking after the pause; removing animThread's callbacks drops the pending
		// 500 ms tick.
		thread = null;
		handler.removeCallbacks(animThread);
	}
	

	/**
	 * Dialog 0 reuses the pDialog built in initialize; onPreExecute requests it via showDialog(0)
	 * and onPostExecute dismisses it, and any other id gives no dialog.
	 */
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


	/**
	 * onCreate calls this before anything else because the other methods use the views, cd,
	 * pDialog and lf assigned here.
	 */
	private void initialize() {
		
		tv_top = (TextView) findViewById(R.id.pdetails_tvteva_top);
		tv_first = (TextView) findViewById(R.id.pdetails_tv_afirst);
		tv_second = (TextView) findViewById(R.id.pdetails_tv_asecond);
		tv_third = (TextView) findViewById(R.id.pdetails_tv_athird);
		tv_fourth = (TextView) findViewById(R.id.pdetails_tv_afourth);
		tv_map = (TextView) findViewById(R.id.pdetails_tv_location);
		tv_phone = (TextView) findViewById(R.id.pdetails_tv_call);
		tv_desc = (TextView) findViewById(R.id.pdetails_tv_details);
		iv_thumb = (ImageView) findViewById(R.id.pdetails_iv_thumb);
		rr_values = (RelativeLayout) findViewById(R.id.pdetails_rr_values);
		ib_share = (ImageButton) findViewById(R.id.pdetails_ib_share);
		
		scrollView = (ScrollView) findViewById(R.id.pdetails_scrollView);
		ll_internet = (LinearLayout) findViewById(R.id.pdetails_ll_internet);
		tv_internet = (TextView) findViewById(R.id.pdetails_tv_internet);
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
		lf = new LocationFinder(this);
		
		tv_parks.setFocusable(true);
		tv_parks.setFocusableInTouchMode(true);
		
		// The header is 12 sp in portrait and 18 sp in landscape, matching onConfigurationChanged.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)	
		{
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}
		else
		{
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}		
		
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.pdetails_tv_location:
				// For example, lat "12.5" and lng "77.6" give "geo:0,0?q=12.5+77.6"; setClassName
				// then sends the intent only to the Google Maps activity.
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="+lat+"+"+lng));
				mapIntent.setClassName("com.google.android.apps.maps",
				         "com.google.android.maps.MapsActivity");
				startActivity(mapIntent);
				break;
				
			case R.id.pdetails_tv_afourth:
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
				startActivity(browserIntent);
				break;
				
			case R.id.pdetails_tv_call:
				// ACTION_CALL places the call directly instead of only opening the dialer with the
				// number.
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + phone));
				startActivity(callIntent);				
				break;
				
			// Each tab case clears the task and starts its screen as the new root without
			// animation, so Back does not return here.
			case R.id.chooser_tv_home:	
				Intent mainIntent = new Intent(ParksDetails.this,Main.class);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(mainIntent);
				break;
			
			case R.id.chooser_tv_toll:			
				Intent tollIntent = new Intent(ParksDetails.this,Toll.class);
				tollIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				tollIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				tollIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(tollIntent);
				break;
			
			case R.id.chooser_tv_savings:			
				Intent specialIntent = new Intent(ParksDetails.this,Special.class);
				specialIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				specialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				specialIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(specialIntent);
				break;
			
			case R.id.chooser_tv_parks:
				Intent parksIntent = new Intent(ParksDetails.this,Parks.class);
				parksIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				parksIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				parksIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(parksIntent);
				break;
			
			case R.id.chooser_tv_about:			
				Intent aboutIntent = new Intent(ParksDetails.this,AboutUs.class);
				aboutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(aboutIntent);
				break;
			
			case R.id.pdetails_ib_share:
				Intent sendIntent = new Intent();
			    sendIntent.setAction(Intent.ACTION_SEND);
			    sendIntent.putExtra(Intent.EXTRA_TEXT, "I like using this app, you can download it now @ URL https://play.google.com/store/apps/details?id=com.renlatro.teva");
			    sendIntent.setType("text/plain");
			    startActivity(Intent.createChooser(sendIntent, "Share"));
				break;
				
			default:
				break;

		}

	}
	
	/**
	 * Reapplies the orientation-dependent icon and header size that onCreate and initialize
	 * choose, for changes handled without recreating the activity.
	 */
	@SuppressLint({ "ShowToast", "NewApi" })
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)			
		{
			tv_internet.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.error_icon, 0, 0);
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}
		else
		{
			tv_internet.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
        
		
	}	
	
	/**
	 * Downloads the image URL into the bmImg field; params are never read and the result is always
	 * null, so onPostExecute reads bmImg instead.
	 */
	private class BackgroundThread extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is requested only while the activity is not finishing and is not already
			// showing.
			if (!isFinishing()) {
				if (!pDialog.isShowing()) {
					showDialog(0);
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {

			URL myFileUrl = null;
			try {
				myFileUrl = new URL(image);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			// If the URL could not be built from image, the download is skipped and bmImg stays as
			// it was.
			if (myFileUrl == null) {
				return null;
			}
			try {

				HttpURLConnection conn = (HttpURLConnection) myFileUrl
						.openConnection();
				conn.setDoInput(true);
				conn.connect();

				InputStream is = conn.getInputStream();
				// decodeStream returns null for undecodable data, in which case the thumbnail
				// below shows nothing.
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
			// Runs on the UI thread after the download attempt, whatever its outcome.
			scrollView.setVisibility(View.VISIBLE);
			iv_thumb.setImageBitmap(bmImg);
			rr_values.setVisibility(View.VISIBLE);
			iv_thumb.setVisibility(View.VISIBLE);
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}

		}

	}
	
	private void callServiceForToll() {

		Intent serviceIntent = new Intent(ParksDetails.this, TollService.class);
		// Request code 9 identifies this PendingIntent, so the same one is rebuilt on each resume
		// and matched by cancel in onStop.
		pi = PendingIntent.getService(getApplicationContext(), 9, serviceIntent, 0);
		Calendar c = Calendar.getInstance();
		mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC first fires at the current time, so the service starts almost at once and then every
		// minute; RTC alarms do not wake a sleeping device.
		mAlarmManager.setRepeating(AlarmManager.RTC, c.getTimeInMillis(),
				ONE_MINUTE, pi);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with callServiceForToll in onResume, so toll checks repeat only while this screen
		// has been resumed and not yet stopped.
		mAlarmManager.cancel(pi);
	}
	
}
