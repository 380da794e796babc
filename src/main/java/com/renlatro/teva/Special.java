/*
 * Shows nearby specials and lets the user search for items near them. On each resume it schedules
 * a repeating service alarm and checks connectivity. If no coordinates are held yet, it reads the
 * last known location and runs GetSpecial with "first". That task fetches and parses in the
 * background, fills the activity's parallel lists, and then builds SpecialList rows for the list
 * view. Tapping a row opens Coupon with that row's data. The search button gets a location from
 * LocationFinder, asks for a term in a dialog, and runs GetSpecial with "search", whose results go
 * to SearchResult as string-list extras.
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
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renlatro.teva.adapters.SpecialAdapter;
import com.renlatro.teva.adapters.SpecialList;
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

/**
 * Registers itself as location listener and click handler for the bottom bar text views and the
 * search button; the four location callbacks below are empty, so only values read in getLocation
 * are ever used.
 */
public class Special extends Activity implements LocationListener, View.OnClickListener{
	private TextView tv_top,tv_special,tv_home,tv_toll,tv_savings,tv_parks,tv_about,tv_internet,tv_blank;
	private ImageButton ib_search;
	private LinearLayout ll_internet;
	private ListView listView;
	private ProgressDialog pDialog;
	private UserFunction userFunction;
	/**
	 * Both coordinates start at 0, and onResume treats 0,0 as "no fix yet", so getLocation is
	 * retried on each online resume until a last known location has been stored.
	 */
	private double latitude;
	private double longitude;
	/**
	 * result and result_search are written on the worker thread in doInBackground and read in
	 * onPostExecute; search_value is set by the search dialog's Ok button just before the search
	 * task starts.
	 */
	private String result,result_search,search_value;
	/**
	 * These lists run in parallel: index i of each holds a field of the i-th special, and list row
	 * i is built from the same index, so onItemClick can look them up by position.
	 */
	private ArrayList<String> special_id = new ArrayList<String>();
	private ArrayList<String> item_name = new ArrayList<String>();
	private ArrayList<String> item_lat = new ArrayList<String>();
	private ArrayList<String> item_lng = new ArrayList<String>();
	private ArrayList<String> item_web = new ArrayList<String>();
	private ArrayList<String> special_image = new ArrayList<String>();
	private ArrayList<String> distance = new ArrayList<String>();
	private ConnectionDetector cd;
	/**
	 * Filled by LocationFinder for the search: element 0 is a status ("null" or "success"), and
	 * elements 1 and 2 are passed on to searchItem as the location.
	 */
	private String[] s_location;
	private SpecialAdapter adapter;
	private List<SpecialList> specialList= new ArrayList<SpecialList>();
	/**
	 * The _s lists hold one search hit per index across all fourteen lists and are handed whole to
	 * SearchResult.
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
	private PendingIntent pi;
	private AlarmManager mAlarmManager;
	/**
	 * Repeat interval of the service alarm in milliseconds (60000 ms is one minute).
	 */
	private static final int ONE_MINUTE = 60000;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.special);
		initialize();
		
		// arg2 is the tapped row's position, which matches the index into special_image, item_lat,
		// item_lng and item_web because rows were added in that same order.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				Intent couponIntent = new Intent(Special.this,Coupon.class);
				couponIntent.putExtra("IMAGE", special_image.get(arg2));
				couponIntent.putExtra("LATITUDE", item_lat.get(arg2));
				couponIntent.putExtra("LONGITUDE", item_lng.get(arg2));
				couponIntent.putExtra("WEBSITE", item_web.get(arg2));
				startActivity(couponIntent);				
			}
		});
		
	}
	
	protected void onResume() {
		super.onResume();
		// Scheduled on every resume and cancelled in onStop, so the service runs only while this
		// screen is in front.
		callServiceForToll();
		if(!cd.isConnectingToInternet()){		
			// The offline banner appears only when no rows are loaded, so a list already fetched
			// stays usable; search is disabled until the next online resume.
			if(specialList.size() <= 0){
				ll_internet.setVisibility(View.VISIBLE);
				tv_internet.setText("No Internet Connection");
				ib_search.setEnabled(false);
				if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
					// The error icon is shown above the text only in portrait, the same rule
					// onConfigurationChanged applies on rotation.
					tv_internet.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.error_icon,0,0);
				}else{
					tv_internet.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
				}
			}
		}
		else{
			ll_internet.setVisibility(View.GONE);
			ib_search.setEnabled(true);
			// Once a fix is stored, returning online does not refetch the specials.
			if(latitude == 0 && longitude ==0){
				getLocation();
			}
		}
	}
	//call dialogs
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch ( id ) {
	        case 0: // loading progress dialog
	            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            pDialog.setMessage("Loading...");
		    	pDialog.setCancelable(true);
		    	pDialog.setCanceledOnTouchOutside(false);
	            pDialog.show();
	            dialog = pDialog;
	            break;
	    }
	    return dialog;
	}
	
	
	private void getLocation(){
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    		// With neither provider on, the user is sent to the enable prompt, and no fetch
    		// happens on this resume.
    		if (!isGPSEnabled && !isNetworkEnabled) {
			buildAlertMessageNoGps();
				 }
    		else{
    			if(!pDialog.isShowing()){
    				showDialog(0);
    			}
    			String provider;
    			// The network provider is preferred whenever it is on; GPS is used only if it is
    			// the only one enabled.
    			if(isNetworkEnabled){
    				provider = LocationManager.NETWORK_PROVIDER;
    			}else{
    				provider = LocationManager.GPS_PROVIDER;
    			}
    			// Asks for updates every 300000 ms (five minutes) with no minimum distance; the
    			// listener stays registered until onDestroy.
    			locationManager.requestLocationUpdates(provider,300000, 0,this);
    			Location location = locationManager.getLastKnownLocation(provider);
    			if(location != null){
    				latitude = location.getLatitude();
    				longitude = location.getLongitude();
    				// Only a cached location starts the fetch; GetSpecial dismisses the dialog
    				// when it finishes.
    				new GetSpecial().execute("first");
				}else{
					// Without a cached fix the coordinates stay 0,0, so the next resume tries
					// again.
					if(pDialog.isShowing()){
						pDialog.dismiss();
					}
					Toast.makeText(getApplicationContext(), "Your current location is temporarily unavailable",Toast.LENGTH_SHORT).show();
				}
    		}
	}
	//If GPS is not turned on
		private void buildAlertMessageNoGps() {
		    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
		           .setCancelable(false)
		           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		               public void onClick(final DialogInterface dialog, final int id) {
		                   startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		                   dialog.cancel();
		               }
		           })
		           .setNegativeButton("No", new DialogInterface.OnClickListener() {
		               public void onClick(final DialogInterface dialog, final int id) {
		                    dialog.cancel();
		               }
		           });
		    final AlertDialog alert = builder.create();
		    alert.show();
		}
	
	/**
	 * Must run before onResume, which relies on cd, pDialog, ib_search and the banner views set
	 * here.
	 */
	private void initialize(){
		tv_top = (TextView)findViewById(R.id.special_tvteva_top);
		tv_special = (TextView)findViewById(R.id.special_tvcat_name);
		tv_home = (TextView)findViewById(R.id.chooser_tv_home);
		tv_toll = (TextView)findViewById(R.id.chooser_tv_toll);
		tv_savings = (TextView)findViewById(R.id.chooser_tv_savings);
		tv_parks = (TextView)findViewById(R.id.chooser_tv_parks);
		tv_about = (TextView)findViewById(R.id.chooser_tv_about);
		listView = (ListView)findViewById(R.id.special_listView);
		ib_search = (ImageButton)findViewById(R.id.special_ib_search);
		ll_internet = (LinearLayout)findViewById(R.id.special_ll_internet);
		tv_internet = (TextView)findViewById(R.id.special_tv_internet);
		tv_blank = (TextView)findViewById(R.id.special_tv_blank);
		tv_home.setOnClickListener(this);
		tv_toll.setOnClickListener(this);
		tv_savings.setOnClickListener(this);
		tv_parks.setOnClickListener(this);
		tv_about.setOnClickListener(this);
		ib_search.setOnClickListener(this);
		String fontPath_top = "fonts/Lobster 1.4.otf"; 
		// createFromAsset loads the fonts by exact asset path, so these strings must match the
		// file names in assets.
		Typeface tf_top = Typeface.createFromAsset(getAssets(), fontPath_top);
		String fontPath_bold = "fonts/UNIVERS 67 CONDENSED BOLD_0.TTF"; 
		Typeface tf_bold = Typeface.createFromAsset(getAssets(), fontPath_bold);
		String fontPath_int = "fonts/UNIVERS 57 CONDENSED_0.TTF"; 
		Typeface tf_int = Typeface.createFromAsset(getAssets(), fontPath_int);
		tv_top.setTypeface(tf_top);
		tv_special.setTypeface(tf_bold);
		tv_internet.setTypeface(tf_int);
		tv_blank.setTypeface(tf_int);
		pDialog = new ProgressDialog(this);
		userFunction = new UserFunction();
		cd = new ConnectionDetector(getApplicationContext());
		tv_savings.setFocusable(true);
		tv_savings.setFocusableInTouchMode(true);
		// Header text is 12 sp in portrait and 18 sp in landscape, matching
		// onConfigurationChanged.
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		}
		else{
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {}
	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	/**
	 * InlinedApi is suppressed for FLAG_ACTIVITY_CLEAR_TASK, which needs API 11; tv_savings is
	 * registered but has no case, so a tap on it falls through the switch.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.chooser_tv_home:
			// CLEAR_TASK with NEW_TASK makes the target the only activity in a fresh task, and
			// NO_ANIMATION skips the transition.
			Intent mainIntent = new Intent(Special.this,Main.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(mainIntent);
			break;
		case R.id.chooser_tv_toll:
			Intent tollIntent = new Intent(Special.this,Toll.class);
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(tollIntent);
			break;
		case R.id.chooser_tv_parks:
			Intent parksIntent = new Intent(Special.this,Parks.class);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(parksIntent);
			break;
		case R.id.chooser_tv_about:
			Intent aboutIntent = new Intent(Special.this,AboutUs.class);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(aboutIntent);
			break;
		case R.id.special_ib_search:
			// Search needs both a connection and a location; a status other than "null" or
			// "success" does nothing.
			if(!cd.isConnectingToInternet()){
				Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
			}else{
				s_location = new LocationFinder(this).getLocation("special");
				if(s_location[0].equals("null")){
					Toast.makeText(getApplicationContext(), "Your current location is temporarily unavailable", Toast.LENGTH_SHORT).show();
				}else{
					if(s_location[0].equals("success")){
						AlertDialog.Builder alert = new AlertDialog.Builder(this);
						alert.setTitle("Search");
			       		alert.setIcon(R.drawable.ic_dialog);
			       		ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			       		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
						lp2.setMargins(15,0,15,0);
						// The EditText sits inside a LinearLayout so that lp2's 15-pixel side
						// margins take effect in the dialog.
						LinearLayout layout = new LinearLayout(this);
			       		layout.setLayoutParams(lp1);
			       		final EditText input = new EditText(this);
			       		input.setPadding(10,5,10,5);
			       		input.setLayoutParams(lp2);
			       		layout.addView(input);
			       		alert.setView(layout);
				       			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// search_value is stored before execute because doInBackground reads it from the
				// field.
				search_value =input.getText().toString();
				dialog.cancel();
				new GetSpecial().execute("search");
					
					}
			});
			  alert.setNegativeButton("Cancel",
			  new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog,
					int whichButton) {
				  // Canceled.
				  }
			  });
			  alert.show();	   
					}
				}
			}
			break;
		}
		
	}
	/**
	 * Reapplies the same portrait and landscape choices as initialize and onResume when the
	 * activity is given the new configuration instead of being recreated.
	 */
	@SuppressLint({ "ShowToast", "NewApi" })
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			tv_internet.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.error_icon,0,0);
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		}
		else {
			tv_internet.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		}
	}
	
	/**
	 * The single string parameter, "first" or "search", picks the branch; doInBackground returns
	 * it unchanged so onPostExecute knows which results to show.
	 */
	private class GetSpecial extends AsyncTask<String, String, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Skips showing the dialog when the activity is already finishing.
			if(!isFinishing()){
				if(!pDialog.isShowing()){
					showDialog(0);
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// The response must hold "special" and "item" arrays aligned by index and a "distance"
			// object keyed dist0, dist1 and so on. For example, the third special reads "dist2".
			// The lists are cleared only on success, so a failed or unparsable reply leaves the
			// earlier data in place.
			if(params[0].equals("first")){
				String response = userFunction.getSpecial(latitude, longitude);
				try {
					JSONObject RObject = new JSONObject(response);
					result = RObject.getString("result");
					if(result.equals("success")){
						JSONArray jArray_special = RObject.getJSONArray("special");
						JSONArray jArray_item = RObject.getJSONArray("item");
						JSONObject jObject_distance = RObject.getJSONObject("distance");
						special_id.clear();
						item_name.clear();
						item_lat.clear();
						item_lng.clear();
						special_image.clear();
						distance.clear();
						// The loop is bounded by the special array; the item array is read at the
						// same index.
						for(int i=0;i<jArray_special.length();i++){
							JSONObject jObject_special = jArray_special.getJSONObject(i);
							JSONObject jObject_item = jArray_item.getJSONObject(i);
							special_id.add(jObject_special.getString("spl_id"));
							item_name.add(jObject_item.getString("item_name"));
							item_lat.add(jObject_item.getString("latitude"));
							item_lng.add(jObject_item.getString("longitude"));
							item_web.add(jObject_item.getString("website"));
							special_image.add(jObject_special.getString("offer_image"));
							distance.add(jObject_distance.getString("dist"+i));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse error is reported as "fail", which sends onPostExecute to its
					// no-results branch.
					result = "fail";
				}
			}else if(params[0].equals("search")){
				// Uses the location from the search button (s_location), not the latitude and
				// longitude fields.
				String response = userFunction.searchItem(search_value,s_location[1],s_location[2]);
				try {
					JSONObject RObject = new JSONObject(response);
					result_search = RObject.getString("result");
					if(result_search.equals("success")){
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
						for(int i=0;i<jArray.length();i++){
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
							item_distance_s.add(jObject_distance.getString("dist"+i));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					result_search = "fail";
				}
			}
			// Returned as is so that onPostExecute can choose between the list and the search
			// result.
			return params[0];
		}

		@Override
		protected void onPostExecute(String string) {
			super.onPostExecute(string);
			// On success, row count follows special_id.size(), and a new adapter replaces the old
			// one each time.
			if(string.equals("first")){
				if(result.equals("success")){
					tv_blank.setVisibility(View.GONE);
					specialList.clear();
					for(int i=0;i<special_id.size();i++){
						 specialList.add(new SpecialList(item_name.get(i),distance.get(i)));
					}
					adapter = new SpecialAdapter(Special.this,specialList);
					listView.setAdapter(adapter);
					// A transparent cache color hint keeps the list from drawing a solid
					// background behind rows while scrolling.
					listView.setCacheColorHint(Color.TRANSPARENT);
					if(pDialog.isShowing()){
						pDialog.dismiss();
					}
				}
				else{
					// Any result other than "success" clears nothing, but shows the blank message
					// over the list.
					pDialog.dismiss();
					tv_blank.setVisibility(View.VISIBLE);
					tv_blank.setText("No Special Near to You");
					Toast.makeText(getApplicationContext(), "No Nearby Special", Toast.LENGTH_SHORT).show();
				}
			}else if(string.equals("search")){
				if(result_search.equals("success")){
					pDialog.dismiss();
					// All fourteen lists and the search word go as extras; SearchResult receives
					// them under these keys.
					Intent resultIntent = new Intent(Special.this,SearchResult.class);
					resultIntent.putExtra("word",search_value);
					resultIntent.putStringArrayListExtra("item_id", item_id_s);
					resultIntent.putStringArrayListExtra("item_name", item_name_s);
					resultIntent.putStringArrayListExtra("item_desc", item_desc_s);
					resultIntent.putStringArrayListExtra("item_address", item_address_s);
					resultIntent.putStringArrayListExtra("item_street", item_street_s);
					resultIntent.putStringArrayListExtra("item_city", item_city_s);
					resultIntent.putStringArrayListExtra("item_state", item_state_s);
					resultIntent.putStringArrayListExtra("item_pin", item_pin_s);
					resultIntent.putStringArrayListExtra("item_phone", item_phone_s);
					resultIntent.putStringArrayListExtra("item_web", item_web_s);
					resultIntent.putStringArrayListExtra("item_lat", item_lat_s);
					resultIntent.putStringArrayListExtra("item_long", item_long_s);
					resultIntent.putStringArrayListExtra("item_image", item_image_s);
					resultIntent.putStringArrayListExtra("item_distance", item_distance_s);
					startActivity(resultIntent);
				}
				else{
					pDialog.dismiss();
					Toast.makeText(getApplicationContext(), "No result Found", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}
	private void callServiceForToll() {
		Intent i = new Intent(this, TollService.class);
		// With flags 0, the same request code and service intent return the same PendingIntent on
		// every resume, and setRepeating then replaces the earlier alarm instead of adding another.
		pi = PendingIntent.getService(getApplicationContext(), 6, i, 0);
		// The first run is due now, then the alarm repeats each minute; RTC does not wake a
		// sleeping device.
		Calendar c = Calendar.getInstance();
		mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		mAlarmManager.setRepeating(AlarmManager.RTC, c.getTimeInMillis(),ONE_MINUTE, pi);
		
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Cancels with the same PendingIntent made in callServiceForToll, which stops the
		// repeating service calls.
		mAlarmManager.cancel(pi);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// getLocation asks for updates only until the first fix, so they end with the screen.
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

}
