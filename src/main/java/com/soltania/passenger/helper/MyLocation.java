/*
 * Wraps a Context to answer two questions: the best last known fix among the enabled providers,
 * and a one-line address for a point via the platform Geocoder. Neither method requests new
 * updates, so the fix may be old or absent.
 */
package com.soltania.passenger.helper;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Last known position of the device and the address of a point.
 */
public class MyLocation {
	private Context context;

	public MyLocation(Context context) {
		this.context = context;
	}

	/**
	 * @return {latitude, longitude} of the most accurate last known fix of the enabled providers,
	 *         {0, 0} when there is none
	 */
	public double[] getLastKnownLocation() {
		// The array is overwritten only when some provider has a fix, so "no fix" and a real point
		// at 0,0 look the same.
		double[] latLng = new double[] { 0.0, 0.0 };
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return latLng;
		}
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			Location l;
			try {
				l = lm.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				Log.e("MyLocation", "no location permission", e);
				continue;
			}
			// Accuracy is a radius, so the smaller value wins: a 5 m fix beats a 40 m one. On a
			// tie, the fix found first is kept.
			if (l != null && (best == null || l.getAccuracy() < best.getAccuracy())) {
				best = l;
			}
		}
		if (best != null) {
			latLng[0] = best.getLatitude();
			latLng[1] = best.getLongitude();
		}
		return latLng;
	}

	/**
	 * Blocking Geocoder lookup.
	 * 
	 * @return the address text of the point, or null when there is none
	 */
	public String getLocDetails(double lat, double lng) {
		try {
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
			if (addresses == null || addresses.isEmpty()) {
				return null;
			}
			Address address = addresses.get(0);
			StringBuilder sb = new StringBuilder();
			// The max index is inclusive, and the loop does not run when it is -1. Present lines
			// are joined with ", ".
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				if (address.getAddressLine(i) != null) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(address.getAddressLine(i));
				}
			}
			// With no address lines, locality and admin area are joined instead; if both are null,
			// the result is null.
			if (sb.length() == 0) {
				if (address.getLocality() != null) {
					sb.append(address.getLocality());
				}
				if (address.getAdminArea() != null) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(address.getAdminArea());
				}
			}
			return sb.length() > 0 ? sb.toString() : null;
		} catch (IOException e) {
			Log.e("MyLocation", "Geocoder failed", e);
			return null;
		}
	}
}
