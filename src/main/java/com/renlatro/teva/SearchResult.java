/*
 * Shows search results handed over by the launching intent as fourteen parallel string lists, and
 * lets the user run a new search near the current location. onCreate reads the extras, builds rows
 * that pair each item's name with its distance, and a row tap sends that index's fields to
 * ItemDetails. The search button asks LocationFinder for a position and, on "success", prompts for
 * a word and runs BackgroundThread, which queries UserFunction.searchItem off the UI thread,
 * refills the same lists from the JSON reply and rebuilds the adapter. A repeating alarm that
 * starts TollService is set in onCreate, cancelled in onStop and set again in onRestart.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renlatro.teva.adapters.SubSubCategoryAdapter;
import com.renlatro.teva.adapters.SubSubCategoryList;
import com.renlatro.teva.services.TollService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import library.LocationFinder;
import library.UserFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handler serves the five bottom-bar labels and the search button, choosing the action
 * by view id.
 */
public class SearchResult extends Activity implements View.OnClickListener {

	private TextView tv_home, tv_toll, tv_savings, tv_parks, tv_about, tv_top,
			tv_catname;
	private ListView listView;
	/**
	 * result_search is written by doInBackground and read by onPostExecute; only the value
	 * "success" leads to a list refresh.
	 */
	private String search_value, result_search;
	private ImageButton ib_search;
	private ProgressDialog pDialog;
	private SubSubCategoryAdapter adapter;
	/**
	 * Index 0 holds a status that the search button checks for "null" or "success"; indices 1 and
	 * 2 are passed to searchItem after the search word.
	 */
	private String[] s_location;

