/*
 * Performs a GET with a 30-second connect timeout and a 60-second read timeout, reads the body as
 * UTF-8 and parses it. Every failure becomes null: HTTP 400 or above, an exception, or a body not
 * starting with "{". The connection is disconnected in every case.
 */
package com.soltania.passenger.helper;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches a URL with HTTP GET and parses the answer as a JSON object.
 */
public class JSONParser {

	/**
	 * Blocking call: use it off the UI thread only.
	 * 
	 * @return the answer as a JSONObject, or null when the call fails or the answer is no JSON object
	 */
	public JSONObject getJSONFromUrl(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			if (code >= 400) {
				Log.e("JSONParser", "HTTP " + code + " from " + url);
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line ends, so one is added back; the trim below removes the last
				// one.
				sb.append(line).append('\n');
			}
			reader.close();
			String json = sb.toString().trim();
			// An HTML error page or a JSON array gives null here instead of a parse exception.
			if (!json.startsWith("{")) {
				return null;
			}
			return new JSONObject(json);
		} catch (Exception e) {
			Log.e("JSONParser", "Error fetching " + url, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
