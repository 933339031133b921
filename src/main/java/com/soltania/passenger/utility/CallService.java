/*
 * Posts name/value pairs to a URL and parses the answer as a JSON object. The body format is
 * chosen first: one parameter name ending in IMAGE_SUFFIX sends everything through writeMultipart,
 * otherwise encodeForm builds a URL-encoded form. readAll reads the whole answer. HTTP 400 or
 * above, any exception, or a body not starting with "{" yields null, and the connection is always
 * disconnected.
 */
package com.soltania.passenger.utility;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Posts parameters to a service of the taxi API and answers its JSON object.
 * A parameter whose name ends in IMAGE_SUFFIX holds the path of a local image: the request is then
 * sent as multipart/form-data, the image as a file part named without the suffix.
 */
public class CallService {
	private static final String IMAGE_SUFFIX = "_kkimageK";
	private static final String BOUNDARY = "----TaxiFormBoundary7MA4YWxkTrZu0gW";
	private static final String LINE_END = "\r\n";

	/**
	 * Blocking call: use it off the UI thread only.
	 * 
	 * @return the answer as a JSONObject, or null when the call fails or the answer is no JSON object
	 */
	public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) {
		HttpURLConnection conn = null;
		try {
			boolean multipart = false;
			// The whole list is scanned, and a single image parameter anywhere switches every
			// field to multipart.
			for (NameValuePair pair : params) {
				if (pair.getName().endsWith(IMAGE_SUFFIX)) {
					multipart = true;
				}
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			// Output must be enabled before getOutputStream is called in either branch below.
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			if (multipart) {
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				DataOutputStream out = new DataOutputStream(conn.getOutputStream());
				writeMultipart(out, params);
				out.close();
			} else {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(encodeForm(params).getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			if (code >= 400) {
				Log.e("CallService", "HTTP " + code + " from " + url);
				return null;
			}
			String response = readAll(conn.getInputStream()).trim();
			Log.d("CallService response", response);
			if (!response.startsWith("{")) {
				return null;
			}
			return new JSONObject(response);
		} catch (Exception e) {
			Log.e("CallService", "call failed: " + url, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Joins the pairs as name=value with "&", both URL-encoded as UTF-8. A null value gives
	 * "name=" with nothing after it, and an empty list gives an empty body.
	 */
	private String encodeForm(List<NameValuePair> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
			if (pair.getValue() != null) {
				sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}

	/**
	 * Writes one part per parameter, each opened by "--" plus BOUNDARY and ended by CRLF, then the
	 * closing boundary. A null value counts as empty text. Names are written as UTF-8 in quotes.
	 */
	private void writeMultipart(DataOutputStream out, List<NameValuePair> params) throws Exception {
		for (NameValuePair pair : params) {
			String name = pair.getName();
			String value = pair.getValue() == null ? "" : pair.getValue();
			if (name.endsWith(IMAGE_SUFFIX)) {
				File file = new File(value);
				// A missing picture is left out; the other fields still go.
				if (value.length() == 0 || !file.isFile()) {
					Log.d("CallService", "no image at " + value);
					continue;
				}
				// The suffix is cut off, so a parameter "photo_kkimageK" becomes a file part named
				// "photo".
				name = name.substring(0, name.length() - IMAGE_SUFFIX.length());
				out.writeBytes("--" + BOUNDARY + LINE_END);
				out.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
						+ file.getName() + "\"" + LINE_END).getBytes("UTF-8"));
				// The blank line ends the part's headers, and the raw file bytes follow, copied
				// 8192 at a time.
				out.writeBytes("Content-Type: " + contentType(file.getName()) + LINE_END + LINE_END);
				FileInputStream in = new FileInputStream(file);
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();
				// The CRLF after the data puts the next boundary on its own line.
				out.writeBytes(LINE_END);
			} else {
				out.writeBytes("--" + BOUNDARY + LINE_END);
				out.write(("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END).getBytes("UTF-8"));
				out.writeBytes("Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
				out.write(value.getBytes("UTF-8"));
				out.writeBytes(LINE_END);
			}
		}
		// The boundary with a trailing "--" marks the last part and must come after every field.
		out.writeBytes("--" + BOUNDARY + "--" + LINE_END);
		out.flush();
	}

	/**
	 * Chooses the type by extension alone, ignoring case: "IMG.JPG" gives image/jpeg, and an
	 * unknown extension gives application/octet-stream.
	 */
	private String contentType(String fileName) {
		String lower = fileName.toLowerCase();
		if (lower.endsWith(".png")) {
			return "image/png";
		} else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		return "application/octet-stream";
	}

	/**
	 * All bytes are collected before decoding, so a UTF-8 character split across two 4096-byte
	 * reads still decodes whole. It closes the stream it is given.
	 */
	static String readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