	/**
	 * These lists are parallel: index i in each one describes the same item. getValues replaces
	 * these empty lists with the ones carried by the intent.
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
	 * Rows for the adapter, rebuilt from item_name and item_distance each time results change.
	 */
	private List<SubSubCategoryList> subsubcategoryList = new ArrayList<SubSubCategoryList>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_category);
		// initialize must run first because it binds tv_catname and listView used below; getValues
		// must run before the loop, which reads the lists.
		initialize();
		getValues();
		callServiceForToll();
		tv_catname.setText(search_value);
		subsubcategoryList.clear();
		// item_id sets the row count, so item_name and item_distance need at least as many
		// entries; three ids give rows 0, 1 and 2.
		for (int i = 0; i < item_id.size(); i++) {
			subsubcategoryList.add(new SubSubCategoryList(item_name.get(i),
					item_distance.get(i)));
		}
		adapter = new SubSubCategoryAdapter(SearchResult.this,
				subsubcategoryList);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(Color.TRANSPARENT);

		// Listview click Listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// arg2 is the tapped row's position, which matches the list index because rows were
			// added in item_id order.
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent_details = new Intent(SearchResult.this,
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
	protected Dialog onCreateDialog(int id) {
		// Id 0 is the only dialog, requested by showDialog(0) in onPreExecute; back can cancel it,
		// a touch outside cannot.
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
	 * Each extra is read under a lowercase key such as "item_id" and replaces the field, so later
	 * clears and adds in doInBackground act on the lists taken from the intent.
	 */
	private void getValues() {
		search_value = getIntent().getStringExtra("word");
		item_id = getIntent().getStringArrayListExtra("item_id");
		item_name = getIntent().getStringArrayListExtra("item_name");
		item_desc = getIntent().getStringArrayListExtra("item_desc");
		item_address = getIntent().getStringArrayListExtra("item_address");
		item_street = getIntent().getStringArrayListExtra("item_street");
		item_city = getIntent().getStringArrayListExtra("item_city");
		item_state = getIntent().getStringArrayListExtra("item_state");
		item_pin = getIntent().getStringArrayListExtra("item_pin");
		item_phone = getIntent().getStringArrayListExtra("item_phone");
		item_web = getIntent().getStringArrayListExtra("item_web");
		item_lat = getIntent().getStringArrayListExtra("item_lat");
		item_long = getIntent().getStringArrayListExtra("item_long");
		item_image = getIntent().getStringArrayListExtra("item_image");
		item_distance = getIntent().getStringArrayListExtra("item_distance");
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
		tv_home.setOnClickListener(this);
		tv_toll.setOnClickListener(this);
		tv_savings.setOnClickListener(this);
		tv_parks.setOnClickListener(this);
		tv_about.setOnClickListener(this);
		ib_search.setOnClickListener(this);
		// Font files are loaded from the app's assets: one for the top title, the bold one for the
		// category name.
		String fontPath_bold = "fonts/UNIVERS 67 CONDENSED BOLD_0.TTF";
		Typeface tf_bold = Typeface.createFromAsset(getAssets(), fontPath_bold);
		String fontPath_top = "fonts/Lobster 1.4.otf";
		Typeface tf_top = Typeface.createFromAsset(getAssets(), fontPath_top);
		tv_top.setTypeface(tf_top);
		tv_catname.setTypeface(tf_bold);
		// A single ProgressDialog is created here and reused for every search.
		pDialog = new ProgressDialog(this);
	}

	/**
	 * InlinedApi silences lint about FLAG_ACTIVITY_CLEAR_TASK, a constant added in API 11.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chooser_tv_home:
			Intent mainIntent = new Intent(SearchResult.this, Main.class);
			// CLEAR_TASK together with NEW_TASK empties the current task, so the started screen
			// becomes its only activity and back does not return here.
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(mainIntent);
			break;

		case R.id.chooser_tv_toll:
			Intent tollIntent = new Intent(SearchResult.this, Toll.class);
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			tollIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(tollIntent);
			break;

		case R.id.chooser_tv_savings:
			Intent specialIntent = new Intent(SearchResult.this, Special.class);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			specialIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(specialIntent);
			break;

		case R.id.chooser_tv_parks:
			Intent parksIntent = new Intent(SearchResult.this, Parks.class);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			parksIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(parksIntent);
			break;

		case R.id.chooser_tv_about:
			Intent aboutIntent = new Intent(SearchResult.this, AboutUs.class);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(aboutIntent);
			break;

		case R.id.sub_ib_search:
			LocationFinder location_find = new LocationFinder(
					SearchResult.this);
			// Returns a status followed by coordinates; any status other than "null" or "success"
			// makes the button do nothing.
			s_location = location_find.getLocation("search");
			if (s_location[0].equals("null")) {
				Toast.makeText(getApplicationContext(),
						"Your current location is temporarily unavailable",
						Toast.LENGTH_SHORT).show();
			} else if (s_location[0].equals("success")) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Search");

				final EditText input = new EditText(this);
				input.setPadding(10, 5, 10, 5);
				alert.setView(input);
				alert.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The word is stored before the task starts so doInBackground
								// sends it and onPostExecute shows it as the header.
								search_value = input.getText().toString();
								dialog.cancel();
								new BackgroundThread().execute("search");
							}
						});
				// Cancel adds no action; the dialog simply closes.
				alert.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
				alert.show();
			}
			break;
		}
	}

	private class BackgroundThread extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Skips the dialog when the activity is finishing or the dialog is already up, so a
			// second search does not show it twice.
			if (!isFinishing() && !pDialog.isShowing()) {
				showDialog(0);
			}
			// doInBackground refills the lists that a row tap reads, so rows take no taps
			// until onPostExecute.
			listView.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... params) {
			// Only the "search" command does work; the command is returned so onPostExecute can
			// choose its branch.
			if (params[0].equals("search")) {
				UserFunction user = new UserFunction();
				String response = user.searchItem(search_value, s_location[1],
						s_location[2]);
				try {
					JSONObject RObject = new JSONObject(response);
					result_search = RObject.getString("result");
					// Any result other than "success" leaves the lists untouched and leads to the
					// "No result Found" toast.
					if (result_search.equals("success")) {
						JSONArray jArray = RObject.getJSONArray("search_result");
						JSONObject jObject_distance = RObject
								.getJSONObject("distance");
						// Lists are cleared only after "search_result" and "distance" were both
						// read; a JSONException inside the loop leaves them partly refilled and
						// sets result_search to "fail".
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
							// Distances are keyed by position, so item 0 reads "dist0" and item 2
							// reads "dist2".
							item_distance.add(jObject_distance.getString("dist"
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

		@Override
		protected void onPostExecute(String string) {
			super.onPostExecute(string);
			// Rows take taps again whatever the outcome.
			listView.setEnabled(true);
			if (string.equals("search")) {
				// result_search is "fail" if parsing failed, even after "result" was read.
				if ("success".equals(result_search)) {
					pDialog.dismiss();
					tv_catname.setText(search_value);
					subsubcategoryList.clear();
					for (int i = 0; i < item_id.size(); i++) {
						subsubcategoryList.add(new SubSubCategoryList(item_name
								.get(i), item_distance.get(i)));
					}
					adapter = new SubSubCategoryAdapter(SearchResult.this,
							subsubcategoryList);
					listView.setAdapter(adapter);
					listView.setCacheColorHint(Color.TRANSPARENT);
				} else {
					// Only the row list is cleared here; the item lists keep whatever
					// doInBackground left in them.
					subsubcategoryList.clear();
					pDialog.dismiss();
					Toast.makeText(getApplicationContext(),
							"No result Found", Toast.LENGTH_SHORT).show();
				}
			}
			// Dismisses the dialog for commands other than "search", which skip the branch above.
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
		}
	}

	/**
	 * Alarm interval in milliseconds: 60 × 1000 = 60000.
	 */
	private static final int ONE_MINUTE = 60 * 1000;
	private AlarmManager mAlarmManager;
	private PendingIntent pi;

	private void callServiceForToll() {
		Intent serviceIntent = new Intent(SearchResult.this, TollService.class);
		// Request code 11 with the same intent yields a matching PendingIntent each time, which is
		// what onStop cancels.
		pi = PendingIntent.getService(getApplicationContext(), 11, serviceIntent, 0);
		Calendar c = Calendar.getInstance();
		mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Set repeating alarm for every minute
		mAlarmManager.setRepeating(AlarmManager.RTC,
				c.getTimeInMillis(), ONE_MINUTE, pi);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels the PendingIntent stored by the last callServiceForToll, stopping TollService
		// starts while this screen is hidden.
		mAlarmManager.cancel(pi);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop cancelled the alarm that onCreate set; the screen is visible again.
		callServiceForToll();
	}
}
