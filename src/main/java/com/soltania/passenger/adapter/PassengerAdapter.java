/*
 * The row layout passed in must contain a text view with id txtTitlejobs, because the super
 * constructor binds each string there.
 */
package com.soltania.passenger.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.soltania.passenger.R;

/**
 * A list of plain texts: each row is the given layout with the text in its txtTitlejobs view.
 */
public class PassengerAdapter extends ArrayAdapter<String> {

	public PassengerAdapter(Context context, int layout, String[] items) {
		super(context, layout, R.id.txtTitlejobs, items);
	}
}
