/*
 * Checks the map screen, the pick-up search and the destination search, and what each screen hands
 * to the next. Helpers turn the map's markers and the list rows into strings, so a whole screen
 * can be compared in one assertion. Driver positions come from TaxiApi and places from the device
 * geocoder. Recent destinations persist in the PassengerDetails preferences, so picks made earlier
 * in a test change what later destination screens list. OneLineGeocoder changes how addresses
 * arrive and records whether lookups ran on the main thread.
 */
package com.soltania.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.soltania.passenger.server.ShadowPlacesGeocoder;
import com.soltania.passenger.server.TaxiApi;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 4-6: pick-up on the map with the nearest drivers, pick-up search, destination. */
public class PickUpTest extends AppTest {

	static GoogleMap map(GetCabActivity a) {
		// getMap on the fragment in R.id.map. The tests read markers from the map object directly
		// rather than from the screen.
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** Marker titles in map order; the passenger's marker (snippet "p") as "P lat,lng". */
	static List<String> markers(GetCabActivity a) {
		// Map order matters: tests expect index 0 to be the passenger and the drivers after it in
		// the order the screen added them.
		List<String> list = new ArrayList<String>();
		// The passenger marker is written with its coordinates, so a moved pick-up changes the
		// compared string. Driver markers are written by title.
		for (Marker m : map(a).getMarkers())
			list.add(m.getSnippet().equals("p") ? "P " + m.getPosition().latitude + "," + m.getPosition().longitude
					: m.getTitle());
		return list;
	}

	/** The rows of the search list: "name | lat,lng". */
	static List<String> rows(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.gointToLV);
		List<String> list = new ArrayList<String>();
		// A list with no adapter yet counts as empty instead of failing.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			// Each row view is built from the adapter, so the text is read even if the list has
			// not laid out its children.
			View row = lv.getAdapter().getView(i, null, lv);
			list.add(((TextView) row.findViewById(R.id.txtTitlejobs)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.reference)).getText());
		}
		return list;
	}

	static void search(Activity a, String what) {
		// The search is sent as the keyboard's search action, the same path as pressing search on
		// the keyboard.
		type(a, R.id.searchET, what);
		((TextView) a.findViewById(R.id.searchET)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	static void pick(Activity a, int i) {
		ListView lv = (ListView) a.findViewById(R.id.gointToLV);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	static GetCabActivity waitForDrivers(GetCabActivity a) throws Exception {
		// More than one marker means at least one driver has been drawn beside the passenger.
		waitUntil(() -> map(a).getMarkers().size() > 1);
		return a;
	}

	@Test
	public void mapShowsPickUpAndNearestDrivers() throws Exception {
		SharedPreferences pref = signIn();
		GetCabActivity a = waitForDrivers(Robolectric.buildActivity(GetCabActivity.class).setup().get());
		assertEquals("Sydney, NSW, Australia", text(a, R.id.pickUPTV));
		// Seven markers: the passenger at its stored pick-up, then six drivers.
		assertEquals("[P -33.8688,151.2093, James Wilson-=1, Priya Sharma-=2, Noah Kelly-=5, Sofia Rossi-=4, "
				+ "Liam Nguyen-=3, Mia Chen-=6]", markers(a).toString());

		// Driver 6 is moved far from the pick-up before a refresh, so the refreshed map leaves
		// that driver out and shows six markers.
		TaxiApi.moveDriver("6", -33.95, 150.9);
		a.findViewById(R.id.rightButton).performClick();
		waitUntil(() -> map(a).getMarkers().size() == 6);
		assertFalse(markers(a).contains("Mia Chen-=6"));

		// allow_section shows the centre pin and removes the passenger marker: 6 - 1 = 5 markers.
		// The pick-up then follows the camera instead.
		a.findViewById(R.id.allow_section).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.markerIV).getVisibility());
		assertEquals(5, markers(a).size());
		map(a).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33.8930, 151.2630), 17));
		waitUntil(() -> text(a, R.id.pickUPTV).startsWith("Bondi"));
		assertEquals("Bondi, NSW, Australia", text(a, R.id.pickUPTV));
		// pick_lat is compared with a tolerance of 0.002, while pick_lng must match as text. The
		// stored longitude therefore comes straight from the camera target.
		double lat = Double.parseDouble(pref.getString("pick_lat", "0"));
		assertEquals(-33.893, lat, 0.002);
		assertEquals("151.263", pref.getString("pick_lng", ""));

		// block_section hides the pin again and appends the passenger marker last, at the position
		// stored from the camera.
		a.findViewById(R.id.block_section).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.markerIV).getVisibility());
		assertEquals("P " + lat + ",151.263", markers(a).get(5));
	}

	@Test
	public void searchedPickUpComesBack() throws Exception {
		signIn();
		ActivityController<GetCabActivity> map = Robolectric.buildActivity(GetCabActivity.class).setup();
		GetCabActivity a = waitForDrivers(map.get());
		a.findViewById(R.id.pickUPTV).performClick();
		// The pick-up screen is started for a result with request code 111. That code must match
		// what the map screen expects back.
		ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(111, next.requestCode);
		Activity p = Robolectric.buildActivity(PickUpActivity.class, next.intent).setup().get();
		search(p, "bondi");
		assertEquals("[Bondi, NSW\nNew South Wales | , Bondi Junction, NSW\nNew South Wales | , "
				+ "Bondi Beach, NSW\nNew South Wales | ]", rows(p).toString());
		pick(p, 1);
		assertTrue(p.isFinishing());

		// The map is paused, stopped and restarted before receiveResult and resumed after,
		// following the lifecycle of a screen being returned to.
		map.pause().stop().restart();
		shadowOf(a).receiveResult(next.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		map.resume();
		assertEquals("Bondi Junction, NSW\nNew South Wales", text(a, R.id.pickUPTV));
		// the server got the new pick-up: its drivers come nearest to Bondi Junction first
		waitUntil(() -> markers(a).get(0).equals("P -33.893,151.247"));
		assertEquals("Sofia Rossi-=4", markers(a).get(1));
		assertEquals("Bondi Junction, NSW\nNew South Wales", text(a, R.id.pickUPTV));
	}

	@Test
	public void destinationGoesOnToBooking() throws Exception {
		signIn();
		GetCabActivity a = waitForDrivers(Robolectric.buildActivity(GetCabActivity.class).setup().get());
		a.findViewById(R.id.getCabBT).performClick();
		Intent goingTo = shadowOf(a).getNextStartedActivity();
		Activity g = Robolectric.buildActivity(GoingToActivity.class, goingTo).setup().get();
		// There are no rows before any search, since no recent places are stored yet in this test.
		assertEquals("[]", rows(g).toString());
		search(g, "bondi");
		waitUntil(() -> rows(g).size() > 0);
		assertEquals("[Bondi Junction, NSW, Australia | -33.893,151.247, Bondi, NSW, Australia | -33.893,151.263, "
				+ "Bondi Beach, NSW, Australia | -33.8908,151.2743]", rows(g).toString());
		// Row 1 of the three results is the plain suburb. The booking screen must receive its
		// longitude as the string 151.263.
		pick(g, 1);
		Activity opt = Robolectric.buildActivity(GetCabOptActivity.class, waitForStart(g)).setup().get();
		assertEquals("Sydney, NSW, Australia", text(opt, R.id.sourceET));
		assertEquals("Bondi, NSW, Australia", text(opt, R.id.destinationET));
		assertEquals("151.263", opt.getIntent().getStringExtra("dropLng"));

		// the place is now a recent one, chosen again without a search
		Activity g2 = Robolectric.buildActivity(GoingToActivity.class, goingTo).setup().get();
		assertEquals("[Bondi, NSW, Australia | -33.893,151.263]", rows(g2).toString());
		pick(g2, 0);
		assertEquals("Bondi, NSW, Australia", waitForStart(g2).getStringExtra("destination"));
	}

	/** Searches and picks each place on the destination screen; answers the recent places shown next. */
	static List<String> recentAfter(String... places) throws Exception {
		for (String place : places) {
			Activity g = Robolectric.buildActivity(GoingToActivity.class).setup().get();
			search(g, place);
			// Waits for the search dialog to close so the result rows are present.
			waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
			int row = 0;
			// A row matches when its text starts with the place name and a comma, ignoring case,
			// so a search answering several suburbs picks the exact one. With no match, get runs
			// past the end and throws IndexOutOfBoundsException.
			while (!rows(g).get(row).toLowerCase().startsWith(place.toLowerCase() + ",")) {
				row++;
			}
			pick(g, row);
		}
		return rows(Robolectric.buildActivity(GoingToActivity.class).setup().get());
	}

	@Test
	public void recentPlacesKeepTheLastFiveWithoutRepeats() throws Exception {
		signIn();
		assertEquals("[Bondi, NSW, Australia | -33.893,151.263, Glebe, NSW, Australia | -33.88,151.185, "
				+ "Manly, NSW, Australia | -33.797,151.288]", recentAfter("Bondi", "bondi", "Glebe", "Manly", "Glebe").toString());
		assertEquals("[Glebe, NSW, Australia | -33.88,151.185, Manly, NSW, Australia | -33.797,151.288, "
				+ "Ultimo, NSW, Australia | -33.8792,151.1972, Newtown, NSW, Australia | -33.898,151.179, "
				+ "Pyrmont, NSW, Australia | -33.8697,151.1947]", recentAfter("Ultimo", "Newtown", "Pyrmont").toString());
	}

	@Test
	public void locationAndSearchProblemsAreShown() throws Exception {
		signIn();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(lm).setProviderEnabled(provider, false);
		}
		Robolectric.buildActivity(GetCabActivity.class).setup();
		assertTrue(dialogShows("Location is turned off. Do you want to open the location settings?"));

		// location on, but no fix yet: the map waits for the first one
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(lm).setProviderEnabled(provider, true);
			// With no last known location the screen starts without a fix and reports that by
			// toast, then waits for updates.
			shadowOf(lm).setLastKnownLocation(provider, null);
		}
		GetCabActivity a = Robolectric.buildActivity(GetCabActivity.class).setup().get();
		assertEquals("failed to get current lat long.", toast());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-33.8592);
		fix.setLongitude(151.2081);
		fix.setTime(System.currentTimeMillis());
		// The simulated fix reaches the screen's location listener, which sets the pick-up and
		// loads the drivers around it.
		shadowOf(lm).simulateLocation(fix);
		waitForDrivers(a);
		assertEquals("P -33.8592,151.2081", markers(a).get(0));
		assertEquals("The Rocks, NSW, Australia", text(a, R.id.pickUPTV));

		Activity p = Robolectric.buildActivity(PickUpActivity.class).setup().get();
		search(p, "bondi");
		// A failed search right after a good one must empty the list, not leave the earlier rows.
		search(p, "Atlantis");
		assertTrue(dialogShows("Address not found matching for your search text."));
		assertEquals("[]", rows(p).toString()); // no row of the last search stays, with its address gone
		// One recent place is stored in the form name*lat,lng, so the destination list starts with
		// a row that the failed search must clear.
		app.getSharedPreferences("PassengerDetails", 0).edit().putString("last_five_places", "Bondi, NSW, Australia*-33.893,151.263")
				.commit();
		Activity g = Robolectric.buildActivity(GoingToActivity.class).setup().get();
		search(g, "Atlantis");
		waitUntil(() -> dialogShows("Sorry no places found. Try to change the types of places"));
		ListView lv = (ListView) g.findViewById(R.id.gointToLV);
		lv.layout(0, 0, lv.getWidth(), lv.getHeight() + 1); // the list lays out again without the cleared recents
		assertEquals("[]", rows(g).toString());
	}

	/** The device's geocoder as many phones answer: the whole address on one line. It notes calls on the main thread. */
	@Implements(Geocoder.class)
	public static class OneLineGeocoder extends ShadowPlacesGeocoder {
		static boolean askedOnMainThread;

		@Implementation
		protected List<Address> getFromLocationName(String locationName, int maxResults) {
			// The |= keeps true once any call has run on the main looper. A test must reset it to
			// false before the calls it means to check.
			askedOnMainThread |= Looper.getMainLooper().isCurrentThread();
			List<Address> list = super.getFromLocationName(locationName, maxResults);
			// The superclass's addresses are changed in place before being returned.
			for (Address a : list) {
				a.setAddressLine(0, a.getAddressLine(0) + ", " + a.getAddressLine(1));
				a.setAddressLine(1, null);
			}
			return list;
		}
	}

	@Test
	@Config(shadows = OneLineGeocoder.class)
	public void searchesTakeAddressesOfOneLineAndDestinationsAreLookedUpInTheBackground() throws Exception {
		Activity p = Robolectric.buildActivity(PickUpActivity.class).setup().get();
		search(p, "bondi");
		assertEquals(3, rows(p).size());
		pick(p, 1);
		// Row 1's longitude is returned as the double extra "long" in the pick-up screen's result
		// intent.
		assertEquals(151.247, shadowOf(p).getResultIntent().getDoubleExtra("long", 0), 0);

		// The flag is reset after the pick-up search, so only the destination screen's lookups are
		// checked for running off the main thread.
		OneLineGeocoder.askedOnMainThread = false;
		Activity g = Robolectric.buildActivity(GoingToActivity.class).setup().get();
		search(g, "bondi");
		waitUntil(() -> rows(g).size() > 0);
		assertEquals(3, rows(g).size());
		assertFalse(OneLineGeocoder.askedOnMainThread);
	}
}
