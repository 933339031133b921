/*
 * Stand-in for the device's Geocoder (android.location.Geocoder) under Robolectric; it is not the
 * real geocoding service. It answers from the places list of stubs/server/data/places.csv.
 * Enabled through src/test/resources/robolectric.properties (shadows=...), where it takes the
 * place of Robolectric's own Geocoder shadow.
 */
package com.soltania.passenger.server;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowPlacesGeocoder {

	/** Nearest places within this distance answer getFromLocation. */
	static final double NEAR_METRES = 50000;

	@Implementation
	protected static boolean isPresent() {
		// Always true here; the real Geocoder answers whether the device has a geocoding service,
		// which can be false.
		return true;
	}

	/**
	 * Places named by locationName: first the places it names exactly ("Bondi", "Bondi, NSW,
	 * Australia"), then those whose name starts with it, then those whose name contains it, any case.
	 */
	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		List<Address> list = new ArrayList<Address>();
		String q = GoogleApis.norm(locationName);
		GoogleApis.Place exact = GoogleApis.byName(locationName);
		if (exact != null)
			list.add(address(exact));
		for (int pass = 0; pass < 2 && q.length() > 0; pass++)
			for (GoogleApis.Place p : GoogleApis.places()) {
				String n = GoogleApis.norm(p.name);
				if (p != exact && (pass == 0 ? n.startsWith(q) : !n.startsWith(q) && n.contains(q)))
					list.add(address(p));
			}
		return list.size() > maxResults ? new ArrayList<Address>(list.subList(0, Math.max(0, maxResults))) : list;
	}

	/** The places nearest to the point, within NEAR_METRES, nearest first. */
	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		// No range check: the real Geocoder throws IllegalArgumentException for latitude outside
		// -90..90 or longitude outside -180..180.
		List<Address> list = new ArrayList<Address>();
		for (GoogleApis.Place p : GoogleApis.nearest(latitude, longitude, NEAR_METRES))
			if (list.size() < maxResults)
				list.add(address(p));
		return list;
	}

	/** Lines "Name" and "State, Australia"; locality Name, admin area the state's full name. */
	static Address address(GoogleApis.Place p) {
		Address a = new Address(Locale.getDefault());
		a.setAddressLine(0, p.name);
		a.setAddressLine(1, p.state + ", Australia");
		a.setFeatureName(p.name);
		a.setLocality(p.name);
		a.setAdminArea(p.stateName);
		a.setCountryName("Australia");
		a.setCountryCode("AU");
		a.setLatitude(p.lat);
		a.setLongitude(p.lng);
		return a;
	}
}
