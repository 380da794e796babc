/*
 * Shows the subcategories of one category passed in by intent, searches items near the current
 * location, and links to other sections through a bottom menu. When online, onCreate runs
 * getSubCategory with "first" to fill subcat_id, subcat_name and the list, and a row tap opens
 * SubSubCategory for that row. The search button gets a location, asks for a word in a dialog and
 * runs getSubCategory with "search", which fills the item lists and hands them to SearchResult.
 * Each resume schedules TollService every minute until onStop cancels it, and it looks up specials
 * to start blinking the savings icon.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import com.renlatro.teva.adapters.SubCategoryAdapter;
import com.renlatro.teva.adapters.SubCategoryList;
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

public class SubCategory extends Activity implements View.OnClickListener {
	private TextView tv_top;
	private TextView tv_catname;
	private TextView tv_home;
	private TextView tv_toll;
	private TextView tv_savings;
	private TextView tv_parks;
	private TextView tv_about;
	ImageButton ib_search;
	private ListView listView;
	private String cat_id;
	private String cat_name;
	/**
	 * Filled by LocationFinder.getLocation: index 0 is the status compared with "success", and
	 * indexes 1 and 2 are the coordinates sent to getSpecial and searchItem.
	 */
	private String[] s_location;
	/**
	 * Outcome of the "first" task, read by onPostExecute; result_search plays the same role for
	 * "search".
	 */
	private String result;
	private String result_search;
	/**
	 * Parallel lists where position i is list row i; the item click listener reads both by the
	 * tapped position.
	 */
	private ArrayList<String> subcat_id = new ArrayList<String>();
	private ArrayList<String> subcat_name = new ArrayList<String>();
	private ProgressDialog pDialog;
	private UserFunction userFunction;
	private ConnectionDetector cd;
	private LinearLayout ll_internet;
	private TextView tv_internet;
	private TextView tv_blank;
	private List<SubCategoryList> subCategorylist;
	private SubCategoryAdapter adapter;
	private LocationFinder lf;
	private String search_value;
	private Handler handler;
	/**
	 * Specials lookup of the current resume; onPause sets it to null so that a lookup finishing
	 * later no longer starts the blink.
	 */
	private Thread thread;
	/**
	 * Parallel search result lists: index i across all of them describes one item, and each list
	 * is sent whole as an extra to SearchResult.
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
	private Thread animThread;
	/**
	 * Toggle counter for the blink: odd values show the hover icon and even values show the normal
	 * one.
	 */
	private int anim_count = 1;
	private AlarmManager mAlarmManager;
	private PendingIntent pi;
	/**
	 * 60,000 ms, the repeat interval of the toll alarm.
	 */
	private static final int ONE_MINUTE = 1000 * 60 * 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_category);
		initialize();
		// Both extras come from the starting intent; cat_id is the key for the subcategory
		// request.
		cat_id = getIntent().getStringExtra("ID");
		cat_name = getIntent().getStringExtra("NAME");
		tv_catname.setText(cat_name);
		// Offline, no request runs, search is disabled and the row click listener is never set.
		if (!cd.isConnectingToInternet()) {
			ll_internet.setVisibility(View.VISIBLE);
			tv_internet.setText("No Internet Connection");
			ib_search.setEnabled(false);
			// The error icon shows only in portrait; onConfigurationChanged keeps this in step
			// after rotation.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				tv_internet.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.error_icon, 0, 0);
			} else {
				tv_internet.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		} else {
			ll_internet.setVisibility(View.GONE);
			ib_search.setEnabled(true);
			new getSubCategory().execute("first");
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					Intent intent_sub_sub = new Intent(SubCategory.this,
							SubSubCategory.class);
					intent_sub_sub.putExtra("CATNAME", cat_name);
					intent_sub_sub.putExtra("CATID", cat_id);
					// arg2 is the tapped row position, and it matches the subcat index because the
					// adapter rows are built in that same order.
					intent_sub_sub.putExtra("ID", subcat_id.get(arg2));
					intent_sub_sub.putExtra("NAME", subcat_name.get(arg2));
					startActivity(intent_sub_sub);
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Schedules the alarm on every resume; onStop cancels it again through the same pi.
		callServiceForToll();
		// Resets the savings icon to its normal state before any blink starts.
		tv_savings.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.savings_alert_menu, 0, 0);
		
		s_location = lf.getLocation("blink");
		// Created on the main thread, so runnables posted to it touch views on the UI thread.
		handler = new Handler();
		thread = new Thread() {
			public void run() {

				// A blocking network call made off the main thread; coordinates 1 and 2 are parsed
				// as doubles first.
				String response = userFunction.getSpecial(
						Double.parseDouble(s_location[1]),
						Double.parseDouble(s_location[2]));

				try {
					JSONObject RObject = new JSONObject(response);
					String result = RObject.getString("result");
					if (result.equals("success")) {
						// Keeps a reference to this lookup so the posted runnable can tell whether
						// it still belongs to the current resume.
						final Thread lookup = this;
						handler.post(new Runnable() {
							public void run() {
								// This reads the animThread field when the post runs, after the
								// network call, so it starts the thread that onResume assigns
								// below. Only the lookup of the current resume starts it: onPause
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
		// The lookup starts only when the location was found; otherwise the thread is built but
		// never run.
		if (s_location[0].equals("success")) {
			thread.start();
		}
		animThread = new Thread() {
			public void run() {
				handler.post(new Runnable() {

					public void run() {
						// anim_count starts at 1, so the first toggle shows hover (1 % 2 == 1),
						// the second shows normal (2 % 2 == 0), and so on.
						if (anim_count++ % 2 == 1) {
							tv_savings.setCompoundDrawablesWithIntrinsicBounds(
									0, R.drawable.savings_alert_menu_hover, 0, 0);
						} else {
							tv_savings.setCompoundDrawablesWithIntrinsicBounds(
									0, R.drawable.savings_alert_menu, 0, 0);
						}

					}
				});
				// Reposts itself as a Runnable on the handler every 500 ms; the thread body runs
				// once, and the repeating happens on the main thread.
				handler.postDelayed(this, 500);
			}
		};
	}

	protected void onPause() {
		super.onPause();
		// Drops any pending post of the lookup, and clearing the field makes the comparison in the
		// posted runnable fail.
		handler.removeCallbacks(thread);
		thread = null;
		// Removing the pending repost ends the blink loop.
		handler.removeCallbacks(animThread);

	}
	/**
	 * Id 0 is the loading spinner requested by getSubCategory.onPreExecute; any other id yields no
	 * dialog.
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

	private void initialize() {
		tv_top = (TextView) findViewById(R.id.sub_tvteva_top);
		tv_catname = (TextView) findViewById(R.id.sub_tvcat_name);
		tv_home = (TextView) findViewById(R.id.chooser_tv_home);
		tv_toll = (TextView) findViewById(R.id.chooser_tv_toll);
		tv_savings = (TextView) findViewById(R.id.chooser_tv_savings);
		tv_parks = (TextView) findViewById(R.id.chooser_tv_parks);
		tv_about = (TextView) findViewById(R.id.chooser_tv_about);
		listView = (ListView) findViewById(R.id.sub_listView);
		ib_search = (ImageButton) findViewById(R.id.sub_ib_search);
		ll_internet = (LinearLayout) findViewById(R.id.sub_ll_internet);
		tv_internet = (TextView) findViewById(R.id.sub_tv_internet);
		tv_blank = (TextView) findViewById(R.id.sub_tv_blank);
		cd = new ConnectionDetector(getApplicationContext());
		tv_home.setOnClickListener(this);
		tv_toll.setOnClickListener(this);
		tv_savings.setOnClickListener(this);
		tv_parks.setOnClickListener(this);
		tv_about.setOnClickListener(this);
		ib_search.setOnClickListener(this);
		String fontPath_bold = "fonts/UNIVERS 67 CONDENSED BOLD_0.TTF";
		Typeface tf_bold = Typeface.createFromAsset(getAssets(), fontPath_bold);
		String fontPath_top = "fonts/Lobster 1.4.otf";
		Typeface tf_top = Typeface.createFromAsset(getAssets(), fontPath_top);
		String fontPath_int = "fonts/UNIVERS 57 CONDENSED_0.TTF";
		Typeface tf_int = Typeface.createFromAsset(getAssets(), fontPath_int);
		// Apply font to TextView
		tv_top.setTypeface(tf_top);
		tv_catname.setTypeface(tf_bold);
		tv_internet.setTypeface(tf_int);
		tv_blank.setTypeface(tf_int);
		pDialog = new ProgressDialog(this);
		userFunction = new UserFunction();
		subCategorylist = new ArrayList<SubCategoryList>();
		lf = new LocationFinder(SubCategory.this);
		tv_home.setFocusable(true);
		tv_home.setFocusableInTouchMode(true);
		// The header text is smaller in portrait (12 sp) than in landscape (18 sp).
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
	}

	@SuppressLint("InlinedApi")
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chooser_tv_home:
			Intent mainIntent = new Intent(SubCategory.this, Main.class);
			// Each menu item clears the current task and starts its screen as the new task root,
			// without an animation.
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(mainIntent);
			break;
		case R.id.chooser_tv_toll:
			Intent tollIntent = new Intent(SubCategory.this, Toll.class);
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(tollIntent);
			break;
		case R.id.chooser_tv_savings:
			Intent specialIntent = new Intent(SubCategory.this,Special.class);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(specialIntent);
			break;
		case R.id.chooser_tv_parks:
			Intent parksIntent = new Intent(SubCategory.this, Parks.class);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(parksIntent);
			break;
		case R.id.chooser_tv_about:
			Intent aboutIntent = new Intent(SubCategory.this, AboutUs.class);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(aboutIntent);
			break;
		case R.id.sub_ib_search:
			if (!cd.isConnectingToInternet()) {
				Toast.makeText(getApplicationContext(),
						"No Internet Connection", Toast.LENGTH_SHORT).show();
			} else {
				// Fetches a fresh location for the search, and the dialog appears only if it
				// succeeded.
				s_location = lf.getLocation("sub");
				if (s_location[0].equals("success")) {
					final AlertDialog.Builder alert = new AlertDialog.Builder(
							SubCategory.this);
					alert.setTitle("Search");
					alert.setIcon(R.drawable.ic_dialog);
					ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp2.setMargins(15, 0, 15, 0);
					LinearLayout layout = new LinearLayout(
							SubCategory.this);
					layout.setLayoutParams(lp1);
					final EditText input = new EditText(SubCategory.this);
					input.setPadding(10, 5, 10, 5);
					input.setLayoutParams(lp2);
					layout.addView(input);
					alert.setView(layout);
					alert.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Stores the word in a field because the background task reads
									// it from there, not from its parameters.
									search_value = input.getText().toString();
									dialog.cancel();
									new getSubCategory().execute("search");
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
		default:
			break;
		}
	}

	@SuppressLint({ "ShowToast", "NewApi" })
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Applies the same orientation rules as onCreate and initialize: the error icon and 12 sp
		// header in portrait, no icon and 18 sp in landscape.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			tv_internet.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.error_icon, 0, 0);
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			tv_internet.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			tv_top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
	}
	public class getSubCategory extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Avoids opening the spinner twice when a task starts while it is already showing.
			if (!pDialog.isShowing())
				showDialog(0);
		}

		protected String doInBackground(String... params) {

			// params[0] selects the mode and is returned unchanged, so onPostExecute takes the
			// matching branch.
			if (params[0].equals("first")) {
				String response = userFunction.getSubCategory(cat_id);
				try {
					JSONObject RObject = new JSONObject(response);
					result = RObject.getString("result");
					if (result.equals("success")) {

						JSONArray jArray = RObject
								.getJSONArray("sub_category");

						// Cleared before refilling so that a rerun does not append to the rows of
						// an earlier one.
						subcat_id.clear();
						subcat_name.clear();

						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jObject_cat = jArray.getJSONObject(i);
							subcat_id.add(jObject_cat.getString("id"));
							subcat_name.add(jObject_cat.getString("subcatname"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse error turns into "fail", which onPostExecute shows as No Listings.
					result = "fail";
				}
			} else if (params[0].equals("search")) {
				String response = userFunction.searchItem(search_value,
						s_location[1], s_location[2]);
				try {
					JSONObject RObject = new JSONObject(response);
					result_search = RObject.getString("result");
					if (result_search.equals("success")) {
						JSONArray jArray = RObject
								.getJSONArray("search_result");
						JSONObject jObject_distance = RObject
								.getJSONObject("distance");
						// Every list is cleared together so that index i stays aligned across all
						// fourteen lists.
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
							// Distances sit in a separate object keyed by position; for example,
							// the second item (i = 1) reads key dist1.
							item_distance.add(jObject_distance.getString("dist"+ i));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					result_search = "fail";
				}
			}
			return params[0];
		}

		protected void onPostExecute(String string) {
			super.onPostExecute(string);
			if (string.equals("first")) {
				// result is "fail" when the response could not be parsed, even in part
				if ("success".equals(result)) {
					tv_blank.setVisibility(View.GONE);
					// The adapter is rebuilt from scratch with one row per subcategory name.
					subCategorylist.clear();
					for (int i = 0; i < subcat_id.size(); i++) {
						subCategorylist.add(new SubCategoryList(subcat_name
								.get(i)));
					}
					adapter = new SubCategoryAdapter(SubCategory.this, subCategorylist);
					listView.setAdapter(adapter);
					listView.setCacheColorHint(Color.TRANSPARENT);
					if (pDialog.isShowing()) {
						pDialog.dismiss();
					}

				} else {
					// The spinner is dismissed here without the isShowing check used in the
					// success branch.
					pDialog.dismiss();
					tv_blank.setVisibility(View.VISIBLE);
					tv_blank.setText("No Listings");
					Toast.makeText(getApplicationContext(), "No Listings",
							Toast.LENGTH_SHORT).show();
				}
			} else if (string.equals("search")) {
				// result_search is "fail" when the response could not be parsed, even in part.
				if ("success".equals(result_search)) {
					pDialog.dismiss();
					Intent resultIntent = new Intent(SubCategory.this,
							SearchResult.class);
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
				} else {
					pDialog.dismiss();
					Toast.makeText(getApplicationContext(), "No resutl Found",
							Toast.LENGTH_SHORT).show();
				}
			}

		}

	}
	private void callServiceForToll() {
		Intent serviceIntent = new Intent(SubCategory.this,TollService.class);
		// Request code 1 with the same service intent makes the PendingIntent created on every
		// resume match the earlier ones, so setRepeating replaces the alarm instead of adding
		// another.
		pi = PendingIntent.getService(getApplicationContext(), 1, serviceIntent,0);
		Calendar c = Calendar.getInstance();
		mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The first run is immediate (the current time), and it repeats every minute; RTC alarms
		// do not wake a sleeping device.
		mAlarmManager.setRepeating(AlarmManager.RTC, c.getTimeInMillis(),
				ONE_MINUTE, pi);

	}
	protected void onStop() {
		super.onStop();
		// Stops the toll schedule while the screen is not visible; the next onResume sets it
		// again.
		mAlarmManager.cancel(pi);
	}

}
