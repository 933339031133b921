/*
 * Holds values shared across the app; here only the Facebook sign-in permissions.
 */
package com.soltania.passenger.helper;

public class Constants {
	/** Facebook permissions: posting to the user's wall, and the email address for sign-in. */
	public static final String[] FB_PERMISSIONS = { "publish_stream", "email" };
}
