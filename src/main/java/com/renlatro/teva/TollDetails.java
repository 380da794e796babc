/*
 * Shows the tolls on a route that the launching intent supplies, one row per toll name and cost,
 * followed by an estimated total. onCreate must run initialize, then getValues, then addTolls,
 * because addTolls reads the lists and container that those two set up. Each onResume schedules a
 * repeating alarm that starts TollService, and onStop cancels it. While resumed, a background
 * lookup for specials near the current location can start a handler loop that blinks the savings
 * icon until onPause. The search button runs BackgroundThread, which fills parallel item lists
 * from the server reply and hands them to SearchResult.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class TollDetails extends Activity implements OnClickListener{

	private TextView tv_top,tv_next,tv_from,tv_to,tv_f,tv_t,tv_home,tv_toll,tv_savings,tv_util,tv_parks,tv_about,tv_map;
	private Thread thread,animThread;
	private ImageButton ib_search;
	private AlarmManager mAlarmManager;
	private PendingIntent pi;
	/**
	 * 1000 * 60 * 1 = 60000 ms, the repeat interval of the toll alarm.
	 */
	private static final int ONE_MINUTE = 1000*60*1;
	private LinearLayout lLayout;
	/**
	 * toll_name and toll_cost are parallel by index. getValues replaces both with the intent's
	 * lists, so the empty lists set here never reach addTolls.
	 */
	private List<String> toll_name = new ArrayList<String>();
	private List<String> toll_cost = new ArrayList<String>();
	/**
	 * These fourteen item lists are parallel: index i of each describes the same search hit.
	 * BackgroundThread fills them and onPostExecute passes them on.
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
	private ProgressDialog pDialog;
	/**
	 * from and to are shown on screen, the four coordinates build the map URL, total feeds the
	 * estimated total, search_value holds the last typed keyword and result_search holds the
	 * status of the last search.
	 */
	private String from,to,result_search,search_value,f_lat,f_lng,t_lat,t_lng,total;
	/**
	 * Index 0 holds a status string. Indexes 1 and 2 are read only when it equals "success", and
	 * they are passed on as coordinates.
	 */
	private String[] s_location;
	private LocationFinder lf;
	private Handler handler;
	private ConnectionDetector cd;
	/**
	 * Starts at 1, so the first blink tick (1 % 2 == 1) shows the hover icon. It is never reset,
	 * so the blink phase carries over between resumes.
	 */
	private int anim_count = 1;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toll_details);
		initialize();
		getValues();
		addTolls(); 
		
		 
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Nulling thread makes the identity check in a lookup's posted runnable fail, so a lookup
		// that finishes after pause cannot start the blink.
		handler.removeCallbacks(thread);
		thread = null;
		// Drops the pending self-post of animThread, which ends the 500 ms blink chain.
		handler.removeCallbacks(animThread);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		callServiceForToll();
		// Resets the icon to its normal state, because a pause can stop the blink while the hover
		// icon is showing.
		tv_savings.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.savings_alert_menu, 0, 0);
		s_location = lf.getLocation("blink");
		// onResume runs on the main thread, so this handler runs its posts there, where the views
		// may be touched.
		handler = new Handler();
		
		// The specials lookup runs on its own thread so the call does not block the UI.
		thread = new Thread() {
            public void run() {
            	UserFunction user = new UserFunction();
            	// Safe to parse here only because the thread is started just when s_location[0] is
            	// "success".
            	String json = user.getSpecial(Double.parseDouble(s_location[1]),Double.parseDouble(s_location[2]));
            	JSONObject jObject;
				try {
					jObject = new JSONObject(json);
					String result = jObject.getString("result");
					if(result.equals("success"))
					{
						// The blink only starts when the specials lookup reports success, and the
						// start is posted to the handler created in onResume. Only the lookup of
						// the current resume starts it: onPause forgets it.
						final Thread lookup = this;
						handler.post(new Runnable() {
			                @Override
			                public void run() {
			                	if(thread == lookup)
			                		animThread.start();
			                }
			            });
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	
            	
            }
        };
        // If the location status is not "success", no lookup runs and the icon stays static.
        if(s_location[0].equals("success"))
        thread.start();
        
		
		// Toggles the savings icon every 500 ms to make it blink
		animThread = new Thread() {
	            public void run() {
	            	handler.post(new Runnable() {
		                @Override
		                public void run() { 
		                	 // Worked example: anim_count 1 shows the hover icon, 2 the normal
		                	 // one, 3 hover again. At 500 ms per tick, one full blink takes 1 s.
		                	 int isOdd = anim_count%2;
		                	 anim_count++;
		                	if(isOdd ==1)
		                		tv_savings.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.savings_alert_menu_hover, 0, 0);
		                	else
		                		tv_savings.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.savings_alert_menu, 0, 0);	
		                }
		            });
	            	// start() runs this body once on a new thread. After that, the handler calls
	            	// run() again on the main thread every 500 ms, so each toggle after the first
	            	// is posted from there.
	            	handler.postDelayed(this,500);
	            }
	       };
	
	}
	
	@SuppressWarnings("deprecation")
	private void addTolls() {
		
		// lp1 and lp2 are shared by every row: names align to the left edge and costs to the right
		// edge of each row's RelativeLayout.
		LayoutParams lparams_1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		// Needs toll_cost to be at least as long as toll_name, since costs are fetched by the same
		// index.
		for(int i=0;i<toll_name.size();i++)
		{
			RelativeLayout rlname = new RelativeLayout(this);
			rlname.setLayoutParams(lparams_1);
			rlname.setPadding(0, 0, 0, 10);
			
			TextView tv_toll_name = new TextView(this);
			tv_toll_name.setLayoutParams(lp1);
			tv_toll_name.setText(toll_name.get(i));
			tv_toll_name.setTextColor(Color.BLACK);
			tv_toll_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			rlname.addView(tv_toll_name);
			
			
			String cost=toll_cost.get(i);
			
			TextView tv_toll_cost = new TextView(this);
			tv_toll_cost.setLayoutParams(lp2);
			// The cost goes through Double.parseDouble, so "3" shows as "$ 3.0" and "12.5" as "$
			// 12.5". A non-numeric string throws NumberFormatException.
			tv_toll_cost.setText("$ "+Double.parseDouble(cost));
			tv_toll_cost.setTextColor(Color.BLACK);
			tv_toll_cost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			rlname.addView(tv_toll_cost);
			
			lLayout.addView(rlname);
			
		}
		TextView tv_toll_total = new TextView(this);
		tv_toll_total.setLayoutParams(lparams_1);
		// total must be a numeric string. A missing extra gives null, and parseDouble(null) throws
		// NullPointerException.
		tv_toll_total.setText("Estimated Total:   $ "+Double.parseDouble(total));
		tv_toll_total.setTextColor(Color.BLACK);
		tv_toll_total.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		tv_toll_total.setGravity(Gravity.RIGHT);
		lLayout.addView(tv_toll_total);
		
		
	}

	private void initialize() {
		
		tv_top = (TextView) findViewById(R.id.tdetails_tvteva_top);
		tv_next = (TextView) findViewById(R.id.tdetails_tvcat_name);
		tv_from = (TextView) findViewById(R.id.tdetails_tv_from);
		tv_f = (TextView) findViewById(R.id.tdetails_tv_f);
		tv_to = (TextView) findViewById(R.id.tdetails_tv_to);
		tv_t = (TextView) findViewById(R.id.tdetails_tv_t);
		tv_home = (TextView) findViewById(R.id.chooser_tv_home);
		tv_toll = (TextView) findViewById(R.id.chooser_tv_toll);
		tv_savings = (TextView) findViewById(R.id.chooser_tv_savings);
		tv_parks = (TextView) findViewById(R.id.chooser_tv_parks);
		tv_about = (TextView) findViewById(R.id.chooser_tv_about);
		tv_util = (TextView) findViewById(R.id.tdetails_tv_util);
		tv_map = (TextView) findViewById(R.id.tdetails_tv_location);
		lLayout = (LinearLayout) findViewById(R.id.tdetails_ll_names);
		ib_search = (ImageButton) findViewById(R.id.tdetails_ib_search);
		
		tv_home.setOnClickListener(this);
		tv_toll.setOnClickListener(this);
		tv_savings.setOnClickListener(this);
		tv_parks.setOnClickListener(this);
		tv_about.setOnClickListener(this);
		tv_map.setOnClickListener(this);
		ib_search.setOnClickListener(this);
		
		String fontPath_top = "fonts/Lobster 1.4.otf";
		Typeface tf_top = Typeface.createFromAsset(getAssets(), fontPath_top);
		String fontPath_bold = "fonts/UNIVERS 67 CONDENSED BOLD_0.TTF";
		Typeface tf_bold = Typeface.createFromAsset(getAssets(), fontPath_bold);
		
		tv_top.setTypeface(tf_top);
		tv_next.setTypeface(tf_bold);
		tv_from.setTypeface(tf_bold);
		tv_to.setTypeface(tf_bold);
		tv_util.setTypeface(tf_bold);

		// Focusing the toll tab in touch mode marks it as the current screen in the bottom bar.
		tv_toll.setFocusable(true);
		tv_toll.setFocusableInTouchMode(true);
		
		// One ProgressDialog is kept for the activity's lifetime and reused by every search,
		// through onCreateDialog id 0.
		pDialog = new ProgressDialog(this);
		lf = new LocationFinder(this);
		
		// The title is 12sp in portrait and 18sp in any other orientation.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
		cd = new ConnectionDetector(this);
	}
	
	private void getValues(){
		
		from = getIntent().getStringExtra("FROM");
		to = getIntent().getStringExtra("TO");
		f_lat = getIntent().getStringExtra("FLAT");
		f_lng = getIntent().getStringExtra("FLNG");
		t_lat = getIntent().getStringExtra("TLAT");
		t_lng = getIntent().getStringExtra("TLNG");
		total = getIntent().getStringExtra("TOTAL");
		// getStringArrayListExtra returns null when the key is absent, which would make addTolls
		// fail on size().
		toll_name = getIntent().getStringArrayListExtra("PLACES");
		toll_cost = getIntent().getStringArrayListExtra("COST");
		
		tv_f.setText(from);
		tv_t.setText(to);
	}
	
	/**
	 * Only id 0 builds a dialog. The Back key can cancel it, but a touch outside cannot.
	 */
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
	
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.chooser_tv_home:
			Intent mainIntent = new Intent(TollDetails.this,
					Main.class);
			// CLEAR_TASK with NEW_TASK makes the target the root of a fresh task and removes this
			// activity. The same flag set is used for each tab below.
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(mainIntent);
			break;

		case R.id.chooser_tv_savings:
			Intent specialIntent = new Intent(TollDetails.this,
					Special.class);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(specialIntent);
			break;

		case R.id.chooser_tv_parks:
			Intent parksIntent = new Intent(TollDetails.this,
					Parks.class);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(parksIntent);
			break;

		case R.id.chooser_tv_about:
			Intent aboutIntent = new Intent(TollDetails.this,
					AboutUs.class);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(aboutIntent);
			break;
		
		case R.id.tdetails_ib_search:
			// Without connectivity, only a toast is shown and no location is read.
			if (!cd.isConnectingToInternet()) {
				Toast.makeText(getApplicationContext(),
						"No Internet Connection", Toast.LENGTH_SHORT).show();
			} else {
				// If the location status is not "success", the click does nothing further.
				s_location = lf.getLocation("toll_details");
				if(s_location[0].equals("success"))
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(TollDetails.this);
					alert.setTitle("Search");
					alert.setIcon(R.drawable.ic_dialog);

					LayoutParams lp1 = new LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT);
					LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT);
					lp2.setMargins(15, 0, 15, 0);

					LinearLayout layout = new LinearLayout(TollDetails.this);
					layout.setLayoutParams(lp1);

					final EditText input = new EditText(TollDetails.this);
					input.setPadding(10, 5, 10, 5);
					input.setLayoutParams(lp2);

					layout.addView(input);
					alert.setView(layout);

					alert.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// The text is sent as typed, so an empty entry still starts a
									// search.
									search_value = input.getText().toString();
									dialog.cancel();
									new BackgroundThread().execute("search");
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
			
		case R.id.tdetails_tv_location:
			// The URL puts the start coordinates in saddr and the destination in daddr, e.g.
			// saddr=40.1,-74.2&daddr=40.5,-73.9.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
					.parse("http://maps.google.com/maps?saddr="+f_lat+","+f_lng+"&daddr="+t_lat+","+t_lng));
			// setClassName sends the intent straight to that maps package's activity instead of
			// offering a chooser.
			intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
			startActivity(intent);
			break;
		}
	}
	
	@SuppressLint({ "ShowToast", "NewApi" })
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Applies the same title sizes as initialize, so the title follows rotation when this
		// callback is delivered.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
	}
	
	/**
	 * The first execute argument names the action. Only "search" does work, and the same string is
	 * returned so onPostExecute knows which action finished.
	 */
	public class BackgroundThread extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// showDialog(0) creates the dialog through onCreateDialog the first time and reuses it
			// after that.
			if (!pDialog.isShowing())
				showDialog(0);
		}

		@Override
		protected String doInBackground(String... arg0) {
			if (arg0[0].equals("search")) {
				UserFunction userFunction = new UserFunction();
				String json = userFunction.searchItem(search_value, s_location[1], s_location[2]);
				JSONObject RObject;
				try {
					RObject = new JSONObject(json);
					result_search = RObject.getString("result");
					if (result_search.equals("success")) {
						JSONArray jArray = RObject.getJSONArray("search_result");
						// Distances are not stored in the array elements. They come from a
						// separate object keyed "dist0", "dist1" and so on, matching each
						// element's index.
						JSONObject jObject_distance = RObject.getJSONObject("distance");

						// The lists are cleared only after a successful reply, so a failed search
						// leaves the previous hits in place, unsent.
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

							item_distance.add(jObject_distance.getString("dist"+ i));
						}

					}
				} catch (JSONException e) {
					// If parsing fails partway through the loop, the lists may hold only some
					// entries. Setting "fail" keeps them from being sent.
					e.printStackTrace();
					result_search = "fail";
				}
			}

			return arg0[0];
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result.equals("search")) {

				// result_search is "fail" when the response could not be parsed, which counts as
				// no result.
				if ("success".equals(result_search)) {
					// The spinner is dismissed in both branches before leaving or showing the
					// toast.
					pDialog.dismiss();
					Intent resultIntent = new Intent(
							TollDetails.this,
							SearchResult.class);
					resultIntent.putExtra("word", search_value);
					// Each list goes under its own key. SearchResult relies on all of them sharing
					// the same index order.
					resultIntent.putStringArrayListExtra("item_id", item_id);
					resultIntent.putStringArrayListExtra("item_name", item_name);
					resultIntent.putStringArrayListExtra("item_desc", item_desc);
					resultIntent.putStringArrayListExtra("item_address",item_address);
					resultIntent.putStringArrayListExtra("item_street",item_street);
					resultIntent.putStringArrayListExtra("item_city", item_city);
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
        Intent i = new Intent(TollDetails.this, TollService.class);
        // With the same intent and request code 5, later calls return the matching PendingIntent
        // instead of a new one. setRepeating on it then replaces the earlier alarm, so repeated
        // resumes keep a single schedule.
        pi = PendingIntent.getService(getApplicationContext(), 5, i, 0);
        Calendar c = Calendar.getInstance();
         
        mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The first trigger is the current time, so the service starts right away and then every
        // 60000 ms. An RTC alarm does not wake a sleeping device.
        mAlarmManager.setRepeating(AlarmManager.RTC, c.getTimeInMillis(), ONE_MINUTE, pi);
    }
	@Override
	protected void onStop() {
		super.onStop();
		// pi is always set here, because onResume, which assigns it, runs before any onStop.
		mAlarmManager.cancel(pi);
	}
	
}
