/*
 * The constructor registers this object as listener for every enabled provider and seeds the
 * position from their last known fixes. After that, onLocationChanged overwrites latitude and
 * longitude on the main thread, and callers read them through the getters. canGetLocation repeats
 * the registration, so a provider switched on later is picked up without a new tracker.
 */
package com.soltania.passenger.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the device position through the GPS and network providers. It starts from their last
 * known fix and keeps the latest update, delivered on the main thread.
 */
public class GPSTracker implements LocationListener {
	private final Context mContext;
	private LocationManager locationManager;
	/**
	 * Providers already registered, so repeat calls never register this listener twice for one
	 * provider.
	 */
	private List<String> listening = new ArrayList<String>();
	/**
	 * volatile because updates are written on the main thread and may be read from others; until
	 * the first fix both read 0.
	 */
	private volatile double latitude;
	private volatile double longitude;

	public GPSTracker(Context context) {
		this.mContext = context;
		getLocation();
	}

	/**
	 * Listens to each enabled provider not yet listened to, and takes its last known fix.
	 * 
	 * @return whether the GPS or the network provider is enabled
	 */
	private boolean getLocation() {
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return false;
		}
		boolean enabled = false;
		String[] providers = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
		for (String provider : providers) {
			if (!locationManager.isProviderEnabled(provider)) {
				continue;
			}
			enabled = true;
			if (listening.contains(provider)) {
				continue;
			}
			try {
				// A minimum time and distance of 0 ask for every update the provider produces.
				locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
				// Recorded only after registration succeeds, so a provider refused for lack of
				// permission is tried again on the next call.
				listening.add(provider);
				Location last = locationManager.getLastKnownLocation(provider);
				// GPS is asked last, so its fix wins when both have one.
				if (last != null) {
					setLocation(last);
				}
			} catch (SecurityException e) {
				Log.e("GPSTracker", "no location permission", e);
			}
		}
		// True once any provider is enabled, even when registering it failed or no fix exists yet.
		return enabled;
	}

	private void setLocation(Location l) {
		latitude = l.getLatitude();
		longitude = l.getLongitude();
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * @return true when the GPS or the network provider is enabled
	 */
	public boolean canGetLocation() {
		// Not a plain getter: it rescans the providers and may register new listeners.
		return getLocation();
	}

	/**
	 * Asks the user to turn on location in the settings.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle("Location settings");
		alertDialog.setMessage("Location is turned off. Do you want to open the location settings?");
		alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Returning from the settings refreshes nothing by itself; a later canGetLocation
				// call picks up a newly enabled provider.
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				mContext.startActivity(intent);
			}
		});
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	@Override
	public void onLocationChanged(Location location) {
		setLocation(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
