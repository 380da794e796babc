/*
 * Makes blocking HTTP requests: getJSONString form-encodes name/value pairs, POSTs them and reads
 * the whole answer as UTF-8 text, while singleimageFromURL fetches and decodes one bitmap, which
 * getBitmapsFromURL and imageFromURL apply to each URL in turn. No state is kept between calls;
 * each request opens its own connection. Failures come back as the text "no internet" or a null
 * bitmap, not as exceptions.
 */
package library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Talks HTTP for the screens: posts a form to the server script and hands back the answer's text,
 * and downloads images. Every call blocks, so callers run it off the UI thread.
 */
public class JSONParser {

	/**
	 * Posts params form-encoded to url and returns the answer's text, or exactly "no internet" when
	 * the request can't be made.
	 */
	public String getJSONString(String url, List<NameValuePair> params) {
		try {
			StringBuilder form = new StringBuilder();
			// Joins the pairs as name=value with & between them, both sides URL-encoded: [(tag,
			// category), (word, a b)] gives tag=category&word=a+b; an empty list sends an empty
			// body.
			for (NameValuePair pair : params) {
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(form.toString().getBytes("UTF-8"));
			os.close();
			// getInputStream throws IOException for an HTTP error status of 400 or above, so such
			// answers also come back as "no internet".
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = is.read(buffer)) != -1;)
				answer.write(buffer, 0, n);
			is.close();
			return answer.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "no internet";
		}
	}

	/** One bitmap, or null when it can't be fetched or decoded. */
	public Bitmap singleimageFromURL(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			// decodeStream returns null for data that is not an image, and that null is returned
			// unchanged.
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			return bmp;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** One entry per URL, in the same order, null where one fails. */
	public ArrayList<Bitmap> getBitmapsFromURL(ArrayList<String> urls) {
		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
		for (String url : urls)
			bitmaps.add(singleimageFromURL(url));
		return bitmaps;
	}

	/** The same as getBitmapsFromURL, as an array. */
	public Bitmap[] imageFromURL(ArrayList<String> urls) {
		return getBitmapsFromURL(urls).toArray(new Bitmap[urls.size()]);
	}
}
