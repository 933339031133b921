/*
 * Lets a passenger set ride options (passenger count, accessibility need, auto tip and default
 * tip) for a pickup and destination, then either book a cab or browse nearby drivers. Submit saves
 * the addresses and runs FindDistance, which asks the Google Distance Matrix API for the driving
 * distance; its onPostExecute then always starts MakeJob, which posts the booking and opens
 * WaitingOnCabActivity. The taxi rank button instead runs DriverStatus, which posts the last known
 * location and opens DriverListActivity. The three tasks share the progDialog and distance fields
 * and the PassengerDetails preferences, which also supply the user id, token and pickup
 * coordinates sent in the requests.
 */
package com.soltania.passenger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.soltania.passenger.helper.JSONParser;
import com.soltania.passenger.helper.MyLocation;
import com.soltania.passenger.helper.Network;
import com.soltania.passenger.utility.CallService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCabOptActivity extends Activity implements OnClickListener {
	private Button leftTitleButton, submitButton, taxiRankButton;
	private TextView titleTV;
	private Typeface tfVerdana;
	private EditText passengerET, sourceET, destinationET, defaultTipET;
	private ToggleButton disableAccessTB, autoTipTB;
	private ProgressDialog progDialog;
	private Network network;
	private MyLocation myLocation;
	private SharedPreferences pref;
	private Editor edit;
	/**
	 * Text distance from the last successful FindDistance lookup, such as "12.3 km". It is empty
	 * until the first lookup succeeds and is only reassigned on a later success or when
	 * callService trims it, so a later booking from the same screen can reuse an earlier value.
	 */
	private String distance = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the custom title feature to be requested before setContentView, and its
		// layout to be set with setFeatureInt after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_getcab_opt);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		leftTitleButton = (Button) findViewById(R.id.leftButton);
		leftTitleButton.setVisibility(View.VISIBLE);
		leftTitleButton.setBackgroundResource(R.drawable.ic_back);
		leftTitleButton.setOnClickListener(this);
		titleTV = (TextView) findViewById(R.id.titleText);
		titleTV.setVisibility(View.VISIBLE);
		titleTV.setText("Ride Hail");
		Typeface typeface = Typeface.createFromAsset(getAssets(),
				"fonts/ABEAKRG.TTF");
		titleTV.setTypeface(typeface);

		initializeViews();
		setListeners();
		// When the screen is opened with "source" and "destination" extras, they prefill the two
		// address fields.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			sourceET.setText(bundle.getString("source"));
			destinationET.setText(bundle.getString("destination"));
		}
	}

	/**
	 * Method to initialize views
	 */
	private void initializeViews() {
		pref = getSharedPreferences("PassengerDetails", MODE_PRIVATE);
		// This one editor is reused for every later preference write in the activity, and each put
		// is committed immediately.
		edit = pref.edit();
		tfVerdana = Typeface.createFromAsset(getAssets(), "fonts/verdana.ttf");
		network = new Network();
		myLocation = new MyLocation(this);
		passengerET = (EditText) findViewById(R.id.passengerET);
		// The passenger count always starts at 1. The other options are restored from what onClick
		// last saved, defaulting to a tip of "2", no accessibility need and auto tip on.
		passengerET.setText("1");
		defaultTipET = (EditText) findViewById(R.id.defaultTipET);
		defaultTipET.setText(pref.getString("default_tip_k", "2"));
		sourceET = (EditText) findViewById(R.id.sourceET);
		destinationET = (EditText) findViewById(R.id.destinationET);
		disableAccessTB = (ToggleButton) findViewById(R.id.disableAccessTB);
		disableAccessTB.setChecked(pref.getBoolean("disabled_k", false));
		autoTipTB = (ToggleButton) findViewById(R.id.autoTipTB);
		autoTipTB.setChecked(pref.getBoolean("auto_tip_k", true));
		// The tip field is editable only while auto tip is on. The listener in setListeners keeps
		// the same rule when the toggle changes.
		if (autoTipTB.isChecked() == false) {
			defaultTipET.setEnabled(false);
		} else {
			defaultTipET.setEnabled(true);
		}
		submitButton = (Button) findViewById(R.id.submitButton);
		taxiRankButton = (Button) findViewById(R.id.taxiRankButton);
		// Applying custom font
		View rootView = findViewById(android.R.id.content);
		// Walks the whole content tree, so every text view in the layout gets Verdana.
		applyCustomFont((ViewGroup) rootView, tfVerdana);
	}

	// Method for button click and toggle button change listeners.
	private void setListeners() {
		submitButton.setOnClickListener(this);
		taxiRankButton.setOnClickListener(this);
		autoTipTB
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked == false) {
							defaultTipET.setEnabled(false);
						} else {
							defaultTipET.setEnabled(true);
						}

					}
				});
	}

	@Override
	public void onClick(View v) {
		if (v == submitButton) {
			Network network = new Network();
			// Only the submit path checks connectivity first. Without a connection it shows a
			// toast, starts no task, and still falls through to save the options below.
			if (network.isNetworkConnected(this)) {
				edit.putString("source", sourceET.getText().toString()).commit();
				edit.putString("destination", destinationET.getText().toString())
						.commit();
				FindDistance findDistance = new FindDistance();
				// The empty argument is unused, because doInBackground reads the address fields
				// directly.
				findDistance.execute("");
			} else {
				Toast.makeText(this, "Please check your network connection.",
						Toast.LENGTH_LONG).show();
			}
		} else if (v == leftTitleButton) {
			// Back explicitly opens GetCabActivity and finishes this screen rather than just
			// popping the back stack.
			Intent intent = new Intent(this, GetCabActivity.class);
			startActivity(intent);
			finish();
		} else if(v==taxiRankButton){
			edit.putString("source", sourceET.getText().toString()).commit();
			edit.putString("destination", destinationET.getText().toString())
					.commit();
			DriverStatus driverStatus=new DriverStatus();
			driverStatus.execute();
		}
		// Runs after every branch, including back, so the options shown in initializeViews are
		// whatever was on screen at the last click.
		edit.putString("num_of_pass", passengerET.getText().toString())
				.commit();
		edit.putBoolean("disabled_k", disableAccessTB.isChecked()).commit();
		edit.putBoolean("auto_tip_k", autoTipTB.isChecked()).commit();
		edit.putString("default_tip_k", defaultTipET.getText().toString())
				.commit();

	}
	
	/**
	 * Fetches drivers near the device's last known location and opens DriverListActivity when at
	 * least one is returned.
	 */
	private class DriverStatus extends
	AsyncTask<String, ProgressDialog, JSONObject> {
@Override
protected void onPreExecute() {
	super.onPreExecute();
	progDialog = new ProgressDialog(GetCabOptActivity.this);
	if (progDialog.isShowing()) {
		progDialog.dismiss();
	}
	progDialog.setMessage("Please wait...");
	progDialog.show();
}

@Override
protected JSONObject doInBackground(String... params) {
	// Runs off the UI thread because callTaxiRank makes a blocking network request.
	JSONObject json = callTaxiRank("https://www.ridehail.example/taxiapi/nearest_drivers.php");

	return json;
}

@Override
protected void onPostExecute(JSONObject jsonObj) {
	super.onPostExecute(jsonObj);
	if (jsonObj != null) {
		try {
			String status = jsonObj.getString("status");
			String message = jsonObj.getString("message");

			// Status "1" opens the driver list only when userInfo is non-empty; the server message
			// is shown as a toast either way.
			if (status.equals("1")) {
				JSONArray jArray=jsonObj.getJSONArray("userInfo");
				
				
				if (jArray.length()>0) {

					Intent intent = new Intent(
							GetCabOptActivity.this,
							DriverListActivity.class);
					// The whole response reaches DriverListActivity through its static field, not
					// the intent. The options go as extras, with toggles sent as "1" or "0".
					DriverListActivity.obj=jsonObj;
					intent.putExtra("pick_addr", sourceET.getText().toString());
					intent.putExtra("dest_addr", destinationET.getText()
							.toString());
					intent.putExtra("num_of_pass", passengerET.getText()
							.toString());
					intent.putExtra("disabled",
							disableAccessTB.isChecked() ? "1" : "0");
					intent.putExtra("auto_tip", autoTipTB.isChecked() ? "1"
							: "0");
					intent.putExtra("default_tip", defaultTipET.getText()
							.toString());
					startActivity(intent);
				}
				Toast.makeText(GetCabOptActivity.this, message,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(GetCabOptActivity.this, message,
						Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	} else {
		Toast.makeText(GetCabOptActivity.this, "Not a json response.",
				Toast.LENGTH_LONG).show();
	}
	// The dialog is dismissed on every path, including a JSONException caught above.
	if (progDialog.isShowing()) {
		progDialog.dismiss();
	}
}
}

	/**
	 * Posts the booking built by callService and moves to the waiting screen when the server
	 * accepts or queues it.
	 */
	private class MakeJob extends
			AsyncTask<String, ProgressDialog, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDialog = new ProgressDialog(GetCabOptActivity.this);
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
			progDialog.setMessage("Please wait...");
			progDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = callService("https://www.ridehail.example/taxiapi/make_job.php");

			return json;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			super.onPostExecute(jsonObj);
			if (jsonObj != null) {
				try {
					String status = jsonObj.getString("status");
					String message = jsonObj.getString("message");
					// Stored for any parsable reply before the status is checked, so even a
					// rejected request leaves job_request set to "broadcast".
					edit.putString("job_request", "broadcast").commit();
					if (status.equals("1")) {
						String jobId = jsonObj.getString("job_id");
						pref.edit().putString("job_id", jobId).commit();
						Intent intent = new Intent(GetCabOptActivity.this,
								WaitingOnCabActivity.class);
						startActivity(intent);

					} else if (status.equals("0")) {
						String jobId = jsonObj.getString("job_id");
						pref.edit().putString("job_id", jobId).commit();
						Toast.makeText(GetCabOptActivity.this, message,
								Toast.LENGTH_LONG).show();
						
						Intent intent = new Intent(GetCabOptActivity.this,
								WaitingOnCabActivity.class);
						startActivity(intent);
					} else {
						Toast.makeText(GetCabOptActivity.this, message,
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(GetCabOptActivity.this, "Not a json response.",
						Toast.LENGTH_LONG).show();
			}
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
		}
	}

	/**
	 * Method to call Service to get the nearest drivers.
	 */
	private JSONObject callTaxiRank(String strUrl) {
		CallService serviceUtils = new CallService();
		double mylatlong[] = myLocation.getLastKnownLocation();
		if (mylatlong.length != 2) {
			mylatlong[0] = 0.0;
			mylatlong[1] = 0.0;
		}
		
		// The capacity of 2 is only an initial size; the list grows to hold all five pairs.
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
		nameValuePair.add(new BasicNameValuePair("lat", Double
				.toString(mylatlong[0])));
		nameValuePair.add(new BasicNameValuePair("long", Double
				.toString(mylatlong[1])));
		nameValuePair.add(new BasicNameValuePair("service_token", pref
				.getString("service_token", "")));
		nameValuePair.add(new BasicNameValuePair("user_type", "p"));
		nameValuePair.add(new BasicNameValuePair("user_id", pref
				.getString("id", "")));
	
		Log.d("Kestrel", "Service callled");
		JSONObject jsonObj = serviceUtils.getJSONFromUrl(strUrl, nameValuePair);
		return jsonObj;
	}

	/**
	 * Method to call Service to make a cab booking.
	 */
	private JSONObject callService(String strUrl) {
		CallService serviceUtils = new CallService();
	
			// Strips the " km" suffix, so "12.3 km" is sent as "12.3". A value in another unit,
			// such as "850 m", passes through unchanged.
			if (distance != "") {
				
				distance = distance.replace(" km", "");
				
			}
		
		// Get the date today using Calendar object.
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		Date currentLocalTime = cal.getTime();
		// The device's local time is sent as device_date in the form "yyyy-MM-dd HH:mm:ss", using
		// the default time zone.
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Format it in the device's default time zone
		TimeZone tz = TimeZone.getDefault();
		date.setTimeZone(tz);
		String DeviceTime = date.format(currentLocalTime);

		Log.d("pick_lat", pref.getString("pick_lat", "0"));
		Log.d("pick_lng", pref.getString("pick_lng", "0"));
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
		nameValuePair.add(new BasicNameValuePair("pass_id", pref
				.getString("id", "0")));
		// Newlines in an address become ", ", so a two-line "A\nB" is sent as "A, B".
		nameValuePair.add(new BasicNameValuePair("pick_addr", sourceET.getText()
				.toString().replace("\n", ", ")));
		// Pickup coordinates come from preferences with a "0" fallback, not from the device
		// location that callTaxiRank uses.
		nameValuePair.add(new BasicNameValuePair("pick_lat", pref.getString(
				"pick_lat", "0")));
		nameValuePair.add(new BasicNameValuePair("pick_long", pref.getString(
				"pick_lng", "0")));
		nameValuePair.add(new BasicNameValuePair("dest_addr", destinationET
				.getText().toString().replace("\n", ", ")));
		nameValuePair.add(new BasicNameValuePair("num_of_pass", passengerET
				.getText().toString()));
		nameValuePair.add(new BasicNameValuePair("disabled", disableAccessTB
				.isChecked() ? "1" : "0"));
		nameValuePair.add(new BasicNameValuePair("auto_tip", autoTipTB
				.isChecked() ? "1" : "0"));
		nameValuePair.add(new BasicNameValuePair("default_tip", defaultTipET
				.getText().toString()));
		nameValuePair.add(new BasicNameValuePair("service_token", pref
				.getString("service_token", "")));
		nameValuePair.add(new BasicNameValuePair("user_type", "p"));
		nameValuePair.add(new BasicNameValuePair("distance", distance));
		nameValuePair.add(new BasicNameValuePair("device_date",DeviceTime));
		nameValuePair.add(new BasicNameValuePair("company_id",pref.getString("company_id","0")));
		Log.d("Kestrel", "Service callled");
		JSONObject jsonObj = serviceUtils.getJSONFromUrl(strUrl, nameValuePair);
		return jsonObj;
	}

	/**
	 * Method to get distance between two locations using Google Maps API.
	 */

	public JSONObject callDistance(String stringUrl) {
		JSONParser jsonParser = new JSONParser();
		Log.d("URL PATH", stringUrl);
		JSONObject json = jsonParser.getJSONFromUrl(stringUrl);
		Log.e("", ""+json);
		return json;
	}

	/**
	 * Class to find distance between two locations.
	 */
	private class FindDistance extends
			AsyncTask<String, ProgressDialog, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Unlike the other two tasks, this reuses an existing dialog instead of always
			// creating a new one.
			if (progDialog == null) {
				progDialog = new ProgressDialog(GetCabOptActivity.this);
			}
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
			progDialog.setMessage("Please wait...");
			progDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// Each run of CR/LF collapses to one ", ", and Uri.encode then percent-encodes the
			// result. For example, "A\r\nB" becomes "A, B" and then "A%2C%20B".
			String source = sourceET.getText().toString()
					.replaceAll("[\n\r]+", ", ");
			String dest = destinationET.getText().toString()
					.replaceAll("[\n\r]+", ", ");
			source = Uri.encode(source);
			dest = Uri.encode(dest);
			Log.d("url is:",
					"https://maps.googleapis.com/maps/api/distancematrix/json?origins="
					+ source + "&destinations=" + dest
					+ "&mode=driving&language=en&sensor=false");
			// Driving mode and English are requested, so the distance text arrives as something
			// like "12.3 km", the form callService trims.
			JSONObject json = callDistance("https://maps.googleapis.com/maps/api/distancematrix/json?origins="
					+ source
					+ "&destinations="
					+ dest
					+ "&mode=driving&language=en&sensor=false");

			return json;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			super.onPostExecute(jsonObj);
			try {
				System.out.println("" + jsonObj);
				// A failed lookup gives no answer and counts as an invalid address.
				String status = jsonObj == null ? "" : jsonObj.getString("status");
				if (status.equals("OK")) {
					// Only the first row's first element is read, matching the single origin and
					// single destination in the request.
					JSONArray elementsArr = jsonObj.getJSONArray("rows")
							.getJSONObject(0).getJSONArray("elements");
					JSONObject jsonObject = elementsArr.getJSONObject(0);
					JSONObject distanceObj = jsonObject
							.getJSONObject("distance");
					// Keeps the human-readable text field rather than a numeric value; callService
					// later removes the unit.
					distance = distanceObj.get("text").toString();
					System.out.println("distance is :" + distance);
				} else {
					Toast.makeText(GetCabOptActivity.this, "Invalid Address",
							Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
			// MakeJob starts after every lookup, whether or not it succeeded. After a failure,
			// distance keeps its previous value, which may be empty.
			MakeJob job=new MakeJob();
			job.execute();
		}
	}

	/**
	 * Set views with custom font.
	 */
	public static void applyCustomFont(ViewGroup list, Typeface customTypeface) {
		// Recurses depth-first into nested groups, so text views at any depth under the given root
		// get the typeface.
		for (int i = 0; i < list.getChildCount(); i++) {
			View view = list.getChildAt(i);
			if (view instanceof ViewGroup) {
				applyCustomFont((ViewGroup) view, customTypeface);
			} else if (view instanceof TextView) {
				((TextView) view).setTypeface(customTypeface);
			} else if (view instanceof Button) {
				((Button) view).setTypeface(customTypeface);
			} else if (view instanceof EditText) {
				((EditText) view).setTypeface(customTypeface);
			}
		}
	}
}
