/*
 * Builds a nearby-search URL from a point, a radius and a name, then fetches it through
 * JSONParser. It copies each result's name and coordinates into Place objects inside a PlacesList.
 * A fetch that gives no JSON object yields a list with status "UNKNOWN_ERROR" and null results.
 */
package com.soltania.passenger.helper;

import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches places by name around a point with the Google Places nearby search.
 */
public class GooglePlaces {
	private static final String PLACES_SEARCH_URL = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?";

	/**
	 * Blocking call: use it off the UI thread only.
	 * 
	 * @param radius in meters
	 * @return the places found; status "UNKNOWN_ERROR" when the search could not be done
	 */
	public PlacesList search(double latitude, double longitude, double radius, String name) throws Exception {
		// A whole radius is written without a fraction, so 1500.0 becomes "1500" while 1500.5
		// stays "1500.5".
		String radiusText = radius == Math.rint(radius) ? Long.toString((long) radius) : Double.toString(radius);
		// A null name is sent as an empty name parameter instead of reaching URLEncoder as null.
		String url = PLACES_SEARCH_URL + "location=" + latitude + "," + longitude + "&radius=" + radiusText
				+ "&name=" + URLEncoder.encode(name == null ? "" : name, "UTF-8");
		Log.d("Places search", url);
		PlacesList list = new PlacesList();
		JSONObject json = new JSONParser().getJSONFromUrl(url);
		if (json == null) {
			list.status = "UNKNOWN_ERROR";
			return list;
		}
		list.status = json.optString("status", "UNKNOWN_ERROR");
		// results stays null when the answer has no "results" array. A result without
		// geometry.location throws JSONException out of search.
		JSONArray results = json.optJSONArray("results");
		if (results != null) {
			list.results = new ArrayList<Place>();
			for (int i = 0; i < results.length(); i++) {
				JSONObject item = results.getJSONObject(i);
				JSONObject loc = item.getJSONObject("geometry").getJSONObject("location");
				Place place = new Place();
				place.name = item.optString("name");
				place.geometry = new Place.Geometry();
				place.geometry.location = new Place.Location();
				place.geometry.location.lat = loc.getDouble("lat");
				place.geometry.location.lng = loc.getDouble("lng");
				list.results.add(place);
			}
		}
		return list;
	}
}
