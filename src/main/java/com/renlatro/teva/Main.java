/*
 * Shows the main screen's list of categories and lets the user search listings. Categories come
 * either from ID/NAME/COUNT arrays and Splash bitmaps passed in the launching intent, or from a
 * GetCategory task that fetches them when online. The same task, started in "search" mode from the
 * search dialog, collects each hit's fields into parallel lists and hands them to SearchResult.
 * While the screen is resumed, a repeating alarm starts TollService every minute. A background
 * lookup of specials near the current location can start a handler loop that blinks the savings
 * menu icon. onPause stops that loop and onStop cancels the alarm.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renlatro.teva.adapters.MainAdapter;
import com.renlatro.teva.adapters.MainList;
import com.renlatro.teva.services.TollService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import library.AlertDialogManager;
import library.ConnectionDetector;
import library.JSONParser;
import library.LocationFinder;
import library.UserFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class Main extends Activity implements OnClickListener{

	private ImageButton ib_search;
	private ListView listView;
	private TextView tv_home,tv_toll,tv_savings,tv_parks,tv_about,tv_top_teva,tv_internet,tv_blank;
	private ProgressDialog pDialog;
	private LinearLayout ll_internet;
	private AlertDialogManager alert;
	private ConnectionDetector cd;
	private List<MainList> mainList;
	private MainAdapter adapter1, adapter2; 
	private JSONParser jParser;
	private UserFunction userFunction;
	private String search_value;
	private String[] s_location;
	private LocationFinder lf;
	private Handler handler;
	private Thread thread, animThread;
	/**
	 * 1000 * 60 = 60,000 ms, the alarm's repeat interval in callServiceForToll.
	 */
	private static final int ONE_MINUTE = 1000 * 60;
	private PendingIntent pi;
	private AlarmManager mAlarmManager;
	private ArrayList<Bitmap> bmp=new ArrayList<Bitmap>();
	/**
	 * Parallel lists for one search: index i in every list describes the same hit, so all fourteen
	 * are cleared and filled together in doInBackground.
	 */
	private ArrayList<String> item_id=new ArrayList<String>(), item_name=new ArrayList<String>(), item_desc=new ArrayList<String>(),
			item_address=new ArrayList<String>(), item_street=new ArrayList<String>(),
			item_city=new ArrayList<String>(), item_state=new ArrayList<String>(), item_pin=new ArrayList<String>(),
			item_phone=new ArrayList<String>(), item_web=new ArrayList<String>(), item_lat=new ArrayList<String>(),
			item_long=new ArrayList<String>(), item_image=new ArrayList<String>(), item_distance=new ArrayList<String>();
	private String result, result_search;
	/**
	 * Static arrays kept index-aligned with the list rows; the item click listener reads them by
	 * row position, so they must match whichever adapter is showing.
	 */
	private static String[] cat_id, cat_name, sub_cat_count;
	private static String icon_path= "http://www.park-guide.example/uploaddir/items/mobile/category/large/";
	private static ArrayList<String> cat_icon= new ArrayList<String>();
	/**
	 * Filled on the background thread in the "first" branch, with bmIcons[i] matching cat_id[i];
	 * read in onPostExecute.
	 */
	private Bitmap[] bmIcons;	
	/**
	 * Starting at 1 makes the first blink step show the hover drawable, since 1 % 2 == 1.
	 */
	private int anim_count=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initialize();
		if(getIntent().getExtras()!=null){
			cat_id = getIntent().getStringArrayExtra("ID");
			cat_name = getIntent().getStringArrayExtra("NAME");
			sub_cat_count = getIntent().getStringArrayExtra("COUNT");
			Splash splash = new Splash();
			bmp = splash.getBitmap();
			mainList.clear();
			// The list from Splash's getBitmap is indexed in step with cat_id, so it must hold at
			// least cat_id.length bitmaps or get(i) throws.
			for(int i=0;i<cat_id.length;i++){
				mainList.add(new MainList(bmp.get(i),cat_name[i],sub_cat_count[i]));
			}
			adapter1 = new MainAdapter(Main.this, mainList);
			listView.setAdapter(adapter1);
			listView.setCacheColorHint(Color.TRANSPARENT);
		}else{
			// Offline with no extras: the error panel replaces the list and search is disabled.
			// The return also skips attaching the item click listener. No other code in this class
			// fetches categories again, so the list stays empty until the activity is created
			// anew.
			if(!cd.isConnectingToInternet()){
				alert.showAlertDialog(Main.this,"Internet Connection Error",
						"Please connect to working Internet connection", false);
				ll_internet.setVisibility(View.VISIBLE);
				tv_internet.setText("No Internet Connection");
				ib_search.setEnabled(false);
				// In portrait the error icon sits above the text; landscape drops it.
				if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
					tv_internet.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.error_icon, 0, 0);
				}else{
					tv_internet.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				return;
			}else{			
				ll_internet.setVisibility(View.GONE);
				ib_search.setEnabled(true);
				// "first" selects the category-fetch branch of GetCategory.
				new GetCategory().execute(new String[]{"first"});
			}	
		}

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Counts arrive as strings, so a category whose count is "0" only shows a toast
				// instead of opening SubCategory.
				if(!sub_cat_count[position].equals("0")){
					Intent intent_sub = new Intent(Main.this, SubCategory.class);
					intent_sub.putExtra("ID", cat_id[position]);
					intent_sub.putExtra("NAME", cat_name[position]);
					startActivity(intent_sub);
				}else{
					Toast.makeText(getApplicationContext(), "No Listings", 
							Toast.LENGTH_SHORT).show();
				}
			}
		});  
	}

	@Override
	protected void onResume() {
		super.onResume();
		callServiceForToll();
		// Resets the savings icon to its plain drawable so a blink stopped mid-cycle in onPause
		// does not leave the hover image showing.
		tv_savings.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.savings_alert_menu, 0, 0);
		// Overwrites the shared s_location that the search branch also reads; index 0 holds the
		// status, and 1 and 2 are used as the two numeric location values.
		s_location = lf.getLocation("blink");
		handler= new Handler();
		// Starts blinking the savings menu when specials exist near the current location
		thread =new Thread(){
			@Override
			public void run() {
				// Runs off the UI thread because getSpecial waits on a network reply; a
				// non-numeric location entry would throw from parseDouble here.
				String response= userFunction.getSpecial(Double.parseDouble(s_location[1]),Double.parseDouble(s_location[2]));
				try {
					JSONObject RObject= new JSONObject(response);
					String result=RObject.getString("result");
					if(result.equals("success")){
						final Thread lookup = this;
						handler.post(new Runnable() {
							@Override
							public void run() {
								// This runs on the UI thread only after the network reply, so by
								// then onResume has already assigned animThread below; moving the
								// assignment after any early exit would leave it null here. Only
								// the lookup of the current resume starts it: onPause forgets it.
								if(thread==lookup)
									animThread.start();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		// Without a successful location lookup the specials check never runs, so the icon never
		// blinks.
		if(s_location[0].equals("success")){
			thread.start(); 
		}
		// Only the first run happens on a new thread. After that, postDelayed(this, 500) makes the
		// handler call run() on the UI thread every 500 ms. Each call flips the icon: counts 1, 2,
		// 3 give c = 1, 0, 1, so hover, plain, hover, one full blink per second.
		animThread= new Thread(){
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						int c= anim_count%2;
						anim_count++;
						if (c == 1) {
							tv_savings.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.savings_alert_menu_hover, 0, 0);
						}
						else {
							tv_savings.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.savings_alert_menu, 0, 0);
						}
					}
				});
				handler.postDelayed(this, 500);
			}
		};
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing thread makes the identity check in the posted runnable fail, so a specials
		// reply arriving after pause cannot start the blink loop.
		handler.removeCallbacks(thread);
		thread = null;
		// Removing the pending animThread callback ends the 500 ms repost chain.
		handler.removeCallbacks(animThread);
	}

	/** Showing Dialog */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 0 is the loading spinner requested by showDialog(0) in GetCategory.onPreExecute. The
		// back key can cancel it, but a touch outside cannot.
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
	 * Must run after setContentView, since it looks up views in that layout. It also creates the
	 * helpers (cd, alert, mainList, lf) that onCreate uses right after.
	 */
	private void initialize() {
		tv_top_teva =(TextView)findViewById(R.id.main_tvteva_top);
		tv_home =(TextView)findViewById(R.id.chooser_tv_home);
		tv_toll =(TextView)findViewById(R.id.chooser_tv_toll);
		tv_savings =(TextView)findViewById(R.id.chooser_tv_savings);
		tv_parks =(TextView)findViewById(R.id.chooser_tv_parks);
		tv_about =(TextView)findViewById(R.id.chooser_tv_about);
		ib_search = (ImageButton)findViewById(R.id.main_ib_search);
		listView =(ListView)findViewById(R.id.main_listView);
		tv_internet=(TextView) findViewById(R.id.main_tv_internet);
		ll_internet=(LinearLayout) findViewById(R.id.main_ll_internet);
		tv_blank= (TextView) findViewById(R.id.main_tv_blank);
		tv_home.setOnClickListener(this);
		tv_toll.setOnClickListener(this);
		tv_savings.setOnClickListener(this);
		tv_parks.setOnClickListener(this);
		tv_about.setOnClickListener(this);
		ib_search.setOnClickListener(this);

		String fontPath = "fonts/Lobster 1.4.otf";
		Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);
		String fontPath_int = "fonts/UNIVERS 57 CONDENSED_0.TTF";
		Typeface tf_int = Typeface.createFromAsset(getAssets(), fontPath_int);
		tv_internet.setTypeface(tf_int);
		tv_blank.setTypeface(tf_int);
		tv_top_teva.setTypeface(tf);

		pDialog = new ProgressDialog(this);
		alert= new AlertDialogManager();
		cd = new ConnectionDetector(getApplicationContext());
		userFunction = new UserFunction();
		jParser = new JSONParser();
		mainList = new ArrayList<MainList>();
		lf = new LocationFinder(this);
		tv_home.setFocusable(true);
		tv_home.setFocusableInTouchMode(true);

		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
			// The title is 12sp in portrait and 18sp in landscape.
			tv_top_teva.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}else{  
			tv_top_teva.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}

	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) { 
		// Clicks on tv_home fall through every case and do nothing.
		switch(v.getId()){
		// Each menu target starts with CLEAR_TASK plus NEW_TASK, so it replaces the whole task,
		// Main included, and back does not return here.
		case R.id.chooser_tv_toll:
			Intent tollIntent = new Intent(Main.this, Toll.class); 
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(tollIntent);
			break;
		case R.id.chooser_tv_savings:
			Intent specialIntent = new Intent(Main.this, Special.class); 
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(specialIntent);
			break;
		case R.id.chooser_tv_parks:
			Intent parksIntent = new Intent(Main.this, Parks.class); 
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(parksIntent);
			break;
		case R.id.chooser_tv_about:
			Intent aboutIntent = new Intent(Main.this, AboutUs.class);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(aboutIntent);
			break;
		case R.id.main_ib_search:
			// Search needs both a connection and a successful location lookup; if the lookup fails
			// no dialog appears and nothing is reported.
			if(!cd.isConnectingToInternet()){
				Toast.makeText(getApplicationContext(), "No Internet Connection", 
						Toast.LENGTH_SHORT).show();
			}else{
				s_location= lf.getLocation("main");
				if(s_location[0].equals("success")){
					AlertDialog.Builder alert = new AlertDialog.Builder(this);   
					alert.setTitle("Search");     
					alert.setIcon(R.drawable.ic_dialog); 
					ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
					// setMargins and setPadding take raw pixels, not dp.
					lp2.setMargins(15, 0, 15, 0);
					LinearLayout layout = new LinearLayout(this);
					layout.setLayoutParams(lp1);
					final EditText input = new EditText(this);
					input.setPadding(10, 5, 10, 5);
					input.setLayoutParams(lp2);
					layout.addView(input);
					alert.setView(layout);

					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Stored in a field before the task starts because doInBackground and
							// the result intent read search_value from there.
							search_value = input.getText().toString();  
							dialog.cancel();
							new GetCategory().execute(new String[]{"search"});
						}
					});

					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});

					alert.show();
				}
			}
			break;
		}
	}

	/**
	 * One task type serves both modes: the first parameter picks the branch and is returned
	 * unchanged, so onPostExecute handles the same branch. Results pass through activity fields
	 * written in the background and read afterwards on the UI thread.
	 */
	private class GetCategory extends AsyncTask<String, String, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Skips showing the spinner again when a task is already displaying it.
			if(!pDialog.isShowing()){
				showDialog(0);
			}
		}
		@Override
		protected String doInBackground(String... params) {			
			if(params[0].equals("first")){
				String response= userFunction.getCategory();
				try {
					JSONObject RObject= new JSONObject(response);
					// Any status other than "success" leaves the category arrays and bmIcons as
					// they were.
					result= RObject.getString("result");
					if(result.equals("success")){
						JSONArray jArray_cat= RObject.getJSONArray("category");
						JSONObject jObject_count = RObject.getJSONObject("count");
						cat_id= new String[jArray_cat.length()];
						cat_name= new String[jArray_cat.length()];
						sub_cat_count= new String[jArray_cat.length()];
						cat_icon.clear();
						for(int i=0;i<jArray_cat.length();i++){
							JSONObject jObject_cat= jArray_cat.getJSONObject(i);
							cat_id[i]= jObject_cat.getString("id");
							cat_name[i]= jObject_cat.getString("catname");
							cat_icon.add(icon_path+jObject_cat.getString("thumb_img"));
							// Counts live in a separate object keyed by row position, so the third
							// category (i = 2) reads "count2".
							sub_cat_count[i]= jObject_count.getString("count"+i);
						}
						// Downloads the icons in the same order as cat_icon, still on the
						// background thread.
						bmIcons=jParser.imageFromURL(cat_icon);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					result = "fail";
				}
			}else if(params[0].equals("search")){
				// Uses the location captured when the search button was clicked, passed as
				// strings.
				String response = userFunction.searchItem(search_value,s_location[1],s_location[2]);
				try {
					JSONObject RObject= new JSONObject(response);
					result_search = RObject.getString("result");
					if(result_search.equals("success")){
						JSONArray jArray= RObject.getJSONArray("search_result");
						JSONObject jObject_distance= RObject.getJSONObject("distance");
						// Clearing first keeps hits from an earlier search from being appended to
						// this one.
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
							// Distances are keyed by position like the counts, so hit 0 reads
							// "dist0".
							item_distance.add(jObject_distance.getString("dist"+i));
						}
					}
				} catch (JSONException e) { 
					e.printStackTrace();
					result_search = "fail";
				}
			}
			return params[0];
		}
		@Override
		protected void onPostExecute(String string) {
			super.onPostExecute(string);

			if(string.equals("first")){
				// A reply that could not be read, even in part, leaves result "fail".
				if("success".equals(result)){
					tv_blank.setVisibility(View.GONE);
					mainList.clear();
					for(int i=0;i<cat_id.length;i++){
						mainList.add(new MainList(bmIcons[i],cat_name[i],sub_cat_count[i]));
					}
					adapter2 = new MainAdapter(Main.this, mainList);
					listView.setAdapter(adapter2);
					listView.setCacheColorHint(Color.TRANSPARENT);
					pDialog.dismiss();
				}else{
					pDialog.dismiss();
					tv_blank.setVisibility(View.VISIBLE);
					tv_blank.setText("No Categories Listed");
					Toast.makeText(getApplicationContext(), "No Categories Yet...", 
						Toast.LENGTH_SHORT).show();
				}
			}else if(string.equals("search")){
				// Each list goes out as its own extra; SearchResult must read them by the same
				// index to rebuild a hit.
				if("success".equals(result_search)){
					pDialog.dismiss();
					Intent resultIntent= new Intent(Main.this, SearchResult.class);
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
				}else{
					pDialog.dismiss();
					Toast.makeText(getApplicationContext(), "No resutl Found", 
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	@Override
	@SuppressLint({ "ShowToast", "NewApi" })
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Repeats the orientation-dependent settings from onCreate and initialize: error icon only
		// in portrait, title 12 sp in portrait and 18 sp otherwise.
		if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
			tv_internet.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.error_icon, 0, 0);
			tv_top_teva.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}else{  
			tv_internet.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			tv_top_teva.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
	}
	// Schedules TollService to run every minute
	private void callServiceForToll(){
		Intent serviceIntent = new Intent(this,TollService.class);
		// Request code 0 and no flags give the same PendingIntent on every resume. That lets
		// onStop's cancel(pi) match it, and each new setRepeating replaces the earlier alarm
		// instead of adding another.
		pi = PendingIntent.getService(getApplicationContext(), 0, serviceIntent, 0);
		Calendar c = Calendar.getInstance();
		mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC fires at wall-clock time without waking the device. The first trigger is the current
		// time, then one fires every 60,000 ms.
		mAlarmManager.setRepeating(AlarmManager.RTC, 
				c.getTimeInMillis(), ONE_MINUTE, pi);
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Stops TollService from being started every minute once the activity is no longer
		// visible; onResume schedules it again.
		mAlarmManager.cancel(pi);
	}
}
