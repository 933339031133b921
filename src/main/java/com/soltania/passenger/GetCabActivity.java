/*
 * Shows a map on which a passenger sets a pick-up point and sees nearby drivers. The current
 * position comes either from the GPS helper's cached fix or from location updates; once a fix
 * arrives the map fragment is attached, and an AsyncTask posts the position to a web service and
 * draws one marker per driver returned. Shared preferences hold the pick-up coordinates, a
 * "locationTrack" flag toggled by the allow and block rows, and "back_from_pickup", which decides
 * whether the service is sent the device location or the stored pick-up point. While tracking is
 * on, each camera move reverse-geocodes the map point under a fixed marker image into the pick-up
 * text. Picking a place in PickUpActivity returns coordinates through onActivityResult.
 */
package com.soltania.passenger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.soltania.passenger.helper.GPSTracker;
import com.soltania.passenger.helper.MyLocation;
import com.soltania.passenger.utility.CallService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCabActivity extends FragmentActivity implements View.OnClickListener {

	private Button					getCabBT, leftTitleButton, rightTitleButton;
	private GoogleMap				mMap;
	private TextView				pickUPTV, titleTV;
	private TableRow				allowSection, blockSection;
	private MyLocation				myLocation;
	private Typeface				tfVerdana;
	private double					curLat, curLong;
	private AlertDialog				alertDialog;
	private ProgressDialog			progDialog;
	private SharedPreferences		pref;
	private SharedPreferences.Editor	edit;
	private Marker					myLocationMarker;
	private View					infoWindow;
	private ImageView				markerIV;
	/**
	 * Window coordinates [x, y] of the fixed marker image, measured once on the first tracked
	 * camera move and then reused.
	 */
	private int[]					pos1;
	/**
	 * getLocation is true until the first fix, onResult makes the next setPickUpText call skip its
	 * write, and backFromPickup is cleared once a place has been picked.
	 */
	private boolean					getLocation, onResult, backFromPickup;
	private LocationManager			locationManager;
	private LocationListener		locationListener;
	private LatLng					latLng;
	private LatLngBounds			bounds;
	private GPSTracker				gps;

	/**
	 * Maps driver id to rating text for the info window; put overwrites a repeated id, and the
	 * shown code never removes entries.
	 */
	private LinkedHashMap<String, String> driverInfo = new LinkedHashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView and filled in after it, or
		// Android throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_get_cab);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		gps = new GPSTracker(GetCabActivity.this);
		leftTitleButton = (Button) findViewById(R.id.leftButton);
		leftTitleButton.setVisibility(View.VISIBLE);
		leftTitleButton.setBackgroundResource(R.drawable.menubar);
		leftTitleButton.setOnClickListener(GetCabActivity.this);

		rightTitleButton = (Button) findViewById(R.id.rightButton);
		rightTitleButton.setVisibility(View.VISIBLE);
		rightTitleButton.setBackgroundResource(R.drawable.payment_refersh);
		rightTitleButton.setOnClickListener(GetCabActivity.this);

		titleTV = (TextView) findViewById(R.id.titleText);
		titleTV.setVisibility(View.VISIBLE);
		titleTV.setText("Cab Cue");
		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/ABEAKRG.TTF");
		titleTV.setTypeface(typeface);

		onResult = false;
		// initialization sets backFromPickup to true, so the first onStart loads the map.
		initialization();
		setListener();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("get location", gps.canGetLocation() + "");
		Log.d("back from pickup", backFromPickup + "");
		// The map is loaded only when the GPS helper reports a usable location and no place has
		// been picked yet; onActivityResult clears that flag.
		if (gps.canGetLocation() && backFromPickup) {
			// The dialog is created once and then reused; a showing one is dismissed before it is
			// shown again.
			if (progDialog == null) {
				progDialog = new ProgressDialog(GetCabActivity.this);
			}
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
			progDialog.setCancelable(true);
			progDialog.setTitle("CabCue");
			progDialog.setMessage("Please wait... We are searching for your current location.");
			progDialog.show();
			loadMap();
			if (mMap != null) {
				mMap.setInfoWindowAdapter(new CustomInfoAdapter());
				mMap.getUiSettings().setZoomControlsEnabled(false);
			}
		} else if (backFromPickup) {
			gps.showSettingsAlert();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void loadMap() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Define Criteria
		Criteria criteria = new Criteria();
		// Get the name of the best provider
		String provider = locationManager.getBestProvider(criteria, true);
		// Each fix overwrites curLat and curLong and clears getLocation, then attaches the map if
		// it isn't attached yet.
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				curLat = location.getLatitude();
				curLong = location.getLongitude();
				getLocation = false;
				// latLng follows the fix only until the map exists, so later fixes don't move the
				// chosen pick-up point.
				if (mMap == null) {
					latLng = new LatLng(curLat, curLong);
				}
				Log.e("Taxi", "Taxi location: " + curLat + "::::" + curLong);
				setUpMapIfNeeded();
				if (progDialog != null && progDialog.isShowing()) {
					progDialog.dismiss();
				}
			}

			public void onStatusChanged(String arg0, int arg1, Bundle b) {
			}

			public void onProviderDisabled(String arg0) {
			}

			public void onProviderEnabled(String provider) {
			}
		};
		// On the first load the helper's cached coordinates are tried first; a zero in either one
		// counts as no fix, so a real latitude of 0 also shows the failure toast.
		if (getLocation) {
			curLat = gps.getLatitude();
			curLong = gps.getLongitude();
			Log.e("Taxi out", "Taxi location: " + curLat + "::::" + curLong);
			if (curLat != 0 && curLong != 0) {
				Log.e("Taxi in", "Taxi location: " + curLat + "::::" + curLong);
				setUpMapIfNeeded();
				if (progDialog != null && progDialog.isShowing()) {
					progDialog.dismiss();
				}
			} else {
				Toast.makeText(GetCabActivity.this, "failed to get current lat long.", Toast.LENGTH_LONG).show();
			}
		}
		Log.e("Taxi", "Provider selected: " + provider);
		// Register for location updates with no minimum time or distance
		locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
		// If no fix has arrived yet, this holds whatever curLat and curLong contain, which is (0,
		// 0) on a first run without a fix.
		latLng = new LatLng(curLat, curLong);
	}

	private void getMarkerPosition() {
		pos1 = new int[2];
		// Fills pos1 with the top-left corner of the image in window coordinates.
		markerIV.getLocationInWindow(pos1);
		Log.d("taxi", "Messages:::" + pos1[0] + ":::" + pos1[1]);
	}

	public void initialization() {
		myLocation = new MyLocation(GetCabActivity.this);
		getLocation = true;
		backFromPickup = true;
		pref = getSharedPreferences("PassengerDetails", MODE_PRIVATE);
		edit = pref.edit();
		// Stored as true so that callTaxiRank uses the device's last known location until a place
		// is picked.
		edit.putBoolean("back_from_pickup", backFromPickup).commit();
		tfVerdana = Typeface.createFromAsset(getAssets(), "fonts/verdana.ttf");
		blockSection = (TableRow) findViewById(R.id.block_section);
		blockSection.setVisibility(View.GONE);
		allowSection = (TableRow) findViewById(R.id.allow_section);
		allowSection.setVisibility(View.VISIBLE);
		pickUPTV = (TextView) findViewById(R.id.pickUPTV);
		pickUPTV.setTypeface(tfVerdana);

		getCabBT = (Button) findViewById(R.id.getCabBT);
		getCabBT.setTypeface(tfVerdana);

		leftTitleButton = (Button) findViewById(R.id.leftButton);

		markerIV = (ImageView) findViewById(R.id.markerIV);
		TextView blockSectionTV = (TextView) findViewById(R.id.blockSectionTV);
		blockSectionTV.setTypeface(tfVerdana);
		TextView allowSectionTV = (TextView) findViewById(R.id.allowSectionTV);
		allowSectionTV.setTypeface(tfVerdana);
	}

	public void setListener() {
		// The two title buttons got their listener in onCreate; all six views share onClick.
		getCabBT.setOnClickListener(this);
		pickUPTV.setOnClickListener(this);
		allowSection.setOnClickListener(this);
		blockSection.setOnClickListener(this);
	}

	private void setUpMapIfNeeded() {
		// The body runs only while mMap is null, so the driver fetch and the camera listener are
		// set up once.
		if (mMap == null) {
			try {
				// The lookup can fail or return null if the fragment isn't ready; mMap then stays
				// null and a later call retries.
				mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			} catch (Exception e) {
				Log.e("Taxi", "Error Found: " + e.getMessage());
			}
			if (mMap != null) {
				// setup marker
				NearestDrivers driverStatus = new NearestDrivers();
				driverStatus.execute();
				mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					@Override
					public void onCameraChange(CameraPosition position) {
						// The flag is read again on every camera change, so toggling a row takes
						// effect on the next move.
						if (pref.getBoolean("locationTrack", false)) {
							if (pos1 == null) {
								getMarkerPosition();
							}
							if (pos1 != null) {
								// map point under the centre of the fixed pick-up marker image
								LatLng l = mMap.getProjection().fromScreenLocation(
										new Point(pos1[0] + markerIV.getWidth() / 2, pos1[1] - 60 + markerIV.getHeight() / 2));
								// For example, an image at window (300, 500) sized 40×80 gives the
								// screen point (320, 480): x is 300 + 20 and y is 500 − 60 + 40.
								setPickUpText(l);
								latLng = l;
							}
						} else {
							// With tracking off, a camera move only keeps the allow row showing
							// and leaves the pick-up point alone.
							blockSection.setVisibility(View.GONE);
							allowSection.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}
	}

	private void setPickUpText(LatLng l) {
		// After a place is picked its address is already in the text, so the first call after that
		// only clears onResult and doesn't overwrite it.
		if (!onResult) {
			edit.putString("pick_lat", Double.toString(l.latitude)).commit();
			edit.putString("pick_lng", Double.toString(l.longitude)).commit();
			Log.d("location latitude and longitude:", l.latitude + "  :" + l.longitude);
			// A null address shows a toast and leaves the previous pick-up text in place.
			String address = myLocation.getLocDetails(l.latitude, l.longitude);
			if (address != null) {
				pickUPTV.setText(address);
			} else {
				Toast.makeText(getApplicationContext(), "Google server is down.", Toast.LENGTH_LONG).show();
			}
		} else {
			onResult = false;
		}
	}

	private void setUpMap() {
		mMap.getUiSettings().setZoomControlsEnabled(true);
		// Zero coordinates are treated as "no position", so nothing happens.
		if (curLat != 0 && curLong != 0) {
			// A hidden block row means tracking is off, so a map marker at latLng replaces the
			// fixed image.
			if (blockSection.getVisibility() == View.GONE) {
				markerIV.setVisibility(View.GONE);
				if (mMap != null) {
					if (latLng == null) {
						latLng = new LatLng(curLat, curLong);
					}
					myLocationMarker = mMap.addMarker(new MarkerOptions().position(latLng).title("CabCue").snippet("p")
							.anchor(1f, 1f).icon(BitmapDescriptorFactory.fromResource(R.drawable.passenger_icon)));
				}
			}
			// Centres on the current position at zoom 17, whatever latLng holds, and fills in its
			// address.
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(curLat, curLong), 17.0f));
			setPickUpText(new LatLng(curLat, curLong));
		}
	}

	@Override
	public void onClick(View v) {
		if (v == getCabBT) {
			// On goingTo screen..
			Intent i = new Intent(GetCabActivity.this, GoingToActivity.class);
			// The "Pick up:\n" prefix is removed so only the address is passed on.
			i.putExtra("source", pickUPTV.getText().toString().replace("Pick up:\n", ""));
			startActivity(i);

		} else if (v == leftTitleButton) {
			Intent i = new Intent(GetCabActivity.this, OptionsListActivity.class);
			startActivity(i);

		} else if (v == rightTitleButton) {
			NearestDrivers driverStatus = new NearestDrivers();
			driverStatus.execute();
		} else if (v == blockSection) {
			// Turns tracking off and swaps the fixed image for a map marker at latLng, the last
			// point chosen.
			edit.putBoolean("locationTrack", false).commit();
			allowSection.setVisibility(View.VISIBLE);
			blockSection.setVisibility(View.GONE);
			markerIV.setVisibility(View.GONE);
			if (myLocationMarker != null && myLocationMarker.isVisible()) {
				myLocationMarker.remove();
			}
			if (mMap != null) {
				myLocationMarker = mMap.addMarker(new MarkerOptions()
						.position(latLng)
						.title("CabCue")
						.snippet("p")
						.anchor(1f, 1f)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.passenger_icon)));
			}
		} else if (v == allowSection) {
			// Turns tracking on and shows the fixed image; from then on camera moves pick the
			// point.
			edit.putBoolean("locationTrack", true).commit();
			blockSection.setVisibility(View.VISIBLE);
			allowSection.setVisibility(View.GONE);
			if (mMap != null && myLocationMarker != null) {
				myLocationMarker.remove();
			}
			markerIV.setVisibility(View.VISIBLE);
		} else if (v == pickUPTV) {
			Intent i = new Intent(GetCabActivity.this, PickUpActivity.class);
			// Request code 111 is the value onActivityResult checks for.
			startActivityForResult(i, 111);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		// Only an OK result for code 111 is handled, and its extras are expected to carry lat,
		// long and address.
		if (requestCode == 111 && resultCode == RESULT_OK) {
			onResult = true;
			Bundle bundle = result.getExtras();
			curLat = bundle.getDouble("lat");
			curLong = bundle.getDouble("long");
			edit.putString("pick_lat", Double.toString(curLat)).commit();
			edit.putString("pick_lng", Double.toString(curLong)).commit();
			latLng = new LatLng(curLat, curLong);
			Log.d("hello", "hello");
			// Cleared and stored so that callTaxiRank sends the picked coordinates instead of the
			// device location.
			backFromPickup = false;
			edit.putBoolean("back_from_pickup", backFromPickup).commit();
			// Without a map, setUpMapIfNeeded starts the driver fetch itself; otherwise a fresh
			// fetch is started here.
			if (mMap == null) {
				setUpMapIfNeeded();
			} else {
				NearestDrivers driverStatus = new NearestDrivers();
				driverStatus.execute();
			}
			pickUPTV.setText(bundle.getString("address"));
		}
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
	 * thread.
	 */
	private class NearestDrivers extends AsyncTask<String, ProgressDialog, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Any earlier dialog is dismissed and replaced, so at most one progress dialog belongs
			// to this activity.
			if (progDialog != null) {
				progDialog.dismiss();
			}
			progDialog = new ProgressDialog(GetCabActivity.this);
			progDialog.setMessage("Please wait...");
			progDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// The network call runs on the worker thread; its result goes straight to
			// onPostExecute.
			JSONObject json = callTaxiRank("https://www.taxi-service.example/taxiapi/nearest_drivers.php");
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			super.onPostExecute(jsonObj);
			String status;
			// A null response shows the error dialog; a status other than "1" leaves the map as it
			// is.
			if (jsonObj != null) {
				try {
					status = jsonObj.getString("status");
					if (mMap != null && myLocationMarker != null && status.equals("1")) {
						myLocationMarker.remove();
					}
					if (status.equals("1") && mMap != null) {
						JSONArray jArray;
						// Setting up markers....
						mMap.clear();
						myLocationMarker = mMap.addMarker(new MarkerOptions().position(latLng).title("CabCue").snippet("p")
								.anchor(1f, 1f).icon(BitmapDescriptorFactory.fromResource(R.drawable.passenger_icon)));

						try {
							jArray = jsonObj.getJSONArray("userInfo");
							DisplayMetrics displaymetrics = new DisplayMetrics();
							getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
							int height = displaymetrics.heightPixels;
							int width = displaymetrics.widthPixels;
							// The area used for fitting is the screen minus a third of its height
							// and a twentieth of its width; for 1080×1920 that gives width 1026
							// and height 1280.
							height = height - (height / 3);
							width = width - (width / 20);
							int padding = 10; // offset from edges of the map in
												// pixels

							double lat, lng;
							LatLngBounds.Builder b = new LatLngBounds.Builder();

							for (int i = 0; i < jArray.length(); i++) {
								JSONObject obj = jArray.getJSONObject(i);
								// An empty coordinate string is read as 0.
								lat = Double.parseDouble(obj.getString("curr_latitude").equals("") ? "0.00" : obj.getString("curr_latitude"));
								lng = Double.parseDouble(obj.getString("curr_longitude").equals("") ? "0.00" : obj.getString("curr_longitude"));
								Log.d("GCMDemo",
										"Location:" + lat + ":" + lng + "::::" + obj.getString("driver_fname"));
								// A driver is skipped only when both coordinates are 0; one
								// non-zero value is enough for a marker.
								if (lat != 0.00 || lng != 0.00) {
									System.out.println("driver response: "+obj);
									// title holds "<first> <last>-=<id>", split again in the info window
									Marker driverMarker = mMap.addMarker(new MarkerOptions()
											.title(obj.getString("driver_fname") + " " + obj.getString("driver_lname") + "-=" + obj.getString("id"))
											.snippet("cab cue")
											.anchor(0f, 1f)
											.icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_icon))
											.position(new LatLng(lat, lng)));

									b.include(driverMarker.getPosition());
									String rating = obj.getString("rating");
									// The text "null" or an empty rating becomes "0", so the info
									// window's Float.parseFloat gets a number.
									if (rating.equals("null") || rating.equals("")) {
										rating = "0";
									}
									driverInfo.put(obj.getString("id"), rating);
								}
							}
							// The passenger marker was just added, so the builder always has at
							// least one point and build doesn't throw.
							if (myLocationMarker != null) {
								b.include(myLocationMarker.getPosition());
							}
							bounds = b.build();

							// Passing width and height lets the bounds update be computed before
							// the map has been laid out.
							CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
							mMap.animateCamera(cu);

							// Right after the bounds animation, the camera is moved straight to
							// the passenger at zoom 15.
							mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocationMarker.getPosition(), 15));
							if (myLocationMarker != null) {
								// If a place was just picked, this call only clears onResult, as
								// setPickUpText does.
								setPickUpText(myLocationMarker.getPosition());
							} else {
								setPickUpText(new LatLng(curLat, curLong));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				createDialog("CabCue", "Please contact your service provider or try again later");
			}
			// progDialog was created in onPreExecute, so it is never null here.
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
		}
	}

	// shows a non-cancelable alert dialog with an OK button
	private void createDialog(String title, String msg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(GetCabActivity.this);
		dialog.setMessage(msg);
		dialog.setTitle(title);
		dialog.setCancelable(false);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		// The dialog is kept in a field; a later call replaces it.
		alertDialog = dialog.create();
		alertDialog.show();
	}

	private JSONObject callTaxiRank(String url) {
		CallService callService = new CallService();
		// The helper's last known location is read as a two-element [lat, lng] array.
		double location[] = myLocation.getLastKnownLocation();
		if (location.length != 2) {
			location[0] = 0.00;
			location[1] = 0.00;
		}
		// A missing key counts as true, so the device location is used unless a place was picked.
		if (!pref.getBoolean("back_from_pickup", true)) {
			// The picked coordinates are stored as strings, and a missing one becomes 0.00.
			location[0] = Double.parseDouble(pref.getString("pick_lat", "0.00"));
			location[1] = Double.parseDouble(pref.getString("pick_lng", "0.00"));
		}

		// The list starts with room for two entries and grows to hold all five parameters.
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
		nameValuePair.add(new BasicNameValuePair("lat", Double.toString(location[0])));
		nameValuePair.add(new BasicNameValuePair("long", Double.toString(location[1])));
		// The token and user id come from preferences and are sent as empty strings if they are
		// absent.
		nameValuePair.add(new BasicNameValuePair("service_token", pref.getString("service_token", "")));
		nameValuePair.add(new BasicNameValuePair("user_type", "p"));
		nameValuePair.add(new BasicNameValuePair("user_id", pref.getString("id", "")));
		Log.d("Robin", "Service callled");
		// The parsed JSON is returned as is; onPostExecute treats null as failure.
		return callService.getJSONFromUrl(url, nameValuePair);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The dialog is dismissed so it isn't left attached to a paused window.
		if (progDialog != null && progDialog.isShowing()) {
			progDialog.dismiss();
		}
		if (locationManager != null && locationListener != null) {
			// Stops the updates that loadMap registered; the next onStart registers them again.
			locationManager.removeUpdates(locationListener);
		}
	}

	/**
	 * getInfoContents returns null and getInfoWindow returns a full view, so the map uses this
	 * layout in place of its default window.
	 */
	public class CustomInfoAdapter implements GoogleMap.InfoWindowAdapter {

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// A new view is inflated for each marker tapped.
			infoWindow = getLayoutInflater().inflate(R.layout.custom_info_window, null);
			// The snippet "p" marks the passenger's own marker, whose details come from
			// preferences; driver markers carry "cab cue".
			if (marker.getSnippet().equals("p")) {
				TextView nameTV = ((TextView) infoWindow.findViewById(R.id.passengerNameTV));
				nameTV.setText(pref.getString("first_name", "") + " " + pref.getString("last_name", ""));
				TextView cmpNameTV = ((TextView) infoWindow.findViewById(R.id.companyTV));
				cmpNameTV.setText(pref.getString("company_name", ""));
				RatingBar ratingBar = (RatingBar) infoWindow.findViewById(R.id.feedbackRating);
				ratingBar.setRating(Float.parseFloat(pref.getString("rating", "0")));
			} else {
				// A title such as "Ann Lee-=42" splits into "Ann Lee" for the name and "42" for
				// the key whose rating is looked up in driverInfo.
				String[] info = marker.getTitle().split("-=");
				TextView nameTV = ((TextView) infoWindow.findViewById(R.id.passengerNameTV));
				nameTV.setText(info[0]);
				TextView cmpNameTV = ((TextView) infoWindow.findViewById(R.id.companyTV));
				cmpNameTV.setText(marker.getSnippet());
				RatingBar ratingBar = (RatingBar) infoWindow.findViewById(R.id.feedbackRating);
				ratingBar.setRating(Float.parseFloat(driverInfo.get(info[1])));
			}
			return infoWindow;
		}
	}
}
