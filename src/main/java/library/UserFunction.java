/*
 * Builds one request per server operation as a list of form parameters. Each list carries a "tag"
 * that names the operation on the server, plus that operation's arguments. Every method sends its
 * list to the same fixed URL through one shared JSONParser. The response comes back as a raw
 * string and is not parsed or checked here, so callers must parse it and handle errors themselves.
 */
package library;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserFunction {
	/**
	 * Created once in the constructor and reused by every request method.
	 */
	private JSONParser jsonParser;
	/**
	 * Every method sends to this single endpoint, and the server tells the operations apart only
	 * by the "tag" value.
	 */
	private static String tevaURL = "http://www.travel-guide.example/php/teva.php";
		
	public UserFunction() {
	        jsonParser = new JSONParser();
	    }
	
	public String getCategory(){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// This request has no parameter other than its tag.
		params.add(new BasicNameValuePair("tag", "category"));
		String json = jsonParser.getJSONString(tevaURL, params);
		return json;
	}
	
	public String getSubCategory(String id){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", "sub_category"));
		// The category id is passed through as given, with no checks.
		params.add(new BasicNameValuePair("id", id));
		String json = jsonParser.getJSONString(tevaURL, params);
		return json;
	}
	
	public String getSubSubCategory(String cat_id, String subcat_id, double latitude, double longitude){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", "sub_sub_category"));
		params.add(new BasicNameValuePair("cat_id", cat_id));
		params.add(new BasicNameValuePair("subcat_id", subcat_id));
		// Concatenation uses Double's default text form, so 12.5 becomes "12.5" and 0.0001 becomes
		// "1.0E-4".
		params.add(new BasicNameValuePair("latitude", ""+latitude));
		params.add(new BasicNameValuePair("longitude", ""+longitude));
		String json = jsonParser.getJSONString(tevaURL, params);
		return json;
	}
	
	
	public String getSpecial(double latitude, double longitude){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", "special"));
		params.add(new BasicNameValuePair("latitude", ""+latitude));
		params.add(new BasicNameValuePair("longitude", ""+longitude));
		String json = jsonParser.getJSONString(tevaURL, params);
		return json;
	}
	
	public String getAboutUs(){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", "aboutus"));
		String json = jsonParser.getJSONString(tevaURL, params);
		return json;
	}
	
	public String getParks(){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", "park"));
		String json = jsonParser.getJSONString(tevaURL, params);
		return json;
	}
	
	public String getAllItems(){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", "toll_items"));
		String json = jsonParser.getJSONString(tevaURL, params);
		return json;
	}
	
	/**
	 * The coordinates arrive as strings and are forwarded unchanged under the from_ and to_ keys.
	 */
	public String getCost(String lat_from, String lng_from, String lat_to, String lng_to){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", "toll_cost"));
		params.add(new BasicNameValuePair("from_lat", lat_from));
		params.add(new BasicNameValuePair("from_lng", lng_from));
		params.add(new BasicNameValuePair("to_lat", lat_to));
		params.add(new BasicNameValuePair("to_lng", lng_to));
		String json = jsonParser.getJSONString(tevaURL, params);
		return json;
	}
	
	public String searchItem(String word, String latitude, String longitude){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", "search"));
		// The search word is sent as given, next to coordinates that are already strings.
		params.add(new BasicNameValuePair("word", word));
		params.add(new BasicNameValuePair("latitude", latitude));
		params.add(new BasicNameValuePair("longitude", longitude));
		String json = jsonParser.getJSONString(tevaURL, params);
		return json;
	}
	
	public String checkToll(double latitude, double longitude){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", "check_toll"));
		// String.valueOf gives the same text as the "" + concatenation used in the methods above.
		params.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));
		params.add(new BasicNameValuePair("longitude", String.valueOf(longitude)));
		String json = jsonParser.getJSONString(tevaURL, params);
		return json;
	}
}
