// Stand-in for the Facebook Android SDK (com.facebook) so the app runs under Robolectric; not the real library.
package com.facebook;

public class Session {

	private static Session active;

	private final String accessToken;

	public Session(String accessToken) {
		this.accessToken = accessToken;
	}

	public static void setActiveSession(Session session) {
		active = session;
	}

	public static Session getActiveSession() {
		return active;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Non-empty token means open; the SDK tracks session state.
	 */
	public boolean isOpened() {
		return accessToken != null && accessToken.length() > 0;
	}
}
