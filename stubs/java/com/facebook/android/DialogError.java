// Stand-in for the old Facebook Android SDK (com.facebook.android) so the app runs under Robolectric; not the real library.
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
