/*
 * Startup screen that, once online, downloads the category list, builds each category's icon URL,
 * fetches the icon bitmaps, and then opens Main with the category ids, names and subcategory
 * counts as intent extras. onResume checks connectivity first and either shows an alert or runs
 * GetCategory. GetCategory parses the response on a background thread into static fields. Its
 * onPostExecute uses the returned pass string to decide whether to move on or show the alert. The
 * bitmaps stay in the static bmIcons list, reachable through getBitmap, and are not put in the
 * intent.
 */
package com.renlatro.teva;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;

import library.AlertDialogManager;
import library.ConnectionDetector;
import library.JSONParser;
import library.UserFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends Activity {
	private String result;
	private UserFunction userFunction;
	private AlertDialogManager alert;
	private JSONParser jParser;
	private ConnectionDetector cd;
	
	// Category Details
	private static String[] cat_id ;
	/**
	 * Parallel with cat_id: index i of each array describes the i-th category of the last
	 * successful GetCategory run.
	 */
	private static String[] cat_name ;
	private static String[] sub_cat_count ;
	
	private static ArrayList<String> cat_icon = new ArrayList<String>();
	private static String icon_path = "http://www.directory-host.example/uploaddir/items/mobile/category/large/";
	/**
	 * Outcome returned by the background task; it becomes "pass" only after parsing and the icon
	 * download finish, and otherwise keeps its earlier value.
	 */
	private String pass = "";
	static ArrayList<Bitmap> bmIcons = new ArrayList<Bitmap>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		initialize();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Runs on every resume, so coming back to this screen retries the download.
        if(!cd.isConnectingToInternet())
        {
        	alert.showAlertDialog(Splash.this, "Internet Connection Error", "Please connect to working Internet connection", false);                
        }
        else
        {
        	new GetCategory().execute();
        }
	}
	private void initialize() {
		alert = new AlertDialogManager();
		cd = new ConnectionDetector(Splash.this);
		userFunction = new UserFunction();
		jParser = new JSONParser();
	}	
	
	public ArrayList<Bitmap> getBitmap()
	{
		return bmIcons;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	        // Back ends the whole process here, so super.onKeyDown is only reached for other keys.
	        if (keyCode == KeyEvent.KEYCODE_BACK) { 
	           // Kill the process
	           android.os.Process.killProcess(android.os.Process.myPid());
	        }
		return super.onKeyDown(keyCode, event);
	}
	private class GetCategory extends	AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			
			
			String response = userFunction.getCategory();

			// The "no internet" marker skips parsing, and onPostExecute then shows the connection
			// alert.
			if(response.equals("no internet"))
			{
				pass = response;
				
			}
			else
			{

				try {
					JSONObject RObject = new JSONObject(response);
					result = RObject.getString("result");
					if(result.equals("success"))
					{
						JSONArray jArray_cat = RObject.getJSONArray("category");
						JSONObject jObject_count = RObject.getJSONObject("count");
						
						cat_id = new String[jArray_cat.length()];
						cat_name = new String[jArray_cat.length()];
						sub_cat_count = new String[jArray_cat.length()];
						
						cat_icon.clear();
						
						for(int i=0;i<jArray_cat.length();i++)
						{
							JSONObject jObject_cat = jArray_cat.getJSONObject(i);
							cat_id[i] = jObject_cat.getString("id");
							cat_name[i] = jObject_cat.getString("catname");
							cat_icon.add(icon_path+jObject_cat.getString("thumb_img"));
							// Counts sit in a separate object keyed by position; for example, the
							// third category (i = 2) reads key count2.
							sub_cat_count[i] = jObject_count.getString("count"+i);
							
						}
						// Icons are fetched on this background thread, after the URL list is
						// complete.
						bmIcons = jParser.getBitmapsFromURL(cat_icon);
						pass = "pass";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}		
			}
			return pass;
		}
		protected void onPostExecute(String string) {
			super.onPostExecute(string);
			// Any value other than "pass" leaves the user here with the alert; this covers a
			// non-success result and a JSON error.
			if(string.equals("pass"))
			{
				Intent mainIntent = new Intent(Splash.this,Main.class);
				mainIntent.putExtra("ID", cat_id);
				mainIntent.putExtra("NAME", cat_name);
				mainIntent.putExtra("COUNT", sub_cat_count);
				startActivity(mainIntent);
				finish();
				
			}
			else
			{
				alert.showAlertDialog(Splash.this, "Internet Connection Error", "Please connect to working Internet connection", false);
			}
		}
	
	}

}
