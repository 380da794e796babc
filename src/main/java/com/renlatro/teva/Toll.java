/*
 * Lets the user choose a start and an end place from a list fetched from the server, asks the
 * server for the toll cost between their coordinates, and shows the total, with buttons for
 * per-toll details and a map route. A keyword search near the current location is also offered,
 * and its results are forwarded to another screen. Every network call runs in BackgroundThread, an
 * AsyncTask keyed by a string ("places", "cost", "search"). Its doInBackground fills fields, and
 * onPostExecute reads them on the main thread. The current choice lives in s_from, s_to and their
 * latitude and longitude strings, which the list listeners, the pick dialogs and the cost request
 * share. While the screen is visible, a repeating alarm triggers TollService, and a server check
 * near the current location can make the savings tab icon blink.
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
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renlatro.teva.services.TollService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import library.ConnectionDetector;
import library.LocationFinder;
import library.UserFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick method serves every clickable view and dispatches on the view id.
 */
@SuppressLint("InlinedApi")
public class Toll extends Activity implements View.OnClickListener{
	
	private ImageButton ib_search,ib_from,ib_to,ib_go,ib_details;
	private TextView tv_home,tv_toll,tv_savings,tv_parks,tv_about,tv_top,tv_internet,tv_next,tv_from,
	tv_to,tv_estim,tv_amount,tv_map;
	/**
	 * An empty s_from or s_to means no place is chosen, and the Go button checks for exactly that.
	 * Coordinates stay strings because they are passed unchanged to the server, the map URL and
	 * the details screen.
	 */
	private String fontPath_top,fontPath_int,fontPath_bold,search_value,result,result_cost,result_search,s_from="",s_to="",
	sf_lat="",sf_lng="",st_lat="",st_lng="",total_cost;
	private AutoCompleteTextView ed_from,ed_to;
	private Typeface tf_top,tf_bold,tf_int;
	/**
	 * places_to, places_lat, places_lng and places_id are filled in the same order, so one index
	 * names the same place in each. places_from holds one more entry. The last four lists stay
	 * null until a "places" fetch succeeds.
	 */
	private List<String> places_from=new ArrayList<String>(),places_to=new ArrayList<String>(),places_lat,places_lng,places_id,toll_name,toll_cost;
	private ScrollView scrollView;
	private LinearLayout ll_internet;
	private Handler handler;
	private Thread thread,animThread;
	private ConnectionDetector cd;
	private LocationFinder lf;
	private ProgressDialog pDialog;
	/**
	 * Index 0 holds a status that the code compares with "success", "null" or "fail". Indexes 1
	 * and 2 hold latitude and longitude as strings and are read only after a "success" status.
	 */
	private String[] s_location;
	private UserFunction user=new UserFunction();
	/**
	 * Parallel lists from the last search: index i of each list describes the same result. They
	 * are cleared and refilled by the search task and sent whole as extras.
	 */
	private ArrayList<String> item_id=new ArrayList<String>(),item_name=new ArrayList<String>(),item_desc=new ArrayList<String>(),
			item_address=new ArrayList<String>(),item_street=new ArrayList<String>(),item_city=new ArrayList<String>(),
			item_state=new ArrayList<String>(),item_pin=new ArrayList<String>(),item_phone=new ArrayList<String>(),
			item_web=new ArrayList<String>(),item_lat=new ArrayList<String>(),item_long=new ArrayList<String>(),
			item_image=new ArrayList<String>(),item_distance=new ArrayList<String>();
	/**
	 * Odd values show the hover icon and even values the normal one. The value goes up on every
	 * 500 ms tick, so 1 gives hover, 2 normal, 3 hover, and so on.
	 */
	private int anim_count=1;
	private PendingIntent pi;
	private AlarmManager mAlarmManager;
	/**
	 * Repeat interval of the toll alarm, in milliseconds.
	 */
	private static final int ONE_MINUTE=60000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toll);
		// Must come first, since cd, lf and every view field used below are set there.
		initialize();
		
		// Offline, the form is hidden and search is disabled. No places are fetched and no list
		// listeners are attached, so the pick dialogs show only the lists' initial contents.
		if(cd.isConnectingToInternet()==false){
			scrollView.setVisibility(View.GONE);
			ll_internet.setVisibility(View.VISIBLE);
			tv_internet.setText("No Internet Connection");
			ib_search.setEnabled(false);
			if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
				tv_internet.setCompoundDrawablesWithIntrinsicBounds(0, (R.drawable.error_icon), 0, 0);
			else
				tv_internet.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}else{
			scrollView.setVisibility(View.VISIBLE);
			ll_internet.setVisibility(View.GONE);
			ib_search.setEnabled(true);
			// Adapters for both text fields are attached when this task finishes, not here.
			new BackgroundThread().execute("places");
			
			ed_from.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Any new pick makes the shown cost stale, so the amount is cleared and
					// details and map stay disabled until a new cost request succeeds.
					ib_details.setEnabled(false);
					tv_map.setEnabled(false);
					tv_amount.setText("");
					s_from="";
					TextView temp=(TextView)view;
					String place=temp.getText().toString();
					 
					// places_from starts with "Current Location", so coordinates are shifted by one
					if(!place.equals(places_from.get(0))){
						// With duplicate names, indexOf returns the first match, so the
						// coordinates of the first place with that name are used.
						s_from=places_from.get(places_from.indexOf(place));
						sf_lat=places_lat.get(places_from.indexOf(place)-1);
						sf_lng=places_lng.get(places_from.indexOf(place)-1);
					}else{
						// Uses the location read by the latest getLocation call, from onResume or
						// the search button.
						if(s_location[0].equals("success")){
							s_from=places_from.get(position);
							sf_lat=s_location[1];
							sf_lng=s_location[2];
						}else if(s_location[0].equals("null")){
							s_from="";
							sf_lat="";
							sf_lng="";
							Toast.makeText(getApplicationContext(), "Your current location is temporarily unavailable", Toast.LENGTH_SHORT).show();
						}else if(s_location[0].equals("fail")){
							s_from="";
							sf_lat="";
							sf_lng="";
							showNoGpsDialog();
						}
					}
				}
			});
			ed_to.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ib_details.setEnabled(false);
					tv_map.setEnabled(false);
					tv_amount.setText("");
					s_to="";
					TextView temp=(TextView)view;
					String place=temp.getText().toString();
					
					// places_to has no leading entry, so its index addresses places_lat and
					// places_lng directly. For example, the third name, at index 2, reads
					// places_lat.get(2).
					s_to=places_to.get(places_to.indexOf(place));
					st_lat=places_lat.get(places_to.indexOf(place));
					st_lng=places_lng.get(places_to.indexOf(place));
				}
			});
		}
		
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		// animThread reposts itself with postDelayed, so removing its callbacks stops the blink
		// loop. Clearing thread keeps a lookup still in flight from starting it.
		handler.removeCallbacks(thread);
		thread=null;
		handler.removeCallbacks(animThread);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume. onStop cancels the alarm again.
		callServiceForToll();
		// Resets the icon, because the blink may have stopped on its hover state.
		tv_savings.setCompoundDrawablesWithIntrinsicBounds(0, (R.drawable.savings_alert_menu), 0, 0);
		s_location=lf.getLocation("blink");
		
		// Created on the main thread, so every posted Runnable touches views on the UI thread.
		handler=new Handler();
		
		thread=new Thread(){
			public void run(){
				String temp_value = null;
				// Runs off the main thread. s_location[1] and [2] hold numbers here, because the
				// thread is started only for a "success" status.
				String response=user.getSpecial(Double.parseDouble(s_location[1]), Double.parseDouble(s_location[2]));
				try {
					JSONObject RObject=new JSONObject(response);
					temp_value=RObject.getString("result");
					
					final Thread lookup=this;
					// Only a "success" reply starts the blink, and a reply that can't be parsed
					// starts nothing.
					if(temp_value.equals("success"))
						handler.post(new Runnable(){
							public void run() {
								// animThread is read here on the main thread. onResume has already
								// assigned it before this posted Runnable can run. Only the lookup
								// of the current resume starts it: onPause forgets it.
								if(thread==lookup)
									animThread.start();	
							}
						});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		// Without a location, neither the lookup nor the blink runs on this resume.
		if(s_location[0].equals("success"))
			thread.start();
			
		// The Thread is used mostly as a Runnable. start() calls run once on a new thread, which
		// posts the first toggle and queues itself on the handler. From then on, the handler calls
		// run on the main thread every 500 ms.
		animThread=new Thread(){
			public void run(){
				handler.post(new Runnable(){
					public void run() {
						if((anim_count%2)==1){
							tv_savings.setCompoundDrawablesWithIntrinsicBounds(0, (R.drawable.savings_alert_menu_hover), 0, 0);
						}else{
							tv_savings.setCompoundDrawablesWithIntrinsicBounds(0, (R.drawable.savings_alert_menu), 0, 0);
						}
						anim_count++;
					}
				});
				handler.postDelayed(this, 500);
			}
		};
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 0 configures and shows the shared pDialog as a non-dismiss-on-touch spinner. Any
		// other id returns null.
		Dialog dialog=null;
		switch(id){
		case 0:
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setMessage("Loading...");
			pDialog.setCancelable(true);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
			dialog=pDialog;
			break;
		}
		return dialog;
		
		
	}


	/**
	 * Finds the views, wires clicks, applies fonts and creates the helpers. Details and map start
	 * disabled until a cost request succeeds.
	 */
	private void initialize(){
		tv_top=(TextView) findViewById(R.id.toll_tvteva_top);
		tv_next=(TextView) findViewById(R.id.toll_tvcat_name);
		tv_from=(TextView) findViewById(R.id.toll_tv_from);
		tv_to=(TextView) findViewById(R.id.toll_tv_to);
		tv_estim=(TextView) findViewById(R.id.toll_tv_estim);
		tv_amount=(TextView) findViewById(R.id.toll_tv_amount);
		tv_home=(TextView) findViewById(R.id.chooser_tv_home);
		tv_toll=(TextView) findViewById(R.id.chooser_tv_toll);
		tv_savings=(TextView) findViewById(R.id.chooser_tv_savings);
		tv_parks=(TextView) findViewById(R.id.chooser_tv_parks);
		tv_about=(TextView) findViewById(R.id.chooser_tv_about);
		tv_map=(TextView) findViewById(R.id.toll_tv_location);
		ib_details=(ImageButton) findViewById(R.id.toll_ib_details);
		ib_search=(ImageButton) findViewById(R.id.toll_ib_search);
		ib_from=(ImageButton) findViewById(R.id.toll_ib_from);
		ib_to=(ImageButton) findViewById(R.id.toll_ib_to);
		ib_go=(ImageButton) findViewById(R.id.toll_ib_goSubmit);
		ed_from=(AutoCompleteTextView) findViewById(R.id.toll_ed_from);
		ed_to=(AutoCompleteTextView) findViewById(R.id.toll_ed_to);
		scrollView=(ScrollView) findViewById(R.id.toll_scrollview);
		ll_internet=(LinearLayout) findViewById(R.id.toll_ll_internet);
		tv_internet=(TextView) findViewById(R.id.toll_tv_internet);
		
		tv_home.setOnClickListener(this);
		tv_toll.setOnClickListener(this);
		tv_savings.setOnClickListener(this);
		tv_parks.setOnClickListener(this);
		tv_about.setOnClickListener(this);
		tv_map.setOnClickListener(this);
		ib_details.setOnClickListener(this);
		ib_search.setOnClickListener(this);
		ib_from.setOnClickListener(this);
		ib_to.setOnClickListener(this);
		ib_go.setOnClickListener(this);
		ib_details.setEnabled(false);
		tv_map.setEnabled(false);
		
		fontPath_top = "fonts/Lobster 1.4.otf";
    	tf_top=Typeface.createFromAsset(getAssets(),fontPath_top);
    	fontPath_bold = "fonts/UNIVERS 67 CONDENSED BOLD_0.TTF";
    	tf_bold=Typeface.createFromAsset(getAssets(), fontPath_bold);
    	fontPath_int = "fonts/UNIVERS 57 CONDENSED_0.TTF";
    	tf_int=Typeface.createFromAsset(getAssets(), fontPath_int);
		tv_top.setTypeface(tf_top);
		tv_next.setTypeface(tf_bold);
		tv_from.setTypeface(tf_bold);
		tv_to.setTypeface(tf_bold);
		tv_estim.setTypeface(tf_bold);
		tv_amount.setTypeface(tf_bold);
		tv_internet.setTypeface(tf_int);
		
		tv_toll.setFocusable(true);
		tv_toll.setFocusableInTouchMode(true);
		
		// One dialog is reused by every background task.
		pDialog=new ProgressDialog(this);
		cd=new ConnectionDetector(getApplicationContext());
		lf=new LocationFinder(Toll.this);
		
		// Title size depends on orientation. onConfigurationChanged applies the same rule later.
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		else
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
	}


	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.chooser_tv_home:
			// CLEAR_TASK with NEW_TASK starts the target as the only screen of a fresh task,
			// without a transition animation. The other tab cases below work the same way.
			Intent mainIntent=new Intent(Toll.this,Main.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(mainIntent);
			break;
		case R.id.chooser_tv_savings:
			Intent specialIntent=new Intent(Toll.this,Special.class);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(specialIntent);
			break;
		case R.id.chooser_tv_parks:
			Intent parksIntent=new Intent(Toll.this,Parks.class);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(parksIntent);
			break;
		case R.id.chooser_tv_about:
			Intent aboutIntent=new Intent(Toll.this,AboutUs.class);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(aboutIntent);
			break;
		case R.id.toll_ib_search:
			if(cd.isConnectingToInternet()==false){
				Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
			}else{
				// A fresh location is read. Unless it reports "success", no search dialog opens.
				s_location=lf.getLocation("toll");
				
				if(s_location[0].equals("success")){
					final AlertDialog.Builder alert=new AlertDialog.Builder(this);
					alert.setTitle("Search");
					alert.setIcon(R.drawable.ic_dialog);
					
					ViewGroup.LayoutParams lp1=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					lp2.setMargins(15, 0, 15, 0);
					LinearLayout layout=new LinearLayout(this);
					layout.setLayoutParams(lp1);
					final EditText input=new EditText(this);
					input.setPadding(10, 5, 10, 5);
					input.setLayoutParams(lp2);
					layout.addView(input);
					
					alert.setView(layout);
					
					alert.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							
						    // Stored in a field because the search task reads it on its background
						    // thread.
						    search_value=input.getText().toString();
						    dialog.cancel();
						    new BackgroundThread().execute("search");	
						}
					});
					
					alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int whichButton) {
						  }
					});
					
					alert.show();
					
				}
			}
			break;
		case R.id.toll_ib_from:
			
			// setItems takes an array, and it is final so the listener can read it.
			final String[] places_from_array=new String[places_from.size()];
			for(int i=0;i<places_from.size();i++){
				places_from_array[i]=places_from.get(i);
			}
			AlertDialog.Builder alert_from=new AlertDialog.Builder(this);
			alert_from.setItems(places_from_array, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String place=places_from_array[(which)];
					
					// Row 0 is "Current Location". For any other row, places_lat is one index
					// lower: row 3 reads places_lat.get(2), the place shown third in places_to.
					if(which!=0){
						s_from=place;
						sf_lat=places_lat.get(which-1);
						sf_lng=places_lng.get(which-1);
					}else{
						if(s_location[0].equals("success")){
							s_from=place;
							sf_lat=s_location[1];
							sf_lng=s_location[2];
						}else if(s_location[0].equals("null")){
							s_from="";
							sf_lat="";
							sf_lng="";
							Toast.makeText(getApplicationContext(), "Your current location is temporarily unavailable", Toast.LENGTH_SHORT).show();
						}else if(s_location[0].equals("fail")){
							s_from="";
							sf_lat="";
							sf_lng="";
							showNoGpsDialog();
						}
					}
					// Runs in every branch, so a failed current location empties the field.
					ed_from.setText(s_from);
				}
			});
			alert_from.create();
			alert_from.show();
			break;
		case R.id.toll_ib_to:
			
			final String[] places_to_array=new String[places_to.size()];
			for(int i=0;i<places_to.size();i++){
				places_to_array[i]=places_to.get(i);
			}
			AlertDialog.Builder alert_to=new AlertDialog.Builder(this);
			alert_to.setItems(places_to_array, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					String place=places_to_array[(which)];
					s_to=place;
					// The to-list has no leading entry, so the row index is used as is.
					st_lat=places_lat.get(which);
					st_lng=places_lng.get(which);
					ed_to.setText(s_to);
				}	
			});
			alert_to.create();
			alert_to.show();
			break;
		case R.id.toll_ib_goSubmit:
			// Checks run in order: a missing start, then a missing end, then identical names.
			if(s_from.equals("")){
				Toast.makeText(getApplicationContext(), "Select place from list", Toast.LENGTH_SHORT).show();
			}else if(s_to.equals("")){
				Toast.makeText(getApplicationContext(), "Select place from list", Toast.LENGTH_SHORT).show();
			}else if(s_from.equals(s_to)){
				Toast.makeText(getApplicationContext(), "You are selected same place", Toast.LENGTH_SHORT).show();
			}else{
				tv_amount.setText("");
				// The old amount is cleared first, so nothing stale stays visible while the
				// request runs.
				new BackgroundThread().execute("cost");
			}
			break;
		case R.id.toll_ib_details:
			// Enabled only after a successful cost request, so toll_name and toll_cost then hold
			// the ArrayLists that request created.
			Intent detailIntent=new Intent(Toll.this,TollDetails.class);
			
			detailIntent.putExtra("FROM", s_from);
			detailIntent.putExtra("TO", s_to);
			detailIntent.putExtra("FLAT", sf_lat);
			detailIntent.putExtra("FLNG", sf_lng);
			detailIntent.putExtra("TLAT", st_lat);
			detailIntent.putExtra("TLNG", st_lng);
			detailIntent.putExtra("TOTAL", total_cost);
			detailIntent.putStringArrayListExtra("PLACES", (ArrayList<String>) toll_name);
			detailIntent.putStringArrayListExtra("COST", (ArrayList<String>) toll_cost);
			startActivity(detailIntent);
			
			break;
		case R.id.toll_tv_location:
			// saddr and daddr take "lat,lng" pairs. setClassName sends the intent to that maps
			// activity instead of letting the system choose.
			Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, 
		    Uri.parse("http://maps.google.com/maps?saddr="+sf_lat+","+sf_lng+"&daddr="+st_lat+","+st_lng));
			mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
			startActivity(mapIntent);
			break;
		}
	}
	
	/**
	 * setCancelable(false) makes the "Cancel" button the only way to close it.
	 */
	private void showNoGpsDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Your GPS seems to be disabled, please enable it")
		       .setCancelable(false)
		       .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		                dialog.cancel();
		           }
		       });
		
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Repeats the orientation-dependent choices of onCreate and initialize: the error icon shows
	 * only in portrait, with the smaller title size there.
	 */
	@SuppressLint({ "ShowToast", "NewApi" })
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
			tv_internet.setCompoundDrawablesWithIntrinsicBounds(0, (R.drawable.error_icon), 0, 0);
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		}
		else{
			tv_internet.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		}
	}


	/**
	 * doInBackground returns its key, so onPostExecute knows which fields to read. Results pass
	 * through Activity fields, not through the return value.
	 */
	private class BackgroundThread extends AsyncTask<String, String, String> {
	    @Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Tasks can overlap, for example places and search, and they share one dialog, so it
			// is shown only if it is not already showing.
			if(isFinishing()==false&& pDialog.isShowing()==false){
				showDialog(0);
			}
		}
	    @Override
		protected String doInBackground(String... params) {
	    	
	    	if(params[0].equals("places")){
	    		String response=user.getAllItems();
	    		try {
					JSONObject RObject=new JSONObject(response);
					result=RObject.getString("result");
					
					if(result.equals("success")){
						JSONArray jArray_item=RObject.getJSONArray("items");
						JSONArray jArray_park=RObject.getJSONArray("parks");
						
						
						// Fresh lists replace the old references. If the result is not "success",
						// the previous lists remain in use.
						places_from=new ArrayList<String>(Arrays.asList("Current Location"));
						places_to=new ArrayList<String>();
						places_id=new ArrayList<String>();
						places_lat=new ArrayList<String>();
						places_lng=new ArrayList<String>();
						
						// Items are appended first, then parks, each to all five lists together,
						// which keeps the indexes in step.
						for(int i=0;i<jArray_item.length();i++){
							JSONObject jObject_items=jArray_item.getJSONObject(i);
							places_from.add(jObject_items.getString("item_name"));
							places_to.add(jObject_items.getString("item_name"));
							places_id.add(jObject_items.getString("id"));
							places_lat.add(jObject_items.getString("latitude"));
							places_lng.add(jObject_items.getString("longitude"));
						}
						
						for(int i=0;i<jArray_park.length();i++){
							JSONObject jObject_park=jArray_park.getJSONObject(i);
							places_from.add(jObject_park.getString("item_name"));
							places_to.add(jObject_park.getString("item_name"));
							places_id.add(jObject_park.getString("id"));
							places_lat.add(jObject_park.getString("latitude"));
							places_lng.add(jObject_park.getString("longitude"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A place that can't be read leaves nothing to pick, not lists out of step.
					places_from=new ArrayList<String>();
					places_to=new ArrayList<String>();
				}
    		}else if(params[0].equals("cost")){
    			String response=user.getCost(sf_lat, sf_lng, st_lat, st_lng);
    			try {
					JSONObject RObject=new JSONObject(response);
					result_cost=RObject.getString("result");
					if(result_cost.equals("success")){
						JSONArray jArray_cost=RObject.getJSONArray("sum");
						JSONArray jArray_place=RObject.getJSONArray("place");
						
						toll_name=new ArrayList<String>();
						toll_cost=new ArrayList<String>();
						
						// The total comes from the first element of the "sum" array. The per-toll
						// names and cash amounts come from "place".
						JSONObject jObject_total=jArray_cost.getJSONObject(0);
						total_cost=jObject_total.getString("sum");
						
						for(int i=0;i<jArray_place.length();i++){
							JSONObject jObject_place=jArray_place.getJSONObject(i);
							toll_name.add(jObject_place.getString("toll_name"));
							toll_cost.add(jObject_place.getString("cash"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure sets "fail" here. onPostExecute shows the amount only for
					// "success".
					result_cost="fail";
				}
    		}else if(params[0].equals("search")){
    			// The search is centred on the location read when the search button was pressed.
    			String response=user.searchItem(search_value, s_location[1], s_location[2]);
    			try {
					JSONObject RObject=new JSONObject(response);
					result_search=RObject.getString("result");
					
					if(result_search.equals("success")){
						JSONArray jArray=RObject.getJSONArray("search_result");
						JSONObject jObject_distance=RObject.getJSONObject("distance");
						
						// Cleared before refilling, so a search never mixes with the results of an
						// earlier one.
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
						
						for(int i=0;i<jArray.length();i++){
							JSONObject jObject=jArray.getJSONObject(i);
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
							// Distances sit in one object keyed by position, so the third result
							// reads "dist2".
							item_distance.add(jObject_distance.getString("dist"+i));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					result_search="fail";
				}
    		}
			return params[0];
		}
	    @Override
		protected void onPostExecute(String string) {
			super.onPostExecute(string);
			if(string.equals("places")){
				// After a parse failure these lists are empty, so the dropdowns offer nothing.
				ArrayAdapter<String> adapter_from=new ArrayAdapter<String>(Toll.this,R.layout.simple_dropdown_item_1line,places_from);
				ArrayAdapter<String> adapter_to=new ArrayAdapter<String>(Toll.this,R.layout.simple_dropdown_item_1line,places_to);
				ed_from.setAdapter(adapter_from);
				ed_to.setAdapter(adapter_to);
			}else if(string.equals("cost")){
				// Any result other than "success", including the "fail" set on a parse error,
				// shows the no-toll message and keeps details and map disabled.
				if(result_cost.equals("success")){
					tv_amount.setText("USD "+ total_cost);
					ib_details.setEnabled(true);
					tv_map.setEnabled(true);
				}else{
					Toast.makeText(getApplicationContext(), "No toll between these locations", Toast.LENGTH_SHORT).show();
				}
				
			}else if(string.equals("search")){
				// A parse failure sets result_search to "fail", which goes to the "not found"
				// branch.
				if("success".equals(result_search)){
					pDialog.dismiss();
					Intent resultIntent=new Intent(Toll.this,SearchResult.class);
					resultIntent.putExtra("word", search_value);
					resultIntent.putStringArrayListExtra("item_id", item_id);
					resultIntent.putStringArrayListExtra("item_name", item_name);
					resultIntent.putStringArrayListExtra("item_desc", item_desc);
					resultIntent.putStringArrayListExtra("item_address", item_address);
					resultIntent.putStringArrayListExtra("item_street", item_street);
					resultIntent.putStringArrayListExtra("item_city", item_city);
					resultIntent.putStringArrayListExtra("item_state", item_state);
					resultIntent.putStringArrayListExtra("item_pin", item_pin);
					resultIntent.putStringArrayListExtra("item_phone", item_phone);
					resultIntent.putStringArrayListExtra("item_web", item_web);
					resultIntent.putStringArrayListExtra("item_lat", item_lat);
					resultIntent.putStringArrayListExtra("item_long", item_long);
					resultIntent.putStringArrayListExtra("item_image", item_image);
					resultIntent.putStringArrayListExtra("item_distance", item_distance);
					startActivity(resultIntent);
				}else {
					pDialog.dismiss();
					Toast.makeText(getApplicationContext(), "No resutl Found", Toast.LENGTH_SHORT).show();
				}
			}
			// The places and cost branches don't dismiss the spinner themselves, so this closes it
			// for them.
			if(pDialog.isShowing()){
				pDialog.dismiss();
			}
			
		}
	   
	}
	
	private void callServiceForToll(){
		Intent serviceIntent=new Intent(Toll.this,TollService.class);
		// The same request code and intent are used on every call. AlarmManager cancels an earlier
		// alarm for a matching PendingIntent when a new one is set, so repeated resumes keep one
		// schedule.
		pi=PendingIntent.getService(getApplicationContext(), 4, serviceIntent,0);
		Calendar c=Calendar.getInstance();
		mAlarmManager=(AlarmManager)getSystemService(ALARM_SERVICE);
		
		// RTC starts now and repeats every minute by wall-clock time, without waking a sleeping
		// device.
		mAlarmManager.setRepeating(AlarmManager.RTC,c.getTimeInMillis(),ONE_MINUTE,pi);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stops the repeating service trigger once the screen is no longer visible. onResume
		// schedules it again.
		mAlarmManager.cancel(pi);
	}
	
}
