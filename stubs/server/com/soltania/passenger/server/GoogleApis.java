/*
 * Replacement for Google's web APIs (Distance Matrix, Places Autocomplete, Places Nearby Search)
 * as the app calls them. It is not Google's service: it answers from the small list of places in
 * stubs/server/data/places.csv, with great-circle distances at a set driving speed.
 */
package com.soltania.passenger.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleApis {

	/** Driving speed used for the durations, km/h. */
	static final double SPEED_KMH = 40;
	private static List<Place> places;
	/** While down, every call answers 404, as when the service cannot be reached. */
	public static volatile boolean down;

	/** One entry of the places list. */
	public static class Place {
		public final String name, state, stateName;
		public final double lat, lng;

		Place(String name, String state, double lat, double lng) {
			this.name = name;
			this.state = state;
			this.stateName = stateName(state);
			this.lat = lat;
			this.lng = lng;
		}

		/** "Name, State, Australia" */
		public String description() {
			return name + ", " + state + ", Australia";
		}

		/**
		 * How well a name as the app sends it (any case, spaces and punctuation kept or stripped)
		 * names this place: 0 not at all, higher is better. The name must be followed by nothing
		 * but the state, the state's full name or "Australia" (e.g. "BondiNSWAustralia").
		 */
		int exactScore(String text) {
			String q = norm(text), n = norm(name);
			for (int i = q.indexOf(n); i >= 0 && n.length() > 0; i = q.indexOf(n, i + 1)) {
				String rest = q.substring(i + n.length());
				while (rest.length() > 0) {
					String t = rest.startsWith(norm(state)) ? norm(state)
							: rest.startsWith(norm(stateName)) ? norm(stateName)
							: rest.startsWith("australia") ? "australia" : null;
					if (t == null || t.length() == 0)
						break;
					rest = rest.substring(t.length());
				}
				if (rest.length() == 0)
					return n.length() + (i == 0 ? 1000 : 1);
			}
			return 0;
		}

		/** Great-circle distance in metres. */
		public double metresTo(double lat2, double lng2) {
			return metres(lat, lng, lat2, lng2);
		}
	}

	/** Great-circle distance in metres (haversine, mean earth radius). */
	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static String stateName(String s) {
		String[] names = { "NSW", "New South Wales", "VIC", "Victoria", "QLD", "Queensland", "SA", "South Australia",
				"WA", "Western Australia", "TAS", "Tasmania", "NT", "Northern Territory", "ACT",
				"Australian Capital Territory" };
		for (int i = 0; i < names.length; i += 2)
			if (names[i].equalsIgnoreCase(s))
				return names[i + 1];
		return s;
	}

	/** Lower-case letters and digits only. */
	static String norm(String s) {
		return s == null ? "" : s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
	}

	/** The places of stubs/server/data/places.csv (name,state,lat,lng; '#' lines and the header skipped). */
	public static synchronized List<Place> places() {
		if (places == null) {
			List<Place> list = new ArrayList<Place>();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						new FileInputStream(new File("stubs/server/data/places.csv")), "UTF-8"));
				for (String line; (line = in.readLine()) != null;) {
					String[] f = line.split(",");
					if (line.startsWith("#") || f.length < 4 || f[0].equals("name"))
						continue;
					list.add(new Place(f[0].trim(), f[1].trim(), Double.parseDouble(f[2].trim()),
							Double.parseDouble(f[3].trim())));
				}
				in.close();
			} catch (Exception e) {
				throw new RuntimeException("cannot read stubs/server/data/places.csv", e);
			}
			places = Collections.unmodifiableList(list);
		}
		return places;
	}

	/** The place best named by text, or null. */
	public static Place byName(String text) {
		Place best = null;
		int bestScore = 0;
		for (Place p : places()) {
			int s = p.exactScore(text);
			if (s > bestScore) {
				best = p;
				bestScore = s;
			}
		}
		return best;
	}

	/** Places sorted by distance from lat,lng, those within maxMetres only. */
	public static List<Place> nearest(final double lat, final double lng, double maxMetres) {
		List<Place> list = new ArrayList<Place>();
		for (Place p : places())
			if (p.metresTo(lat, lng) <= maxMetres)
				list.add(p);
		Collections.sort(list, new Comparator<Place>() {
			public int compare(Place a, Place b) {
				return Double.compare(a.metresTo(lat, lng), b.metresTo(lat, lng));
			}
		});
		return list;
	}

	/** {lat, lng} of a "lat,lng" text, or null. */
	static double[] latLng(String s) {
		String[] f = s.trim().split("\\s*,\\s*");
		try {
			return f.length == 2 ? new double[] { Double.parseDouble(f[0]), Double.parseDouble(f[1]) } : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Answers one GET request whose path starts with /maps/api/.
	 * 
	 * @param query the URL-decoded query parameters
	 * @return the JSON text of the answer, or null (404) while down
	 */
	public static String answer(String path, Map<String, String> query) {
		try {
			if (down)
				return null;
			if (path.startsWith("/maps/api/distancematrix/"))
				return distanceMatrix(query.get("origins"), query.get("destinations")).toString();
			if (path.startsWith("/maps/api/place/autocomplete/"))
				return autocomplete(query.get("input")).toString();
			if (path.startsWith("/maps/api/place/nearbysearch/"))
				return nearbySearch(query.get("location"), query.get("radius"), query.get("name")).toString();
			return new JSONObject().put("status", "INVALID_REQUEST").put("error_message", "unknown API " + path).toString();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** origins and destinations: "|"-separated, each "lat,lng" or a place name. */
	static JSONObject distanceMatrix(String origins, String destinations) throws JSONException {
		JSONObject out = new JSONObject();
		if (origins == null || origins.trim().length() == 0 || destinations == null || destinations.trim().length() == 0)
			return out.put("status", "INVALID_REQUEST").put("rows", new JSONArray())
					.put("origin_addresses", new JSONArray()).put("destination_addresses", new JSONArray());
		String[] from = origins.split("\\|"), to = destinations.split("\\|");
		JSONArray rows = new JSONArray(), fromAddr = new JSONArray(), toAddr = new JSONArray();
		double[][] fromPos = new double[from.length][], toPos = new double[to.length][];
		for (int i = 0; i < from.length; i++)
			fromPos[i] = position(from[i], fromAddr);
		for (int j = 0; j < to.length; j++)
			toPos[j] = position(to[j], toAddr);
		for (int i = 0; i < from.length; i++) {
			JSONArray elements = new JSONArray();
			for (int j = 0; j < to.length; j++) {
				JSONObject e = new JSONObject();
				if (fromPos[i] == null || toPos[j] == null) {
					elements.put(e.put("status", "NOT_FOUND"));
					continue;
				}
				double m = metres(fromPos[i][0], fromPos[i][1], toPos[j][0], toPos[j][1]);
				long secs = Math.round(m / (SPEED_KMH / 3.6));
				e.put("distance", new JSONObject().put("text", distanceText(m)).put("value", Math.round(m)));
				e.put("duration", new JSONObject().put("text", durationText(secs)).put("value", secs));
				elements.put(e.put("status", "OK"));
			}
			rows.put(new JSONObject().put("elements", elements));
		}
		return out.put("destination_addresses", toAddr).put("origin_addresses", fromAddr).put("rows", rows).put("status", "OK");
	}

	/** Position of "lat,lng" or of a place name; adds its address text to addresses. */
	private static double[] position(String s, JSONArray addresses) {
		double[] ll = latLng(s);
		if (ll != null) {
			List<Place> near = nearest(ll[0], ll[1], 50000);
			addresses.put(near.isEmpty() ? s.trim() : near.get(0).description());
			return ll;
		}
		Place p = byName(s);
		addresses.put(p == null ? "" : p.description());
		return p == null ? null : new double[] { p.lat, p.lng };
	}

	static String distanceText(double m) {
		return m < 1000 ? Math.round(m) + " m" : String.format(Locale.US, "%.1f km", m / 1000);
	}

	static String durationText(long secs) {
		long mins = Math.max(1, Math.round(secs / 60.0)), h = mins / 60;
		String m = (mins % 60) + ((mins % 60) == 1 ? " min" : " mins");
		return h == 0 ? m : h + (h == 1 ? " hour" : " hours") + (mins % 60 == 0 ? "" : " " + m);
	}

	/** Places whose name starts with input, any case. */
	static JSONObject autocomplete(String input) throws JSONException {
		JSONObject out = new JSONObject();
		JSONArray predictions = new JSONArray();
		if (input == null || input.trim().length() == 0)
			return out.put("predictions", predictions).put("status", "INVALID_REQUEST");
		String in = input.trim().toLowerCase(Locale.US);
		for (Place p : places())
			if (p.name.toLowerCase(Locale.US).startsWith(in))
				predictions.put(new JSONObject().put("description", p.description()));
		return out.put("predictions", predictions).put("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS");
	}

	/** Places within radius metres of location ("lat,lng") whose name contains name (any case), nearest first. */
	static JSONObject nearbySearch(String location, String radius, String name) throws JSONException {
		JSONObject out = new JSONObject();
		JSONArray results = new JSONArray();
		double[] ll = location == null ? null : latLng(location);
		double r;
		try {
			r = Double.parseDouble(radius);
		} catch (Exception e) {
			r = -1;
		}
		if (ll == null || r <= 0)
			return out.put("results", results).put("status", "INVALID_REQUEST").put("html_attributions", new JSONArray());
		String n = name == null ? "" : name.trim().toLowerCase(Locale.US);
		for (Place p : nearest(ll[0], ll[1], r))
			if (p.name.toLowerCase(Locale.US).contains(n) && results.length() < 20)
				results.put(new JSONObject().put("name", p.name)
						.put("geometry", new JSONObject().put("location", new JSONObject().put("lat", p.lat).put("lng", p.lng)))
						.put("vicinity", p.state + ", Australia"));
		return out.put("html_attributions", new JSONArray()).put("results", results)
				.put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS");
	}
}
