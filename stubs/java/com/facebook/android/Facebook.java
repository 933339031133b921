// Stand-in for the old Facebook Android SDK (com.facebook.android) so the app runs under Robolectric; not the real library.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Session;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	// the stand-in account that authorize signs in; a test may change these
	public static String accountId = "100000001";
	public static String accountFirstName = "Sam";
	public static String accountLastName = "Rider";
	public static String accountEmail = "sam.rider@example.com";
	public static long tokenLifetimeSeconds = 60L * 24 * 3600;

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	// milliseconds since the epoch; 0 means the token does not expire
	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	// any token that is set counts, an empty one too (its session then does not open)
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public Session getSession() {
		return new Session(isSessionValid() ? accessToken : null);
	}

	// signs the stand-in account in at once, without a login screen
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		// The token is made up locally and differs on every call; the SDK receives it from
		// Facebook.
		accessToken = "AAB" + appId.hashCode() + "x" + accountId + "x" + Long.toHexString(System.nanoTime());
		accessExpires = System.currentTimeMillis() + tokenLifetimeSeconds * 1000;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", Long.toString(tokenLifetimeSeconds));
		listener.onComplete(values);
	}
}
