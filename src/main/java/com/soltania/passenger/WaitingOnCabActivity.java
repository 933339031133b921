/*
 * Shows a passenger's active ride request on a map and keeps it current by polling the job status
 * every 15 seconds. The job id, pickup coordinates, user id and token come from the
 * "PassengerDetails" preferences. RefreshJobStatus branches on the returned job_status: it shows a
 * status text, lists nearby drivers, shows the assigned driver with distance, marker and photo, or
 * offers choices after a decline. The "waitingSleepStatus" preference is the gate that the polling
 * thread checks before each refresh; lifecycle callbacks, dialogs and network results switch it on
 * and off. Cancel, rebroadcast and driver-list actions go through AsyncTasks, and each of them
 * posts a form request with the same user credentials.
 */
package com.soltania.passenger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.soltania.passenger.helper.DriverDataSingleton;
import com.soltania.passenger.helper.JSONParser;
import com.soltania.passenger.helper.MyLocation;
import com.soltania.passenger.helper.Network;
import com.soltania.passenger.utility.CallService;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitingOnCabActivity extends FragmentActivity implements View.OnClickListener {
	private TextView titleTV,nameTV,companyNameTV, distanceTV, statusTV, feedbackTV;
	private Button leftTitleButton,rightTitleButton, callCabButton;
	private ImageView personIV;
	private Typeface tfVerdana;
	private GoogleMap mMap;
	private MyLocation myLocation;
	private double pickLat, pickLng;
	/**
	 * Process-wide driver data holder: setDriverDetails fills it, the call button reads mobNo from
	 * it, and DownloadImage stores the photo in it, so values from an earlier response stay until
	 * they are overwritten.
	 */
	private DriverDataSingleton driverData; 
	private SharedPreferences pref;
	private SharedPreferences.Editor edit;
	private TextView alertArrivalTimeTV;
	private Network network;
	private JSONObject driverObj;
	private Marker markerPassenger, markerDriver;
	private TableRow detailSectionTR,alertArrivalSection;
	private RelativeLayout updateSection;
	/**
	 * Seconds of polling counted by CountDownRunner, 15 per cycle. NearestDrivers compares it
	 * against 300 and resets it when it shows the keep-waiting question.
	 */
	private double timeCounter;
	/**
	 * downloadImgFlag lets the driver photo download only once per activity instance,
	 * animateDriverLoc lets the camera pan to the driver only once, and showDrivers is set by
	 * job_status 4 and cleared by job_status 5 to decide whether NearestDrivers runs after a
	 * refresh.
	 */
	private boolean downloadImgFlag, animateDriverLoc, showDrivers;
	private AlertDialog dialog;
	private ProgressDialog progDialog;
	private RatingBar driverRatingBar;
	private Dialog cancelDialog;
	/**
	 * Maps driver id to rating text for the nearby-driver markers; the "cab cue" info window reads
	 * a marker's rating from here by the id in its title.
	 */
	private LinkedHashMap<String,String> driverInfo = new LinkedHashMap<String,String>();
	private View infoWindow;
	/**
	 * count records whether the arrival alert has been shown (0 means not yet), and acceptCount
	 * whether the acceptance notice has been shown, so each fires once per activity instance.
	 */
	private int count=0, acceptCount=0;
	/**
	 * Filled with the formatted text of the last Distance Matrix result, and the driver
	 * coordinates that FindDistance reads from driverObj.
	 */
	private String distance="",time="",destLat, destLng;
	private LatLngBounds bounds;
	private TelephonyManager mgr;
	private PhoneStateListener phoneStateListener;
	private boolean statusCheck;
	private Thread myThread; // the polling thread of the current start, if a job is active
	 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_waiting_on_cab);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);

		// for the left title button
		leftTitleButton = (Button) findViewById(R.id.leftButton);
		leftTitleButton.setVisibility(View.VISIBLE);
		leftTitleButton.setBackgroundResource(R.drawable.menubar);
		leftTitleButton.setOnClickListener(this);

		// for the right title button
		rightTitleButton = (Button) findViewById(R.id.rightButton);
		rightTitleButton.setVisibility(View.VISIBLE);
		rightTitleButton.setBackgroundResource(R.drawable.ic_cancel);
		rightTitleButton.setOnClickListener(this);

		// for the title TextView
		titleTV = (TextView) findViewById(R.id.titleText);
		titleTV.setVisibility(View.VISIBLE);
		titleTV.setText("TaxiNow");

		// set Custom font
		Typeface typeface = Typeface.createFromAsset(
				this.getAssets(), "fonts/ABEAKRG.TTF");
		titleTV.setTypeface(typeface);
		
		initializeViews();
		setListeners();
		
		// The listener only passes call-state changes to the base class; registering it keeps
		// call-state events flowing until onDestroy removes it.
		phoneStateListener = new PhoneStateListener(){
			@Override
			public void onCallStateChanged(final int state, final String incomingNumber) {
				super.onCallStateChanged(state, incomingNumber);
			}
		};

		// getSystemService can return null on devices without telephony, hence the guard before
		// listen.
		mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (mgr != null) {
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// LISTEN_NONE unregisters the listener registered in onCreate, so the system stops holding
		// a reference to this activity.
		if (mgr != null) {
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		} 
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		if (progDialog!=null && progDialog.isShowing()) {
			progDialog.dismiss();
		}
		if (cancelDialog!=null && cancelDialog.isShowing()) {
			cancelDialog.dismiss();
		}
	}
	/**
	 * Polling loop run on a background thread started by onStart; it runs until its thread is
	 * interrupted by onStop, and any non-interrupt exception from one cycle is swallowed so
	 * polling continues.
	 */
	class CountDownRunner implements Runnable{
		@Override
		public void run()
		{
			while(!Thread.currentThread().isInterrupted())
			{
				try
				{
					// The first cycle runs immediately on start; the 15-second wait only comes
					// after each refresh request is posted.
					doWork();
					timeCounter=timeCounter+15;
					Thread.sleep(15000); // Pause of 15 seconds
				}
				catch(InterruptedException e)
				{
					// Sleep clears the interrupt flag when it throws, so setting it again is what
					// makes the while condition end the loop.
					Thread.currentThread().interrupt();
				}
				catch(Exception e)
				{
				}
			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Enables refreshes for the polling thread before it starts; doWork skips the request
		// whenever this flag is false.
		edit.putBoolean("waitingSleepStatus", true).commit();
		pickLat = Double.parseDouble(pref.getString("pick_lat", "0"));
		pickLng = Double.parseDouble(pref.getString("pick_lng", "0"));
		// A job_id of "0" means no active request, whether reset by CancelCab or never stored, so
		// the user is sent to the booking screen and no polling thread is started.
		if (pref.getString("job_id", "0").equals("0")) {
			Intent intent = new Intent(this, GetCabActivity.class);
			startActivity(intent);
		} else {
			setUpMapIfNeeded();
			// start a separate thread that refreshes the job status every 15 seconds
			Runnable runnable = new CountDownRunner();
			myThread = new Thread(runnable);
			myThread.start();
			// mMap stays null when the map fragment cannot supply a map; every map-drawing path
			// checks it or depends on markers it created.
			if (mMap!=null) {
				mMap.setInfoWindowAdapter(new CustomInfoAdapter());
				mMap.getUiSettings().setZoomControlsEnabled(false);
			}
		}
	}

	private void initializeViews() {
		// pref and edit are created here because onStart and onResume use them right after
		// onCreate; initializeViews must therefore run before those callbacks.
		pref = getSharedPreferences("PassengerDetails", MODE_PRIVATE);
		edit = pref.edit();
		network = new Network();
		animateDriverLoc=true;
		showDrivers=false;
		driverData  = DriverDataSingleton.getInstance();
		tfVerdana = Typeface.createFromAsset(getAssets(), "fonts/verdana.ttf");
		myLocation = new MyLocation(this);
		nameTV = (TextView) findViewById(R.id.nameTV);
		companyNameTV = (TextView) findViewById(R.id.companyNameTV);
		distanceTV = (TextView) findViewById(R.id.distanceTV);
		alertArrivalTimeTV = (TextView) findViewById(R.id.alertArrivalTimeTV);
		feedbackTV = (TextView)findViewById(R.id.feedbackTV);
		personIV = (ImageView) findViewById(R.id.personIV);
		statusTV = (TextView) findViewById(R.id.statusTV);
		callCabButton = (Button) findViewById(R.id.callCabButton);
		detailSectionTR = (TableRow) findViewById(R.id.detailsSection);
		alertArrivalSection = (TableRow) findViewById(R.id.alertArrivalSection);
		updateSection = (RelativeLayout) findViewById(R.id.updateSection);
		driverRatingBar = (RatingBar)findViewById(R.id.ratingBar1);
		downloadImgFlag = true;
		
		// A "job_status" extra means the caller already has a driver assigned, so the driver
		// details row is shown at once; otherwise the status text section shows until a refresh
		// decides.
		Bundle bundle = getIntent().getExtras();
		if (bundle!=null) {
			if (bundle.containsKey("job_status")) {
				detailSectionTR.setVisibility(View.VISIBLE);
				updateSection.setVisibility(View.GONE);
			} else {
				detailSectionTR.setVisibility(View.GONE);
				updateSection.setVisibility(View.VISIBLE);
			}
		} else {
			detailSectionTR.setVisibility(View.GONE);
			updateSection.setVisibility(View.VISIBLE);
		}
		View rootView = findViewById(android.R.id.content);
		// Applies the Verdana face to every text view under the content root, after the title bar
		// has already received its own font.
		applyCustomFont((ViewGroup)rootView,tfVerdana);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onStart starts polling again while a job is active
		if (myThread != null) {
			myThread.interrupt();
			myThread = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the pickup point on each resume so markers and the distance origin follow a
		// pickup changed in another screen.
		edit.putBoolean("waitingSleepStatus", true).commit();
		
		pickLat = Double.parseDouble(pref.getString("pick_lat", "0"));
		pickLng = Double.parseDouble(pref.getString("pick_lng", "0"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Turning the flag off stops refresh requests while the activity is in the background,
		// even though the polling thread keeps running until onStop.
		edit.putBoolean("waitingSleepStatus", false).commit();
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		if (progDialog!=null && progDialog.isShowing()) {
			progDialog.dismiss();
		}
		if (cancelDialog!=null && cancelDialog.isShowing()) {
			cancelDialog.dismiss();
		}
	}

	// to register for each listener
	private void setListeners() {
		callCabButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == rightTitleButton) {
			createDialog("TaxiNow", "Are you sure, you want to cancel." );
		} else if (v == callCabButton) {
			// Refreshes stop while the dialer is in front; onResume turns them back on on return.
			edit.putBoolean("waitingSleepStatus", false).commit();
			Intent dial = new Intent();
			dial.setAction(Intent.ACTION_DIAL);
			String dial_number = driverData.mobNo;
			// Without a stored number the dial intent carries no data and opens the dialer empty.
			if (dial_number != null && !dial_number.equals("")) {
				dial.setData(Uri.parse("tel:" + dial_number));
			}
			startActivity(dial);
		}else if (v==leftTitleButton) {
			// The menu button opens the options list on top of this screen without ending the
			// wait.
			Intent intent = new Intent(this, OptionsListActivity.class);
			startActivity(intent);
		}
	}
	
	private void createAlertDialog(String title, final String message) {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// This exact text acts as a key: only the decline notice from job_status 6 for a
				// personal request turns OK into a cancellation, so the text passed at the
				// job_status 6 case must stay identical.
				if (message.equals("Sorry, the driver could not accept your request.")) {
					if (network.isNetworkConnected(WaitingOnCabActivity.this)) {
						edit.putBoolean("waitingSleepStatus", false).commit();
						CancelCab cancelCab = new CancelCab();
						cancelCab.execute();
					} else {
						Toast.makeText(WaitingOnCabActivity.this, "Please check your"
								+ " network connection.", Toast.LENGTH_LONG).show();
					}
				}
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}
	
	private void createDialog(String title, String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Yes stops refreshes and deletes the job on the server; without a connection only
				// a toast is shown and nothing is cancelled.
				if (network.isNetworkConnected(WaitingOnCabActivity.this)) {
					edit.putBoolean("waitingSleepStatus", false).commit();
					CancelCab cancelCab = new CancelCab();
					cancelCab.execute();
					dialog.dismiss();
				} else {
					Toast.makeText(WaitingOnCabActivity.this, "Please check your"
							+ " network connection.", Toast.LENGTH_LONG).show();
				}
			}
		});
		alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog = alertDialog.create();
		if (dialog.isShowing())
			dialog.dismiss();
		dialog.show();
	}
	
	
	private void createWaitingDialog(String title, String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		// In the keep-waiting question, Yes means keep waiting and only closes the dialog; No is
		// the branch that cancels the job.
		alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Answering No cancels exactly like the title-bar cancel confirmation.
				if (network.isNetworkConnected(WaitingOnCabActivity.this)) {
					edit.putBoolean("waitingSleepStatus", false).commit();
					CancelCab cancelCab = new CancelCab();
					cancelCab.execute();
					dialog.dismiss();
				} else {
					Toast.makeText(WaitingOnCabActivity.this, "Please check your"
							+ " network connection.", Toast.LENGTH_LONG).show();
				}
			}
		});
		dialog = alertDialog.create();
		if (dialog.isShowing())
			dialog.dismiss();
		dialog.show();
	}
	/**
	 * Runs on a background thread (called from CancelCab) and posts the job and user credentials
	 * to the given URL, returning the parsed JSON or whatever CallService returns on failure.
	 */
	private JSONObject callService(String url) {
		// Creating service handler class instance

		CallService callService = new CallService();

		// Building parameters
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
		// Missing preferences fall back to "0" for ids and an empty token, so the server receives
		// placeholder values instead of the request failing locally.
		nameValuePair.add(new BasicNameValuePair("job_id", pref.getString("job_id","0")));
		nameValuePair.add(new BasicNameValuePair("passenger_id",pref.getString("id", "0")));
		nameValuePair.add(new BasicNameValuePair("service_token", pref.getString("service_token", "")));
		nameValuePair.add(new BasicNameValuePair("user_type", "p"));
		nameValuePair.add(new BasicNameValuePair("user_id", pref.getString("id", "")));
		Log.d("Robin","Service callled WaitingOnCab2: ");
		// Making a request to url and getting response
		JSONObject jsonObj = callService.getJSONFromUrl(url, nameValuePair);
		return jsonObj;
	}
	private class CancelCab extends AsyncTask<String, ProgressDialog, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// progDialog is a shared field, so a later task's dialog replaces the reference;
			// onPause and onDestroy dismiss whichever one it holds.
			progDialog = new ProgressDialog(
					WaitingOnCabActivity.this);
			if(progDialog.isShowing()){
				progDialog.dismiss();
			}
			progDialog.setMessage("Please wait...");
			progDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... parmas) {
			// Asks the server to delete the current job using the credentials built in
			// callService.
			JSONObject json = callService("https://api.rides.example/taxiapi/delete_job.php");
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			super.onPostExecute(jsonObj);
			if (jsonObj != null) {
				try {
					String status = jsonObj.getString("status");
					String message = jsonObj.getString("message");
					// Only status "1" counts as a successful cancel; any other status just shows
					// the server's message and keeps the job.
					if (status.equals("1")) {
						// Resetting job_id to "0" makes onStart send the user to the booking
						// screen the next time this activity starts.
						edit.putString("job_id", "0").commit();
						// Personal requests return to the options screen with the saved source and
						// destination; other requests return to the general booking screen.
						if (pref.getString("job_request", "")
								.equals("personal")) {
							Intent intent = new Intent(
									WaitingOnCabActivity.this,
									GetCabOptActivity.class);
							intent.putExtra("source",
									pref.getString("source", ""));
							intent.putExtra("destination",
									pref.getString("destination", ""));
							startActivity(intent);
						} else {
							Intent intent = new Intent(
									WaitingOnCabActivity.this,
									GetCabActivity.class);
							startActivity(intent);
						}
						Toast.makeText(WaitingOnCabActivity.this, message, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(WaitingOnCabActivity.this, message, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(WaitingOnCabActivity.this, "Not a json response.", Toast.LENGTH_LONG).show();
			}
			// The progress dialog is closed on every outcome, including a null response or a parse
			// error.
			if(progDialog.isShowing()){
				progDialog.dismiss();
			}
		}
	}
	
	/**
	 * Fetches the road distance and driving time from the driver to the pickup using the Google
	 * Distance Matrix service, then redraws the driver details with them.
	 */
	private class FindDistance extends AsyncTask<String, ProgressDialog, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	
		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				// driverObj is the job_status 5 response stored by RefreshJobStatus just before
				// this task is started; if reading it fails, destLat and destLng keep their
				// previous values.
				JSONObject driverDetails = driverObj.getJSONObject("driver_info");
				destLat = driverDetails.optString("driver_lat");
				destLng = driverDetails.optString("driver_long");
			} catch (Exception e) {
				Log.e("error",e.getMessage());
			}
			String source, destination;
			// The pickup point is the origin and the driver position is the destination, both as
			// "lat,lng", e.g. "51.5,-0.12".
			source = pickLat +","+pickLng;
			destination = destLat+","+destLng;
			Log.d("url is:","https://maps.googleapis.com/maps/api/distancematrix/json?origins="+	
					source+"&destinations="+destination+"&mode=driving&language=en&sensor=false");
			JSONObject jsonObj = callDistance	("https://maps.googleapis.com/maps/api/distancematrix/json?origins="+
					source+"&destinations="+destination+"&mode=driving&language=en&sensor=false");
			return jsonObj;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			super.onPostExecute(jsonObj);
			try { 
				// Reads rows[0].elements[0] for the formatted distance and duration texts; a
				// missing element throws JSONException and the driver details are not redrawn this
				// cycle.
				if (jsonObj != null && jsonObj.getString("status").equals("OK")) {
					JSONArray row = jsonObj.getJSONArray("rows");
					JSONObject firstRow = row.getJSONObject(0);
					JSONArray elements = firstRow.getJSONArray("elements");
					
					JSONObject element = elements.getJSONObject(0);
					JSONObject distanceObj = element.getJSONObject("distance");
					JSONObject duration = element.getJSONObject("duration");
					distance = distanceObj.get("text").toString();
					time = duration.get("text").toString();
					System.out.println("distance is :"+distance);
					// The driver panel is only updated after a successful distance lookup, so
					// distance and time always come from the same response cycle.
					setDriverDetails(driverObj);
				} else {
					// Any status other than "OK", or a null response, shows a toast on every poll
					// cycle in which this task runs.
					Toast.makeText(WaitingOnCabActivity.this, 
							"Invalid Address",Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Performs a blocking GET through JSONParser, so it must only be called from a background
	 * thread such as FindDistance.doInBackground.
	 */
	public JSONObject callDistance(String url) {
		JSONParser jParser = new JSONParser();
		Log.d("URL PATH",url);
		JSONObject json = jParser.getJSONFromUrl(url);
		return json;
	}
	
	/**
	 * Gets the map once; later calls do nothing while mMap is set, so the initial camera move
	 * happens only on the first successful attempt.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {

		mMap.getUiSettings().setZoomControlsEnabled(false);
		// Centers on the stored pickup at zoom 15; with no stored pickup both coordinates are 0.
		pickLat = Double.parseDouble(pref.getString("pick_lat", "0"));
		pickLng = Double.parseDouble(pref.getString("pick_lng", "0"));
		LatLng latLng = new LatLng(pickLat, pickLng);
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
	}

	/**
	 * Called from the polling thread; it hands the work to the UI thread because the AsyncTask is
	 * started there and reads views and preferences in its callbacks.
	 */
	public void doWork() {	       
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// The flag defaults to false, so no refresh is sent until onStart or onResume
					// has set it.
					boolean sleepStatus = pref.getBoolean("waitingSleepStatus", false);
					if (sleepStatus) {
						RefreshJobStatus refresh = new RefreshJobStatus();
						refresh.execute();
					}
				} catch (Exception e) {
					Log.i("Map", "Error in getting Location : longitute & latitute - " + e.toString());
				}
			}
		});
	}

	/**
	 * Shown while the job waits for a driver (job_status 4): redraws the map with the pickup and
	 * every nearby driver that has coordinates, and asks after more than five minutes whether to
	 * keep waiting.
	 */
	private class NearestDrivers extends AsyncTask<String, ProgressDialog, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... parmas) {
			JSONObject json = callTaxiRank	("https://api.rides.example/taxiapi/nearest_drivers.php");
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			super.onPostExecute(jsonObj);
			if (jsonObj != null) {
				try {
					String status = jsonObj.getString("status");
					if (status.equals("1")) {
						if (mMap!=null) {
							
							try { 
								JSONArray jArray = jsonObj.getJSONArray("userInfo");
								DisplayMetrics displaymetrics = new DisplayMetrics();
								getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
								// The camera fit uses two thirds of the screen height and 95% of
								// the width, e.g. 1920x1080 pixels gives 1280 high and 1026 wide.
								int heightRate = displaymetrics.heightPixels;
								int widthRate = displaymetrics.widthPixels;
								heightRate = heightRate-(heightRate/3); 
								widthRate = widthRate-(widthRate/20); 
								
								LatLngBounds.Builder builder = new LatLngBounds.Builder();
								LatLng latLng = new LatLng(pickLat, pickLng);
								// Clearing removes the markers of the previous cycle, including
								// the assigned-driver marker, before everything is added again.
								mMap.clear();
								markerPassenger = mMap
										.addMarker(new MarkerOptions()
												.position(latLng).snippet("p")
												.anchor(1, 1)
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.passenger_icon))
												.title("Here i m!"));
								
								// FOR DRIVER MARKERS				
								for (int i=0;i<jArray.length();i++) {
									JSONObject object = jArray.getJSONObject(i);
									String lat = object.getString("curr_latitude");
									// An empty coordinate string is treated as 0.00 so it can be
									// tested against zero below.
									double Lat = Double.parseDouble(lat.equals("")?"0.00":lat);
									String lng = object.getString("curr_longitude");
									double Lng = Double.parseDouble(lng.equals("")?"0.00":lng);
									Log.d("GCMDemo","Location:"+Lat+":"+Lng+"::::"+object.getString("driver_fname"));
									
									// A driver is skipped only when both coordinates are zero,
									// i.e. no position was reported.
									if (Lat!=0.0 || Lng!=0.0) {
										// The title holds the display name and the id separated by
										// "-=", e.g. "Ann Lee-=42"; CustomInfoAdapter splits it
										// again to look up the rating.
										String key = object.getString("driver_fname")+" "+object.getString("driver_lname")+"-="+object.getString("id");
										builder.include(mMap
												.addMarker(new MarkerOptions()
												.title(key).snippet("cab cue")
												.anchor(0, 1)
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_icon))
												.position(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)))
												).getPosition());
										// Ratings of "null" or empty become "0" so the info window
										// can parse them as a float.
										String rating = object.getString("rating");
										if (rating.equals("null") || rating.equals("")) {
											rating = "0";
										}
										driverInfo.put(object.getString("id"), rating);
									}
								}
								if (markerPassenger!=null) {
									builder.include(markerPassenger.getPosition());
								}
								// The builder always contains at least the pickup, so build has a
								// point even when no driver is drawn.
								bounds = builder.build();
								int padding = 10; // offset from edges of the map in pixels
								CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
										bounds, widthRate, heightRate, padding);
								mMap.animateCamera(cu);
								// The immediate moveCamera recenters on the pickup at zoom 15
								// after the bounds animation is requested.
								mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
								
								// timeCounter counts every polling cycle since the activity was
								// created, so the question appears on the first drivers refresh
								// after it passes 300, e.g. at 315 after 21 cycles, and the count
								// restarts from 0.
								if (timeCounter>300) { //300seconds=5minute
									timeCounter=0;
									createWaitingDialog("TaxiNow", "All taxi drivers appear to be busy."
											+" Do you want to keep waiting?");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// The failure dialog's text is not the decline key, so its OK button only closes
				// it.
				createAlertDialog("TaxiNow", "Please contact your service provider or try again later");
			}
		}
	}
	/**
	 * "Pick a driver" after a decline: lists the nearest drivers in DriverListActivity, which
	 * offers the existing job (job_id) to the chosen one because of select_driver.
	 */
	private class DriverStatus extends AsyncTask<String, ProgressDialog, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDialog = new ProgressDialog(WaitingOnCabActivity.this);
			progDialog.setMessage("Please wait...");
			progDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			return callTaxiRank("https://api.rides.example/taxiapi/nearest_drivers.php");
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			super.onPostExecute(jsonObj);
			if (jsonObj != null) {
				try {
					String message = jsonObj.optString("message");
					// The driver list opens only when the server succeeded and returned at least
					// one driver; the server message is shown as a toast either way.
					if (jsonObj.getString("status").equals("1")
							&& jsonObj.getJSONArray("userInfo").length() > 0) {
						// The response is passed through a static field of DriverListActivity
						// rather than the intent, and select_driver tells that screen to offer the
						// existing job to the chosen driver.
						DriverListActivity.obj = jsonObj;
						Intent intent = new Intent(WaitingOnCabActivity.this, DriverListActivity.class);
						intent.putExtra("select_driver", true);
						startActivity(intent);
					}
					Toast.makeText(WaitingOnCabActivity.this, message, Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(WaitingOnCabActivity.this, "Not a json response.", Toast.LENGTH_LONG).show();
			}
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
		}
	}
	/**
	 * Re-offers the declined job to drivers in general by sending job_status 4 to the passenger
	 * confirmation endpoint, then resumes polling.
	 */
	private class BroadcastJob extends AsyncTask<String, ProgressDialog, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDialog = new ProgressDialog(
					WaitingOnCabActivity.this);
			if(progDialog.isShowing()){
				progDialog.dismiss();
			}
			progDialog.setMessage("Please wait...");
			progDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... parmas) {
			JSONObject json = broadcastService	("https://api.rides.example/taxiapi/passenger_confirmation.php");
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			super.onPostExecute(jsonObj);
			if (jsonObj != null) {
				try {
					String status = jsonObj.getString("status");
					String message = jsonObj.getString("message");
					if (status.equals("1")) {
						// Polling is turned back on whether or not the server accepted the
						// rebroadcast, so the next refresh reports the real job status.
						edit.putBoolean("waitingSleepStatus", true).commit();
						Toast.makeText(WaitingOnCabActivity.this, message, Toast.LENGTH_LONG).show();
					} else {	
						edit.putBoolean("waitingSleepStatus", true).commit();
						Toast.makeText(WaitingOnCabActivity.this, message, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(WaitingOnCabActivity.this, "Not a json response.", Toast.LENGTH_LONG).show();
			}
			if(progDialog.isShowing()){
				progDialog.dismiss();
			}
		}
	}

	/**
	 * One status poll of the current job. Its result updates the screen by job_status and may
	 * start FindDistance or NearestDrivers afterwards.
	 */
	private class RefreshJobStatus extends AsyncTask<String, ProgressDialog, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... parmas) {
			JSONObject json = updateService("https://api.rides.example/taxiapi/pass_job_status.php");
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			super.onPostExecute(jsonObj);
			boolean checkJson=false;
			if (jsonObj != null) {
				try {
					String status = jsonObj.getString("status");
					String message = jsonObj.getString("message");
					// job_status is read before status is checked, so a response without it ends
					// in the catch block even when status is not "1".
					int jobStatus = jsonObj.getInt("job_status");
					if (status.equals("1")) {
						if (mMap!=null) {
							// While nearby drivers are not being listed, the map is reset to only
							// the pickup marker; NearestDrivers redraws the pickup itself when
							// they are.
							if (!showDrivers) {
								LatLng latLng = new LatLng(pickLat, pickLng);
								mMap.clear();								
								markerPassenger = mMap
										.addMarker(new MarkerOptions()
												.position(latLng).snippet("p")
												.anchor(1, 1)
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.passenger_icon))
												.title("Here i m!"));
							}
							switch (jobStatus) {
								// Status 3 shows the server's message in the status section.
								case 3:
									alertArrivalSection.setVisibility(View.GONE);
									detailSectionTR.setVisibility(View.GONE);
									updateSection.setVisibility(View.VISIBLE);
									statusTV.setText(message);								
									break;
								// Status 4 means no driver has taken the job yet; setting
								// showDrivers makes this task start NearestDrivers after the
								// switch.
								case 4:
									alertArrivalSection.setVisibility(View.GONE);
									detailSectionTR.setVisibility(View.GONE);
									updateSection.setVisibility(View.VISIBLE);
									statusTV.setText("waiting for driver..");
									showDrivers=true;
									break;
								// Status 5 means a driver is assigned: the driver panel, marker
								// and arrival state are refreshed each cycle.
								case 5:
									showDrivers=false;
									// The acceptance notice fires once: a dialog with a 300 ms
									// vibration when the screen is on, otherwise DemoActivity is
									// started instead.
									if (acceptCount==0) {
										acceptCount++;
										PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
										boolean isScreenOn = pm.isScreenOn();
										if(isScreenOn){
											createAlertDialog("TaxiNow", "Your request has accepted.");
											Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
											v.vibrate(300);
										} else {
											Intent intent = new Intent(WaitingOnCabActivity.this,DemoActivity.class);
											startActivity(intent);
										}
									}
									// Requests a FindDistance run after the switch, which in turn
									// redraws the driver details from driverObj.
									checkJson=true;
									driverObj = jsonObj;
									String onBoard = jsonObj.getString("on_board");
									// When the passenger is on board, refreshes stop and the
									// non-cancelable dialog leads to the travel screen.
									if (onBoard.equals("1")) { //onBoard
										edit.putBoolean("waitingSleepStatus", false).commit();
										createOnBoardDialog("TaxiNow", message, jsonObj);
									} 
									String onArrived = jsonObj.optString("source_arrived");
									// On arrivals after the first alert, the arrival text is set
									// and only the driver marker is redrawn; clearing checkJson
									// skips the distance lookup, so the estimated duration text is
									// not restored.
									if (onArrived.equals("1") && count!=0) {
										checkJson=false;
										alertArrivalTimeTV.setText("Driver has arrived.");
										JSONObject driverDetails = driverObj.getJSONObject("driver_info");
										setDriverMarker(driverDetails);
									}
									// The first arrival report shows the alert and vibrates; it
									// runs after the check above so that this same cycle still
									// does the distance lookup, and count becomes 1 for later
									// cycles.
									if (onArrived.equals("1") && count==0) {
										edit.putBoolean("waitingSleepStatus", true).commit();
										count = count+1;
										createAlertDialog("TaxiNow", "Your taxi has arrived and is waiting.");
										Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
										v.vibrate(300);
									}
									break;
								// Status 6 is a decline: refreshes stop, and personal requests get
								// the notice whose OK cancels the job, while others get the
								// three-choice dialog.
								case 6:
									alertArrivalSection.setVisibility(View.GONE);
									detailSectionTR.setVisibility(View.GONE);
									updateSection.setVisibility(View.VISIBLE);
									edit.putBoolean("waitingSleepStatus", false).commit();
									if (pref.getString("job_request", "").equals("personal")) {
										createAlertDialog("TaxiNow", "Sorry, the driver could not accept your request.");
									} else {
										createOnCancelDialog("TaxiNow", message);
									}
									break;
								default:
									break;
							}
						}
					} else { 
						Toast.makeText(WaitingOnCabActivity.this,message, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(WaitingOnCabActivity.this,"Not a json response.", Toast.LENGTH_LONG).show();
			}
			// The follow-up tasks run after the try block, so they use whatever checkJson and
			// showDrivers hold even when parsing failed part way.
			if (checkJson) {
				FindDistance findDistance = new FindDistance();
				findDistance.execute("");
			}
			if (showDrivers) {
				new NearestDrivers().execute("");
			}
		}
	}

	/**
	 * After a decline, offers three choices: pick a driver from a list (DriverStatus), send the
	 * job to all drivers again (BroadcastJob) or cancel the job (CancelCab); each choice closes
	 * the dialog, and without a network connection it only shows a toast.
	 */
	private void createOnCancelDialog (String title, String message) {
		cancelDialog = new Dialog(WaitingOnCabActivity.this);
		cancelDialog.setContentView(R.layout.custom_cancel_dailog);
		cancelDialog.setTitle("TaxiNow");
		Button pickDriverBT = (Button) cancelDialog.findViewById(R.id.pickDriverBT);
		Button getDriverBT = (Button) cancelDialog.findViewById(R.id.getDriverBT);
		Button cancelBT = (Button) cancelDialog.findViewById(R.id.cancelBT);

		// Opens the nearest-driver list so the existing job can be offered to one driver.
		pickDriverBT.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if (network.isNetworkConnected
						(WaitingOnCabActivity.this)) {
					DriverStatus driverStatus = new DriverStatus();
					driverStatus.execute();
					cancelDialog.dismiss();
				} else {
					Toast.makeText(WaitingOnCabActivity.this, "Please check your"
							+ " network connection.", Toast.LENGTH_LONG).show();
					cancelDialog.dismiss();
				}
			}
		});
		// Rebroadcasts the job; BroadcastJob turns polling back on when it finishes.
		getDriverBT.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if (network.isNetworkConnected
						(WaitingOnCabActivity.this)) {
					BroadcastJob broadcastJob = new BroadcastJob();
					broadcastJob.execute();
					cancelDialog.dismiss();
				} else {
					Toast.makeText(WaitingOnCabActivity.this, "Please check your"
							+ " network connection.", Toast.LENGTH_LONG).show();
					cancelDialog.dismiss();
				}
			}
		});
		// Cancels the job the same way as the title-bar cancel.
		cancelBT.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if (network.isNetworkConnected
						(WaitingOnCabActivity.this)) {
					CancelCab cancel = new CancelCab();
					cancel.execute();
					cancelDialog.dismiss();
				} else {
					Toast.makeText(WaitingOnCabActivity.this, "Please check your"
							+ " network connection.", Toast.LENGTH_LONG).show();
					cancelDialog.dismiss();
				}
			}
		});
		if (cancelDialog.isShowing())
			cancelDialog.dismiss();
		cancelDialog.show();
	}
	
	/**
	 * Shown when the server reports the passenger on board; refreshes have already been stopped by
	 * the caller.
	 */
	private void createOnBoardDialog(String title, String message, final JSONObject jsonObj) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(WaitingOnCabActivity.this);
		alertDialog.setTitle(title);
		// The dialog cannot be dismissed with back, so the OK button with a connection is the way
		// forward to TravelActivity; without a connection OK only shows a toast.
		alertDialog.setCancelable(false);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (network.isNetworkConnected
						(WaitingOnCabActivity.this)) {
					dialog.dismiss();
					Intent intent = new Intent(WaitingOnCabActivity.this, TravelActivity.class);
					startActivity(intent);
					
				} else {
					Toast.makeText(WaitingOnCabActivity.this, "Please check your"
							+ " network connection.", Toast.LENGTH_LONG).show();
				}
			}
		});
		dialog = alertDialog.create();
		if (dialog.isShowing())
			dialog.dismiss();
		dialog.show();
	}

	/**
	 * Background call behind BroadcastJob: same credentials as callService plus a job_status
	 * field.
	 */
	private JSONObject broadcastService(String url) {
		// Creating service handler class instance
		CallService callService = new CallService();

		// Building parameters
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
		nameValuePair.add(new BasicNameValuePair("job_id", pref.getString("job_id","0")));
		nameValuePair.add(new BasicNameValuePair("passenger_id",pref.getString("id", "0")));
		nameValuePair.add(new BasicNameValuePair("user_type", "p"));
		nameValuePair.add(new BasicNameValuePair("service_token", pref.getString("service_token", "")));
		// Sends status 4, the value RefreshJobStatus treats as waiting for a driver.
		nameValuePair.add(new BasicNameValuePair("job_status", "4"));
		nameValuePair.add(new BasicNameValuePair("user_id", pref.getString("id", "")));
		Log.d("Robin","Service callled WaitingOnCab3: "+ pref.getString("job_id", "0"));
		// Making a request to url and getting response
		JSONObject jsonObj = callService.getJSONFromUrl(url, nameValuePair);
		return jsonObj;
	}

	/**
	 * Background call behind NearestDrivers and DriverStatus: posts a search position plus
	 * credentials to the nearest-drivers endpoint.
	 */
	private JSONObject callTaxiRank(String url) {
		// Creating service handler class instance
		
		CallService callService = new CallService();
		// The search starts from the device's last known position as given by MyLocation.
		double[] latLng= myLocation.getLastKnownLocation();
		if (latLng.length !=2) {
			latLng[0]=0;
			latLng[1]=0;
		} 
		
		// back_from_pickup defaults to true; only when it is stored as false is the saved pickup
		// point used as the search position instead.
		if (!pref.getBoolean("back_from_pickup", true)) {
			latLng[0] = Double.parseDouble(pref.getString("pick_lat", "0.0"));
			latLng[1] = Double.parseDouble(pref.getString("pick_lng", "0.0"));
		}
		
		// Building parameters
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
		nameValuePair.add(new BasicNameValuePair("lat", Double.toString(latLng[0])));
		nameValuePair.add(new BasicNameValuePair("long", Double.toString(latLng[1])));
		nameValuePair.add(new BasicNameValuePair("service_token", pref.getString("service_token", "")));
		nameValuePair.add(new BasicNameValuePair("user_type", "p"));
		nameValuePair.add(new BasicNameValuePair("user_id", pref.getString("id", "")));
		Log.d("Robin","Service callled");
		// Making a request to url and getting response
		JSONObject jsonObj = callService.getJSONFromUrl(url, nameValuePair);
		return jsonObj;
	}

	/**
	 * Fills the driver panel and the shared driver data from the driver_info object of a
	 * job_status 5 response, then places the driver marker.
	 */
	private void setDriverDetails(JSONObject jsonObj) {
		try {
			detailSectionTR.setVisibility(View.VISIBLE);
			updateSection.setVisibility(View.GONE);
			JSONObject driverDetails = jsonObj
					.getJSONObject("driver_info");

			// The driver id is persisted in preferences as well as kept in the shared driver data.
			edit.putString("driver_id", driverDetails.optString("id")).commit();
			driverData.driverId = driverDetails.optString("id");
			driverData.firstName = driverDetails.optString("driver_fname");
			// The last name is shortened to its initial, e.g. "Smith" becomes "S."; when it is
			// empty or "null", lastName keeps whatever value the shared holder already had.
			if (!driverDetails.optString("driver_lname").equals("null") 
					&& !driverDetails.optString("driver_lname").equals("")) {
				driverData.lastName = driverDetails.optString(
						"driver_lname").charAt(0) + ".";
			}
			
			driverData.companyName = driverDetails.optString("company_name");
			driverData.distance = distance;
			driverData.duration = time;
			driverData.mobNo = driverDetails.optString("mobile_num");
			if (driverData.lastName != null) {
				nameTV.setText(driverData.firstName + " "
						+ driverData.lastName);
			} else {
				nameTV.setText(driverData.firstName);
			}
			companyNameTV.setText(driverData.companyName);
			distanceTV.setText(driverData.distance);
			alertArrivalSection.setVisibility(View.VISIBLE);
			alertArrivalTimeTV.setText("Estimated Duration:\n"+driverData.duration);
			// A missing or "null" rating becomes "0" so the float parse for the rating bar
			// succeeds.
			String rating=driverDetails.optString("rating");
			if (rating.equals("") || rating.equals("null")) {
				rating = "0";
			}
			// getString throws when total_feedback is absent, which skips the feedback text, the
			// photo and the marker for this cycle.
			String totalFeedback=driverDetails.getString("total_feedback");
			if (totalFeedback.equals("") || totalFeedback.equals("null")) {
				totalFeedback="0";
			}
			driverData.rating = rating;
			driverData.totalFeedback =totalFeedback +" feedback";			
			driverRatingBar.setRating(Float.parseFloat(driverData.rating));
			feedbackTV.setText(driverData.totalFeedback);
			
			// The photo path is relative to the API base; downloadImgFlag is cleared before the
			// download starts, so a failed download is not retried.
			if(!driverDetails.getString("driver_img").equals("null")
					&& !driverDetails.getString("driver_img").equals("") && downloadImgFlag) {
				downloadImgFlag = false;
				DownloadImage download = new DownloadImage();
				download.execute("https://api.rides.example/taxiapi/"+driverDetails.getString("driver_img"));
			}
			// Placing the marker last means it only happens after every field above parsed.
			setDriverMarker(driverDetails);

		} catch (JSONException e) {
			Log.e("Taxi", "Message: " + e.getMessage());
		}
	}
	
	/**
	 * Draws the assigned driver at the first entry of last_locations with both coordinates and
	 * fits the camera to the pickup and that point.
	 */
	private void setDriverMarker(JSONObject driverDetails) {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Same screen-based fit size as NearestDrivers: two thirds of the height and 95% of the
		// width.
		int heightRate = displaymetrics.heightPixels;
		int widthRate = displaymetrics.widthPixels;
		heightRate = heightRate-(heightRate/3); 
		widthRate = widthRate-(widthRate/20); 
		// Removes the previous driver marker so only one driver marker stays on the map.
		if (markerDriver!=null) {
			markerDriver.remove();
		}
		try {
			JSONArray jArray = driverDetails.getJSONArray("last_locations");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jsonObj = jArray.getJSONObject(i);
				
				// only the first entry with both coordinates is shown
				if (!jsonObj.getString("lat").equals("") && !jsonObj.getString("long").equals("")) {
					double lat = Double.parseDouble(jsonObj.getString("lat"));
					double lng = Double.parseDouble(jsonObj.getString("long"));
					Log.e("Taxi","Checked in"+lat+lng);
					LatLng cabbyLocation = new LatLng(lat, lng);
					markerDriver = mMap.addMarker(new MarkerOptions()
					.position(cabbyLocation).snippet("d")
					.anchor(0, 1)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_icon)));
					
					// Requires markerPassenger, which RefreshJobStatus adds on each successful
					// poll while nearby drivers are not shown.
					builder.include(markerPassenger.getPosition());
					builder.include(markerDriver.getPosition());
					bounds = builder.build();
					Log.e("Casey info","here bound is created");
					int padding = 10; // offset from edges of the map in pixels
					CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
							bounds, widthRate, heightRate, padding);
					mMap.animateCamera(cu);
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerPassenger.getPosition(), 15));
					// The one-time pan to the driver runs after the recentering on the pickup, so
					// it decides the final view the first time only.
					if (animateDriverLoc){
						animateDriverLoc=false;
						mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
					}
					// Stops after the first usable entry; if none has both coordinates, no driver
					// marker is drawn.
					return;
				}
			}
		} catch (NumberFormatException e) {
			Log.e("Taxi",e.getMessage());
		} catch (JSONException e) {
			Log.e("Taxi",e.getMessage());
		}
	}
	
	/**
	 * Background call behind RefreshJobStatus: posts the job id and credentials to the job status
	 * endpoint.
	 */
	private JSONObject updateService(String url) {
		// Creating service handler class instance
		CallService callService = new CallService();

		// Building parameters
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
		nameValuePair.add(new BasicNameValuePair("job_id", pref.getString("job_id","0")));
		nameValuePair.add(new BasicNameValuePair("service_token", pref.getString("service_token", "")));
		nameValuePair.add(new BasicNameValuePair("user_type", "p"));
		nameValuePair.add(new BasicNameValuePair("user_id", pref.getString("id", "")));
		Log.d("Robin","Service callled WaitingOnCab1: "+pref.getString("job_id", "0"));
		// Making a request to url and getting response
		JSONObject jsonObj = callService.getJSONFromUrl(url, nameValuePair);
		return jsonObj;
	}
	
	/*
	 *  Downloading Driver Profile Picture using AsyncTask 
	 */
	class DownloadImage extends AsyncTask<String, Integer, Bitmap> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Loads the image from the URL and scales it to 56x56 pixels; any I/O or URL error yields
		 * null.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			try {
				System.gc();
				InputStream in = (InputStream) new URL(params[0]).getContent();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				if (bitmap != null) {
					bitmap = Bitmap.createScaledBitmap(bitmap, 56, 56, true);
				}
				System.gc();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// A null result shows the default avatar as the view's background; the shared driver
			// data keeps its earlier image in that case.
			if (result != null) {
				personIV.setImageBitmap(result);
				driverData.driverImage = result;
			}else {
				 personIV.setBackgroundResource(R.drawable.avatar1);
			}
		}
	}

	/**
	 * Builds the whole info window for each marker from its snippet: "d" is the assigned driver,
	 * "p" the passenger and "cab cue" a nearby driver; any other snippet gets the empty layout.
	 */
	public class CustomInfoAdapter implements  GoogleMap.InfoWindowAdapter {
		@Override
		public View getInfoWindow(Marker marker) {
			infoWindow = getLayoutInflater().inflate(R.layout.custom_info_window, null);
			// The driver window copies the values already shown in the driver panel rather than
			// reading the response again.
			if (marker.getSnippet().equals("d")) {
				((TextView)infoWindow.findViewById(R.id.passengerNameTV)).setText(nameTV.getText().toString());
				((TextView)infoWindow.findViewById(R.id.companyTV)).setText(companyNameTV.getText().toString());
				((RatingBar)infoWindow.findViewById(R.id.feedbackRating)).setRating(driverRatingBar.getRating());
			} else if (marker.getSnippet().equals("p")){
				((TextView)infoWindow.findViewById(R.id.passengerNameTV)).setText(pref.getString("first_name", "")+" "+pref.getString("last_name", ""));
				((TextView)infoWindow.findViewById(R.id.companyTV)).setText(marker.getSnippet());
				((RatingBar)infoWindow.findViewById(R.id.feedbackRating)).setRating(Float.parseFloat(pref.getString("rating", "0")));
			} else if (marker.getSnippet().equals("cab cue")) {
				// titleParts[1] is the driver id appended after "-=" in NearestDrivers. It is
				// looked up in driverInfo, which was filled in the same pass that added this
				// marker.
				String[] titleParts = marker.getTitle().split("-=");
				((TextView)infoWindow.findViewById(R.id.passengerNameTV)).setText(titleParts[0]);
				((TextView)infoWindow.findViewById(R.id.companyTV)).setText(marker.getSnippet());
				((RatingBar)infoWindow.findViewById(R.id.feedbackRating)).setRating(Float.parseFloat(driverInfo.get(titleParts[1])));
			}
			return infoWindow;
		}

		@Override
		public View getInfoContents(Marker arg0) {
			// Returning null here leaves the window entirely to getInfoWindow.
			return null;
		}
	}

	/**
	 * Walks the view tree depth-first, recursing into each ViewGroup and setting the given
	 * typeface on every text view it finds.
	 */
	public static void applyCustomFont(ViewGroup list, Typeface customTypeface) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View view = list.getChildAt(i);
			if (view instanceof ViewGroup)
				applyCustomFont((ViewGroup) view, customTypeface);
			else if (view instanceof TextView) {
				TextView tv = (TextView) view;
				tv.setTypeface(customTypeface);
			} else if (view instanceof Button) {
				Button b = (Button) view;
				b.setTypeface(customTypeface);
			} else if (view instanceof EditText) {
				EditText b = (EditText) view;
				b.setTypeface(customTypeface);
			}
		}
	}
}
