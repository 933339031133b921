/*
 * Only keeps the Context it is given, in a package-visible field.
 */
package com.soltania.passenger.helper;

import android.content.Context;

/**
 * The object the payment portal page reaches as "Android" from its JavaScript.
 */
public class WebAppInterface {
	Context mContext;

	public WebAppInterface(Context c) {
		mContext = c;
	}
}
