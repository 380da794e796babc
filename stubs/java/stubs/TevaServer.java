/*
 * Stand-in for the app's server script and image hosts, which can't be had here. It answers the
 * POST /php/teva.php operations that library.UserFunction sends (selected by the "tag" field) and
 * the GET /uploaddir/items/mobile/.../large/<file> image requests, computing every answer from
 * stubs/data/teva.json and serving images from stubs/data/images. The app's URLs stay as written:
 * the JVM's http.proxyHost/http.proxyPort point them at this server (see start()).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TevaServer {
	private static final double EARTH_RADIUS_MILES = 3958.8;
	private static final double METRES_PER_MILE = 1609.344;

	private final File dataDir;
	private final JSONObject data;
	private HttpServer server;

	public TevaServer(File dataDir) throws IOException, JSONException {
		this.dataDir = dataDir;
		this.data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "teva.json").toPath()),
				StandardCharsets.UTF_8));
	}

	/** Listens on a free loopback port and points the JVM's HTTP proxy at it. */
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		String type = "application/json";
		try {
			if (exchange.getRequestMethod().equals("POST") && path.equals("/php/teva.php")) {
				String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				body = answer(parseForm(form)).toString().getBytes(StandardCharsets.UTF_8);
			} else if (exchange.getRequestMethod().equals("GET")
					&& path.matches("/uploaddir/items/mobile/(category|banner|special|other)/large/[^/]+")) {
				File image = new File(new File(dataDir, "images"), path.substring(path.lastIndexOf('/') + 1));
				if (image.isFile()) {
					body = Files.readAllBytes(image.toPath());
					type = "image/png";
				}
			}
		} catch (JSONException | RuntimeException e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			return;
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		}
		exchange.close();
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	private JSONObject answer(Map<String, String> f) throws JSONException {
		String tag = String.valueOf(f.get("tag"));
		JSONObject out = new JSONObject();
		switch (tag) {
		case "category": {
			JSONArray categories = new JSONArray();
			JSONObject count = new JSONObject();
			JSONArray all = data.getJSONArray("categories");
			for (int i = 0; i < all.length(); i++) {
				JSONObject c = all.getJSONObject(i);
				categories.put(pick(c, "id", "catname", "thumb_img"));
				count.put("count" + i, String.valueOf(where(data.getJSONArray("items"), "cat_id", c.getString("id")).size()));
			}
			out.put("category", categories).put("count", count);
			return result(out, categories.length() > 0);
		}
		case "sub_category": {
			JSONArray subs = new JSONArray();
			for (JSONObject s : where(data.getJSONArray("subcategories"), "cat_id", f.get("id")))
				subs.put(pick(s, "id", "subcatname"));
			out.put("sub_category", subs);
			return result(out, subs.length() > 0);
		}
		case "sub_sub_category": {
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (JSONObject item : where(data.getJSONArray("items"), "cat_id", f.get("cat_id")))
				if (item.getString("subcat_id").equals(f.get("subcat_id")))
					items.add(item);
			return listing(out, "sub_sub_category", items, f);
		}
		case "search": {
			String word = f.get("word") == null ? "" : f.get("word").trim().toLowerCase(Locale.ROOT);
			List<JSONObject> items = new ArrayList<JSONObject>();
			JSONArray all = data.getJSONArray("items");
			for (int i = 0; i < all.length() && !word.isEmpty(); i++) {
				JSONObject item = all.getJSONObject(i);
				if ((item.getString("item_name") + "\n" + item.getString("item_des")).toLowerCase(Locale.ROOT).contains(word))
					items.add(item);
			}
			return listing(out, "search_result", items, f);
		}
		case "special": {
			double lat = Double.parseDouble(f.get("latitude")), lng = Double.parseDouble(f.get("longitude"));
			List<JSONObject[]> near = new ArrayList<JSONObject[]>();
			JSONArray specials = data.getJSONArray("specials");
			for (int i = 0; i < specials.length(); i++) {
				JSONObject special = specials.getJSONObject(i);
				JSONObject item = where(data.getJSONArray("items"), "id", special.getString("item_id")).get(0);
				if (miles(lat, lng, item) <= data.getDouble("special_radius_miles"))
					near.add(new JSONObject[] { special, item });
			}
			near.sort(Comparator.comparingDouble(p -> miles(lat, lng, p[1])));
			JSONArray spl = new JSONArray(), items = new JSONArray();
			JSONObject distance = new JSONObject();
			for (int i = 0; i < near.size(); i++) {
				spl.put(pick(near.get(i)[0], "spl_id", "offer_image"));
				items.put(pick(near.get(i)[1], "item_name", "latitude", "longitude", "website"));
				distance.put("dist" + i, formatMiles(miles(lat, lng, near.get(i)[1])));
			}
			out.put("special", spl).put("item", items).put("distance", distance);
			return result(out, spl.length() > 0);
		}
		case "aboutus":
			out.put("aboutus", data.getJSONArray("aboutus"));
			return result(out, data.getJSONArray("aboutus").length() > 0);
		case "park": {
			JSONArray parks = new JSONArray();
			for (int i = 0; i < data.getJSONArray("parks").length(); i++)
				parks.put(itemFields(data.getJSONArray("parks").getJSONObject(i)));
			out.put("parks", parks);
			return result(out, parks.length() > 0);
		}
		case "toll_items": {
			for (String key : new String[] { "items", "parks" }) {
				JSONArray places = new JSONArray();
				for (int i = 0; i < data.getJSONArray(key).length(); i++)
					places.put(pick(data.getJSONArray(key).getJSONObject(i), "id", "item_name", "latitude", "longitude"));
				out.put(key, places);
			}
			return result(out, true);
		}
		case "toll_cost": {
			double fLat = Double.parseDouble(f.get("from_lat")), fLng = Double.parseDouble(f.get("from_lng"));
			double tLat = Double.parseDouble(f.get("to_lat")), tLng = Double.parseDouble(f.get("to_lng"));
			double direct = miles(fLat, fLng, tLat, tLng);
			List<JSONObject> onTheWay = new ArrayList<JSONObject>();
			JSONArray tolls = data.getJSONArray("tolls");
			for (int i = 0; i < tolls.length(); i++) {
				JSONObject toll = tolls.getJSONObject(i);
				// on the way: passing the toll lengthens the trip by no more than the allowed detour
				if (miles(fLat, fLng, toll) + miles(tLat, tLng, toll) - direct <= data.getDouble("toll_detour_miles"))
					onTheWay.add(toll);
			}
			onTheWay.sort(Comparator.comparingDouble(t -> miles(fLat, fLng, t)));
			BigDecimal sum = BigDecimal.ZERO;
			JSONArray place = new JSONArray();
			for (JSONObject toll : onTheWay) {
				place.put(pick(toll, "toll_name", "cash"));
				sum = sum.add(new BigDecimal(toll.getString("cash")));
			}
			out.put("sum", new JSONArray().put(new JSONObject().put("sum", sum.toPlainString()))).put("place", place);
			return result(out, place.length() > 0);
		}
		case "check_toll": {
			double lat = Double.parseDouble(f.get("latitude")), lng = Double.parseDouble(f.get("longitude"));
			JSONArray output = new JSONArray(), distance = new JSONArray();
			JSONArray tolls = data.getJSONArray("tolls");
			for (int i = 0; i < tolls.length(); i++) {
				JSONObject toll = tolls.getJSONObject(i);
				long metres = Math.round(miles(lat, lng, toll) * METRES_PER_MILE);
				if (metres <= data.getLong("check_toll_radius_metres")) {
					distance.put(new JSONObject().put("dist" + output.length(), String.valueOf(metres)));
					output.put(pick(toll, "toll_id", "toll_name", "toll_address", "cash"));
				}
			}
			out.put("output", output).put("distance", distance);
			return result(out, output.length() > 0);
		}
		default:
			return result(out, false);
		}
	}

	/** An item list nearest first, with "distance": {"dist0": miles, ...}. */
	private JSONObject listing(JSONObject out, String key, List<JSONObject> items, Map<String, String> f)
			throws JSONException {
		double lat = Double.parseDouble(f.get("latitude")), lng = Double.parseDouble(f.get("longitude"));
		items.sort(Comparator.comparingDouble(item -> miles(lat, lng, item)));
		JSONArray list = new JSONArray();
		JSONObject distance = new JSONObject();
		for (int i = 0; i < items.size(); i++) {
			list.put(itemFields(items.get(i)));
			distance.put("dist" + i, formatMiles(miles(lat, lng, items.get(i))));
		}
		out.put(key, list).put("distance", distance);
		return result(out, list.length() > 0);
	}

	private static JSONObject result(JSONObject out, boolean found) throws JSONException {
		return found ? out.put("result", "success") : new JSONObject().put("result", "fail");
	}

	private static JSONObject itemFields(JSONObject item) throws JSONException {
		return pick(item, "id", "item_name", "item_des", "address", "street", "city", "state", "pincode", "phone",
				"website", "latitude", "longitude", "thumb_img");
	}

	private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
		JSONObject to = new JSONObject();
		for (String key : keys)
			to.put(key, from.getString(key));
		return to;
	}

	private static List<JSONObject> where(JSONArray rows, String key, String value) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONObject(i).getString(key).equals(value))
				found.add(rows.getJSONObject(i));
		return found;
	}

	private static String formatMiles(double miles) {
		return String.format(Locale.ROOT, "%.1f", miles);
	}

	private static double miles(double lat, double lng, JSONObject place) {
		try {
			return miles(lat, lng, place.getDouble("latitude"), place.getDouble("longitude"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Great-circle distance (haversine). */
	private static double miles(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
	}
}
