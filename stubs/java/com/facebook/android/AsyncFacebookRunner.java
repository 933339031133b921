// Stand-in for the old Facebook Android SDK (com.facebook.android) so the app runs under Robolectric; not the real library.
package com.facebook.android;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

// Answers on the caller's thread, before request/logout return.
public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	/**
	 * Only "me" is answered, from Facebook's static account fields; the SDK fetches any Graph path
	 * over the network.
	 */
	public void request(String graphPath, RequestListener listener) {
		if (!facebook.isSessionValid()) {
			listener.onFacebookError(new FacebookError("An active access token is needed"), null);
		} else if (!"me".equals(graphPath)) {
			listener.onFileNotFoundException(new FileNotFoundException(graphPath), null);
		} else {
			try {
				JSONObject me = new JSONObject();
				me.put("id", Facebook.accountId);
				me.put("first_name", Facebook.accountFirstName);
				me.put("last_name", Facebook.accountLastName);
				me.put("name", Facebook.accountFirstName + " " + Facebook.accountLastName);
				me.put("email", Facebook.accountEmail);
				listener.onComplete(me.toString(), null);
			} catch (JSONException e) {
				listener.onFacebookError(new FacebookError(e.getMessage()), null);
			}
		}
	}

	/**
	 * Clears the token locally with no network call, unlike the SDK.
	 */
	public void logout(Context context, RequestListener listener) {
		facebook.setAccessToken(null);
		facebook.setAccessExpires(0);
		listener.onComplete("true", null);
	}
}
