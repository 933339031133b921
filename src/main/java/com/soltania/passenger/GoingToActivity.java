/*
 * Lets a passenger choose a drop-off place and passes it on to GetCabOptActivity. On start, the
 * list shows recently picked places read from the "last_five_places" preference. Pressing the
 * keyboard's search action clears the list and runs LoadCities, which fetches city predictions and
 * geocodes each one in the background, then fills the list on the UI thread. Tapping a row reads
 * the name and the hidden "lat,lng" text back from the row's views, records the pick only after a
 * search, and forwards destination, dropLat and dropLng inside the caller's extras. Every row is a
 * map with "name" and "latlong" keys, and the click handler depends on both; pDialog and
 * alertDialog are shared by the tasks and onPause.
 */
package com.soltania.passenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.soltania.passenger.adapter.PassengerAdapter;
import com.soltania.passenger.helper.GPSTracker;
import com.soltania.passenger.helper.GooglePlaces;
import com.soltania.passenger.helper.JSONParser;
import com.soltania.passenger.helper.Place;
import com.soltania.passenger.helper.PlacesList;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoingToActivity extends Activity implements View.OnClickListener {

	private Button leftTitleButton;
	private TextView titleTV;
	private EditText searchET;
	/**
	 * Parallel arrays filled only by simplePerformSearch: the label and the "lat,lng" text for the
	 * same address sit at the same index.
	 */
	private String optionList[];
	private String optionLocation[];
	private ListView goingToLV;
	private GPSTracker gps;
	/**
	 * Starts false and becomes true once a search runs, so tapping a row that came from the stored
	 * recent list does not record it again.
	 */
	private boolean enterListBool;
	private SharedPreferences pref;
	private SharedPreferences.Editor edit;
	private Bundle bundle;
	private PassengerAdapter adapter;
	private AlertDialog alertDialog;
	private PlacesList nearPlaces;
	private ProgressDialog pDialog;
	private GooglePlaces googlePlaces;
	/**
	 * Backing rows for every adapter built here. performSearch clears them before a new query, and
	 * the tasks only append to them.
	 */
	private ArrayList<HashMap<String, String>> placesListItems = new ArrayList<HashMap<String, String>>();
	private ArrayList<Address> addresses;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// for custom title bar
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_going_to);
		// showing custom title bar
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		leftTitleButton = (Button) findViewById(R.id.leftButton);
		leftTitleButton.setVisibility(View.VISIBLE);
		leftTitleButton.setBackgroundResource(R.drawable.ic_back);
		leftTitleButton.setOnClickListener(this);

		titleTV = (TextView) findViewById(R.id.titleText);
		titleTV.setVisibility(View.VISIBLE);
		titleTV.setText("Cab Cue");

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/ABEAKRG.TTF");
		titleTV.setTypeface(tf);
		
		// calling method initialization for initialization
		this.initialization();

		// May be null when no extras were passed. When present it is reused in the click handler,
		// so the caller's extras travel on alongside the destination.
		bundle = getIntent().getExtras();

		// setListViewWithSearch sets an adapter only when something is stored, so clearing first
		// leaves an empty list when nothing is.
		goingToLV.setAdapter(null);

		this.setListViewWithSearch();
		
		// List view click event
		goingToLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Shown and dismissed within the same UI-thread call, around the preference write
				// and activity start.
				ProgressDialog pd = new ProgressDialog(GoingToActivity.this);
				pd.show();
				// getting values from selected ListItem
				String latLong = ((TextView) view.findViewById(R.id.reference))
						.getText().toString();
				String loc = ((TextView) view.findViewById(R.id.txtTitlejobs))
						.getText().toString();

				// Only picks made after a search are stored, so the recent list grows only from
				// search results.
				if (enterListBool)
					enterPlaceToList(loc, latLong);

				if (bundle != null) {
					bundle.putString("destination", loc);
					// The reference view holds "lat,lng", so index 0 is latitude and index 1 is
					// longitude. For example, "-33.86,151.2" gives dropLat "-33.86" and dropLng
					// "151.2".
					String myLatLong[] = latLong.split(",");
					bundle.putString("dropLat", myLatLong[0]);
					bundle.putString("dropLng", myLatLong[1]);
				} else {
					bundle = new Bundle();
					bundle.putString("destination", loc);
					String myLatLong[] = latLong.split(",");
					bundle.putString("dropLat", myLatLong[0]);
					bundle.putString("dropLng", myLatLong[1]);
				}

				Intent gotDest = new Intent(GoingToActivity.this,
						GetCabOptActivity.class);
				gotDest.putExtras(bundle);
				startActivity(gotDest);
				// finish() removes this screen, so going back from GetCabOptActivity does not
				// return here.
				finish();
				pd.dismiss();
			}
		});
	}

	/**
	 * initialization method for our member variables
	 */
	public void initialization() {

		// initializing the widgets
		searchET = (EditText) findViewById(R.id.searchET);
		goingToLV = (ListView) findViewById(R.id.gointToLV);

		// The same preference file holds the recent places. Each write below uses commit(), which
		// writes synchronously before the activity moves on.
		pref = getSharedPreferences("PassengerDetails", MODE_PRIVATE);
		edit = pref.edit();
		
		enterListBool = false;

		gps = new GPSTracker(this);
		// using listener for search edittext
		searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the IME search action starts a search; returning false for other actions
				// leaves their default handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					GoingToActivity.this.performSearch();
					return true;
				}
				return false;
			}
		});

	}

	/**
	 * perform the search with giving the input in search eidtext box
	 */
	private void performSearch() {
		Log.d("perform", "Search");
		enterListBool = true;
		// The list is cleared before the new query because LoadCities appends to it rather than
		// replacing it.
		placesListItems.clear();
		// The list lets go of the cleared rows, so a search that ends without any shows none.
		goingToLV.setAdapter(null);
		String value = searchET.getText().toString();
		new LoadCities().execute(value);

	}

	/**
	 * enter the place details to list
	 * 
	 * @param name
	 * @param latLong
	 */
	private void enterPlaceToList(String name, String latLong) {

		// Stored format: entries joined by "=", each entry "name*lat,lng", oldest first, for
		// example "Sydney*-33.8,151.2=Perth*-31.9,115.8".
		String str = pref.getString("last_five_places", "");
		Log.d("place details are ", str);
		if (!str.equals("")) {
			// checking if the location is already in list or not
			// A name already stored (case-insensitive) leaves the list unchanged, so a
			// repeated pick is neither duplicated nor moved to the end.
			String storedArray[] = str.split("=");

			for (int i = 0; i < storedArray.length; i++) {
				// "*" is a regex metacharacter for split, so it is escaped; index 0 is the stored
				// name.
				String secondArray[] = storedArray[i].split("\\*");
				if (secondArray[0].equalsIgnoreCase(name)) {
					Log.d("matched", secondArray[0]);
					return;
				}
			}

			// now first checking if the string have less than five entries
			if (str.contains("=")) {
				String tempArray[] = str.split("=");
				if (tempArray.length < 5) {
					String finalStr = str + "=" + name + "*" + latLong;
					edit.putString("last_five_places", finalStr).commit();
				} else {
					// more than five entries are present
					str = str.replace(tempArray[0] + "=", "");
					String finalStr = str + "=" + name + "*" + latLong;
					edit.putString("last_five_places", finalStr).commit();
				}
			} else {
				String finalStr = str + "=" + name + "*" + latLong;
				edit.putString("last_five_places", finalStr).commit();
			}
		} else {
			// blank condition
			String finalStr = name + "*" + latLong;
			edit.putString("last_five_places", finalStr).commit();
		}
		// Logs str, which is the value before the append (minus the dropped oldest entry when the
		// list was full), not the newly saved string.
		Log.d("place detail :", str);
	}

	/**
	 * setting the list view just when the activity is loading
	 */
	private void setListViewWithSearch() {
		// Rebuilds rows from the stored string in stored order, so the oldest pick appears first.
		String str = pref.getString("last_five_places", "");
		Log.d("place details are ", str);

		if (!str.equals("")) {
			if (str.contains("=")) {
				String tempArray[] = str.split("=");

				for (int i = 0; i < tempArray.length; i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					// Each entry must contain "*"; index 1 is the "lat,lng" text the click handler
					// later splits.
					String mainArray[] = tempArray[i].split("\\*");
					map.put("name", mainArray[0]);
					map.put("latlong", mainArray[1]);
					placesListItems.add(map);
				}

			} else {
				// one entry only
				HashMap<String, String> map = new HashMap<String, String>();
				String mainArray[] = str.split("\\*");
				map.put("name", mainArray[0]);
				map.put("latlong", mainArray[1]);
				placesListItems.add(map);
			}

			// "latlong" is bound to the hidden reference view and "name" to the title view. The
			// click handler reads these two views back, so keys and ids must stay paired in this
			// order.
			ListAdapter adapter = new SimpleAdapter(GoingToActivity.this,
					placesListItems, R.layout.list_view_item_going_to,
					new String[] { "latlong", "name" }, new int[] {
							R.id.reference, R.id.txtTitlejobs });
			goingToLV.setAdapter(adapter);
		}

	}

	/**
	 * Geocodes the search text on the calling thread, asking for up to 20 matches, and turns each
	 * match into a labelled row with coordinates.
	 */
	private void simplePerformSearch() {
		enterListBool = true;

		String value = searchET.getText().toString();
		Log.d("value", value);
		Geocoder geoCoder = new Geocoder(getBaseContext(), Locale.getDefault());

		// loading the list with whatever data available
		addresses = new ArrayList<>();

		try {
			List<Address> tempAddresses = geoCoder.getFromLocationName(value, 20);
			if (tempAddresses.size() > 0) {

				addresses.addAll(tempAddresses);

				optionList = new String[tempAddresses.size()];
				optionLocation = new String[tempAddresses.size()];

				int ii = 0;
				for (Address address : tempAddresses) {
					String finalAdd = "";
					String firstAdd = address.getSubLocality();
					String tempArray1[] = address.getAddressLine(0).split(",");
					if (firstAdd == null) {
						if (tempArray1 != null) {
							firstAdd = tempArray1[tempArray1.length - 1];
						}
					}
					String secondAdd = address.getSubAdminArea();
					String tempArray2[] = address.getAddressLine(1) == null ? null : address.getAddressLine(1).split(",");
					if (secondAdd == null) {
						if (tempArray2 != null) {
							secondAdd = tempArray2[0];
						}
					}
					finalAdd += firstAdd + ", ";
					finalAdd += secondAdd + "\n";
					finalAdd += address.getAdminArea();

					optionList[ii] = finalAdd;
					// Coordinates default to 0 so a failing getter still yields a "lat,lng" string
					// that splits into two parts.
					double lat = 0;
					double lng = 0;
					try {
						lat = address.getLatitude();
						lng = address.getLongitude();
					} catch (Exception e) {
						lat = 0;
					}

					optionLocation[ii] = lat + "," + lng;

					Log.d("Addresses :  ", "address: " + finalAdd + " Lat: "
							+ address.getLatitude() + " Long: "
							+ address.getLongitude());

					// ii is advanced before the map is built, so ii - 1 points at the entry just
					// filled.
					ii++;

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("latlong", optionLocation[ii - 1]);
					map.put("name", finalAdd);

					placesListItems.add(map);
				}

				// The adapter wraps the accumulated placesListItems, which this method does not
				// clear, so any earlier rows stay ahead of the new ones.
				ListAdapter adapter = new SimpleAdapter(GoingToActivity.this,
						placesListItems, R.layout.list_view_item_going_to,
						new String[] { "latlong", "name" }, new int[] {
								R.id.reference, R.id.txtTitlejobs });
				goingToLV.setAdapter(adapter);

			} else {
				// there is no address for the given search queary
				createDialog(
						"Address not found matching for your search text.",
						"CabCue");
			}
		} catch (Exception e) {
			// Geocoder failures, including IOException, are only logged; the list and the dialogs
			// are left as they were.
			e.printStackTrace();
		}

	}

	/**
	 * method to show the cutsom dialog
	 */
	private void createDialog(String msg, String title) {
		// The dialog cannot be cancelled and closes only through OK. It is kept in the field so
		// onPause can dismiss it.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(msg);
		alertDialog.setTitle(title);
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		this.alertDialog = alertDialog.create();
		this.alertDialog.show();
	}

	// ON PAUSE AVOID CRASHING
	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing the dialog on pause keeps it from outliving the activity window when the
		// screen leaves the foreground.
		if(alertDialog != null)
			if(alertDialog.isShowing())
				alertDialog.dismiss();
	}
	
	
	@Override
	public void onClick(View v) {
		// Opens GetCabActivity without finishing this activity, so this screen stays on the back
		// stack.
		if (v == leftTitleButton) {
			Intent back = new Intent(this, GetCabActivity.class);
			startActivity(back);
		}

	}

	/**
	 * Runs with the search text: onPreExecute shows pDialog on the UI thread, doInBackground does
	 * the network request and the geocoding, and onPostExecute turns OK predictions into rows or
	 * shows a dialog for the status.
	 */
	class LoadCities extends AsyncTask<String, String, JSONObject> {

		/** The address found for each prediction's description, filled in doInBackground. */
		HashMap<String, List<Address>> geocoded = new HashMap<String, List<Address>>();

		/**
		 * Before starting background thread Show Progress Dialog
		 * */

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(GoingToActivity.this);
			pDialog.setMessage(Html.fromHtml("<b>Search</b><br/>Loading Places..."));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * getting Places Response from URL
		 * */

		@Override
		protected JSONObject doInBackground(String... args) {
			String input;
			try {
				// The query is URL-encoded so spaces and symbols survive in the query string; the
				// raw text is used if UTF-8 is reported unsupported.
				input = URLEncoder.encode(args[0], "UTF-8");
			} catch (UnsupportedEncodingException e) {
				input = args[0];
			}
			// Asks the Places autocomplete service for city-type predictions, restricted by the
			// country component in the query string.
			String url = "https://maps.googleapis.com/maps/api/place/autocomplete/json?input="
					+ input
					+ "&types=(cities)&sensor=true&key=YOUR_API_KEY&components=country:au";
			Log.d("url is", url);
			JSONObject placesResponse;
			try {

				// Any exception leaves the response null, which onPostExecute reports with the
				// "Response is null" dialog.
				placesResponse = callService(url);

			} catch (Exception e) {

				e.printStackTrace();
				placesResponse = null;
			}

			// Each prediction is geocoded here, off the UI thread. One the geocoder cannot reach
			// gets no address, so it is left out of the list like one it cannot resolve.
			Geocoder geoCoder = new Geocoder(getBaseContext(), Locale.getDefault());
			// A null response or a missing "predictions" array skips the loop, leaving geocoded
			// empty.
			JSONArray predictions = placesResponse == null ? null : placesResponse.optJSONArray("predictions");
			for (int i = 0; predictions != null && i < predictions.length(); i++) {
				String place = predictions.optJSONObject(i).optString("description");
				try {
					// Keyed by description, so repeated descriptions share one lookup; at most one
					// address is requested per prediction.
					geocoded.put(place, geoCoder.getFromLocationName(place, 1));
				} catch (IOException e) {
					e.printStackTrace();
					geocoded.put(place, new ArrayList<Address>());
				}
			}
			return placesResponse;
		}

		/**
		 * After completing background task Dismiss Progress Dialog and show the
		 * data in UI
		 * **/

		@Override
		protected void onPostExecute(JSONObject result) {

			String status = "";
			if (result != null) {
				try {
					// A missing status or field throws here; the catch below only logs it, and
					// pDialog is still dismissed afterwards.
					status = result.getString("status");
					if (status.equals("OK")) {
						JSONArray predictions = result
								.getJSONArray("predictions");
						for (int i = 0; i < predictions.length(); i++) {
							JSONObject child = predictions.getJSONObject(i);
							String place = child.getString("description");

							// Each prediction was geocoded to one address in doInBackground to get coordinates for
							// the row. Predictions the geocoder cannot resolve are left out of the
							// list.
							List<Address> tempAddresses = geocoded.get(place);
							// The size check comes before the add, so rows can reach 21. At size
							// 20 one more row is added, and later predictions are skipped without
							// stopping the loop.
							if (placesListItems.size() <= 20) {
								if (tempAddresses.size() > 0) {
									HashMap<String, String> map = new HashMap<String, String>();
									Address address = tempAddresses.get(0);
									String latLong = address.getLatitude() + ","
											+ address.getLongitude();
									map.put("latlong", latLong);
									map.put("name", place);
									placesListItems.add(map);
								}
							}

						}

						// The adapter is set even when no prediction resolved, which leaves an
						// empty list with no dialog.
						ListAdapter adapter = new SimpleAdapter(
								GoingToActivity.this, placesListItems,
								R.layout.list_view_item_going_to, new String[] {
										"latlong", "name" }, new int[] {
										R.id.reference, R.id.txtTitlejobs });

						// setting the list view with adapter
						goingToLV.setAdapter(adapter);
					} else if (status.equals("ZERO_RESULTS")) {
						// Zero results found
						createDialog(
								"Sorry no places found. Try to change the types of places",
								"Near Places");
					} else if (status.equals("OVER_QUERY_LIMIT")) {
						createDialog(
								"Sorry query limit to google places is reached",
								"Places Error");
					} else if (status.equals("REQUEST_DENIED")) {
						createDialog(
								"Sorry error occured. Request is denied",
								"Places Error");
					} else if (status.equals("INVALID_REQUEST")) {
						createDialog(
								"Sorry error occured. Invalid Request",
								"Places Error");
					} else {
						createDialog("Sorry error occured.",
								"Places Error");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {

				createDialog("Response is null", "Error");

			}

			// This runs after either branch because exceptions above are caught, so the progress
			// dialog does not stay on screen.
			if (pDialog.isShowing())
				pDialog.dismiss();
		}

	}

	/**
	 * Searches for places matching a name around the GPS position within a 200000 m (200 km)
	 * radius, storing the result in the shared nearPlaces field, then fills rows from it.
	 */
	class LoadPlaces extends AsyncTask<String, String, String> {

		String placeName;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(GoingToActivity.this);
			pDialog.setMessage(Html.fromHtml("<b>Search</b><br/>Loading Places..."));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * getting Places JSON
		 * **/
		protected String doInBackground(String... args) {
			// creating Places class object
			placeName = args[0];
			googlePlaces = new GooglePlaces();

			// Radius in meters
			double radius = 200000;
			try {
				// Failures are only logged, so nearPlaces keeps whatever value it held before.
				nearPlaces = googlePlaces.search(gps.getLatitude(),
						gps.getLongitude(), radius, placeName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * After completing background task Dismiss Progress Dialog and show the
		 * data in UI
		 * **/
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after getting all products
			pDialog.dismiss();
			// onPostExecute already runs on the UI thread, so this Runnable executes immediately.
			runOnUiThread(new Runnable() {
				public void run() {
					/**
					 * Updating parsed JSON data into ListView
					 * */
					String status = nearPlaces.status;
					if (status.equals("OK")) {
						if (nearPlaces.results != null) {

							// loop through all the places
							for (Place p : nearPlaces.results) {

								// places
								if (placesListItems.size() <= 20) {
									HashMap<String, String> map = new HashMap<String, String>();
									Place.Location loc = p.geometry.location;
									String latLong = loc.lat + "," + loc.lng;
									map.put("latlong", latLong);
									map.put("name", p.name);

									placesListItems.add(map);
								} else {
									break;
								}

							}

							ListAdapter adapter = new SimpleAdapter(
									GoingToActivity.this, placesListItems,
									R.layout.list_view_item_going_to,
									new String[] { "latlong", "name" },
									new int[] { R.id.reference,R.id.txtTitlejobs });

							// setting the list view with adapter
							goingToLV.setAdapter(adapter);

						}
					} else if (status.equals("ZERO_RESULTS")) {
						// Zero results found
						createDialog(
								"Sorry no places found. Try to change the types of places",
								"Near Places");
					} else if (status.equals("UNKNOWN_ERROR")) {
						createDialog("Sorry unknown error occured.",
								"Places Error");
					} else if (status.equals("OVER_QUERY_LIMIT")) {
						createDialog(
								"Sorry query limit to google places is reached",
								"Places Error");
					} else if (status.equals("REQUEST_DENIED")) {
						createDialog(
								"Sorry error occured. Request is denied",
								"Places Error");
					} else if (status.equals("INVALID_REQUEST")) {
						createDialog(
								"Sorry error occured. Invalid Request",
								"Places Error");
					} else {
						createDialog("Sorry error occured.",
								"Places Error");
					}
				}
			});

		}

	}

	/**
	 * Method to call any service
	 * 
	 * @param url
	 * @return the json response of the service
	 */
	public JSONObject callService(String url) {
		// Runs on the caller's thread; LoadCities calls it from doInBackground, so the network
		// fetch stays off the UI thread. The parsed object is logged and returned as the parser
		// gave it.
		JSONParser jParser = new JSONParser();
		Log.d("URL PATH", url);
		JSONObject jsonObject = jParser.getJSONFromUrl(url);
		Log.e("", "" + jsonObject);
		return jsonObject;
	}
}
