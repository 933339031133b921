// Stand-in for the Facebook Android SDK (com.facebook) so the app runs under Robolectric; not the real library.
package com.facebook;

public class FacebookException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
