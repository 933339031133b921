/*
 * Tracks the taxi during a ride. Each start centres a map on a best-known position, fills the
 * driver card from a shared singleton, and starts a thread that, every five seconds, posts a
 * status request to the UI thread. Each response moves a single taxi marker to the last reported
 * coordinate. Once the server flags arrival, a dialog routes the passenger to payment or feedback.
 * The "sleepStatus" preference links these parts: onResume sets it, onPause and arrival dialogs
 * clear it, and polls send a request only while it is true.
 */
package com.soltania.passenger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.soltania.passenger.helper.DriverDataSingleton;
import com.soltania.passenger.helper.GPSTracker;
import com.soltania.passenger.helper.MyLocation;
import com.soltania.passenger.helper.Network;
import com.soltania.passenger.utility.CallService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Shows the taxi's position during the trip and prompts the passenger
 * once the taxi has arrived.
 */
public class TravelActivity extends FragmentActivity implements OnClickListener
{

	// Widgets, Variables and Instances :
	private Button leftTitleButton, rightTitleButton;
	private TextView titleTV, nameTV, companyNameTV, feedbackTV;
	private GoogleMap mMap;
	private Typeface tfVerdana;
	private ImageView imageIV;
	private RatingBar ratingBar1;
	private GPSTracker gps;
	private Network network;
	private TelephonyManager mgr;
	private ProgressDialog progDialog;
	private PhoneStateListener phoneStateListener;
	/**
	 * Read by setDriverDetails on every start, so the card reflects whatever the singleton holds
	 * at that moment.
	 */
	private DriverDataSingleton driverData;
	private AlertDialog dialog;
	private MyLocation myLocation;
	// Variables Declaration :
	private double curLat, curLng;
	/**
	 * Set only by the refresh button so that the next RefreshJobStatus shows a progress dialog;
	 * onPreExecute clears it again, so timed polls stay silent.
	 */
	private boolean refreshBool;
	/**
	 * Limits the arrived-flag "2" dialog that has no payment route to one; both title buttons
	 * reset it so that the dialog can appear once more.
	 */
	private int count = 0;
	/**
	 * Limits the arrived-flag "1" dialog to one per start or button press.
	 */
	private int paymentDialogCount = 0;
	private SharedPreferences pref;
	private Editor edit;
	/**
	 * Inflated anew each time a marker's info window is requested.
	 */
	private View infoWindow;
	private Thread myThread; // the polling thread of the current start

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Creating Custom Title Bar of Activity :
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// requestWindowFeature must come before setContentView, or Android rejects the custom
		// title feature.
		setContentView(R.layout.activity_travel);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);

		gps=new GPSTracker(this);
		leftTitleButton = (Button) findViewById(R.id.leftButton);
		leftTitleButton.setVisibility(View.VISIBLE);
		leftTitleButton.setBackgroundResource(R.drawable.menubar);
		leftTitleButton.setOnClickListener(this);

		rightTitleButton = (Button) findViewById(R.id.rightButton);
		rightTitleButton.setVisibility(View.VISIBLE);
		rightTitleButton.setBackgroundResource(R.drawable.payment_refersh);
		rightTitleButton.setOnClickListener(this);

		titleTV = (TextView) findViewById(R.id.titleText);
		titleTV.setVisibility(View.VISIBLE);
		titleTV.setText("Ride Hail");
		Typeface typeface = Typeface.createFromAsset(getAssets(),
				"fonts/ABEAKRG.TTF");
		titleTV.setTypeface(typeface);

		initialization();
		// Listener for incoming call :
		phoneStateListener = new PhoneStateListener()
		{
			@Override
			public void onCallStateChanged(int state, String incomingNumber)
			{
				super.onCallStateChanged(state, incomingNumber);
			}
		};
		mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (mgr != null)
		{
			// Undone with LISTEN_NONE in onDestroy.
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mgr != null)
		{
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

		if (progDialog != null && progDialog.isShowing())
		{
			progDialog.dismiss();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Reset so that an arrival seen while the activity was stopped can raise its dialog again.
		paymentDialogCount=0;		
		loadMap();
		setDriverDetails();
		// A new thread on each start, because onStop interrupts the previous one and an
		// interrupted runner leaves its loop.
		Runnable runnable = new CountDownRunner();
		myThread = new Thread(runnable);
		myThread.start();
		
		// mMap stays null when loadMap could not get a location or the fragment gave no map; then
		// no adapter is set here.
		if(mMap!=null)
		{
			// Custom info window for the map markers
			mMap.setInfoWindowAdapter(new CustomInfoAdapter());
			mMap.getUiSettings().setZoomControlsEnabled(false);
		}
		
	}

	public void initialization()
	{
		// The same preference file supplies the job, session and pickup values read later and
		// holds the sleepStatus flag.
		pref=getSharedPreferences("PassengerDetails",MODE_PRIVATE);
		edit=pref.edit();
		tfVerdana = Typeface.createFromAsset(TravelActivity.this.getAssets(),
				"fonts/verdana.ttf");

		driverData = DriverDataSingleton.getInstance();
		network = new Network();
		myLocation=new MyLocation(this);
		refreshBool = false;

		nameTV = (TextView) findViewById(R.id.namePersonTV);
		companyNameTV = (TextView) findViewById(R.id.nameCompenyTV);
		imageIV = (ImageView) findViewById(R.id.imageIV);
		feedbackTV = (TextView) findViewById(R.id.feedbackTV);
		ratingBar1 = (RatingBar) findViewById(R.id.ratingRB);

		// The typeface reaches every descendant of the content root.
		View rootView = findViewById(android.R.id.content);
		applyCustomFont((ViewGroup) rootView, tfVerdana);
	}

	@Override
	public void onClick(View v)
	{
		if (v == leftTitleButton)
		{
			Intent intent = new Intent(this, OptionsListActivity.class);
			startActivity(intent);
			paymentDialogCount=0;
			count = 0;
		}

		else if (rightTitleButton != null)
		{
			refreshBool = true;
			count = 0;
			paymentDialogCount=0;
			RefreshJobStatus refresh = new RefreshJobStatus();
			refresh.execute();
		}

	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// onStart starts polling again
		myThread.interrupt();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Lets polls that are posted from now on send requests again.
		edit.putBoolean("sleepStatus", true).commit();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if (progDialog != null && progDialog.isShowing())
		{
			progDialog.dismiss();
		}
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
		// Polls posted while paused read false and skip the request.
		edit.putBoolean("sleepStatus", false).commit();
	}

	// This set the driver Current Location in MAP :
	private void setTaxiCurrentLoc()
	{
		if (mMap == null)
			setUpMapIfNeeded();
		if (mMap != null)
		{
			LatLng latLng = new LatLng(curLat, curLng);
			// Clearing removes the previous marker, so only one taxi marker is shown; it also
			// removes any other marker on the map.
			mMap.clear();
			mMap.addMarker(new MarkerOptions()
					.position(latLng)
					.title("Here you are!")
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_icon)));
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
		}
	}

	// For getting the Current Location and load the map :
	private void loadMap()
	{
		if (gps.canGetLocation())
		{
			double[] locCoord = myLocation.getLastKnownLocation();
			
			if(locCoord.length!=2)
			{
				locCoord[0]=0.0;
				locCoord[1]=0.0;
			}
			curLat=locCoord[0];
			curLng=locCoord[1];
			
			// A 0.0, 0.0 pair counts as no last known fix, so the GPS tracker's coordinates are
			// used instead.
			if(curLat==0.0 && curLng==0.0)
			{
				curLat = gps.getLatitude();
				curLng = gps.getLongitude();
			}
			// With the default true, a missing key keeps the device position; only an explicit
			// false centres on the stored pickup coordinates, whose defaults are "0.0".
			if(pref.getBoolean("back_from_pickup", true)==false)
			{
				curLat = Double.parseDouble(pref.getString("pick_lat", "0.0"));
				curLng = Double.parseDouble(pref.getString("pick_lng", "0.0"));
			}
			setUpMapIfNeeded();
		}
		else
			gps.showSettingsAlert();

	}

	// This will set up the Map if it is not loaded yet
	private void setUpMapIfNeeded()
	{
		if (mMap == null)
		{
			// Assigned before setUpMap, so that setUpMap's call to setTaxiCurrentLoc finds a map
			// and does not come back here.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			if (mMap != null)
				setUpMap();
		}
	}

	private void setUpMap()
	{
		mMap.getUiSettings().setZoomControlsEnabled(false);
		LatLng latLng = new LatLng(curLat, curLng);
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
		setTaxiCurrentLoc();
	}

	public void doWork()
	{
		// Called from the polling thread; the preference check and the AsyncTask launch are posted
		// to the UI thread, where AsyncTask.execute is meant to be called.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					// While false, the loop still wakes every five seconds but sends nothing.
					if (pref.getBoolean("sleepStatus", false) == true)
					{
						RefreshJobStatus refresh = new RefreshJobStatus();
						refresh.execute();
					}
				} catch (Exception e)
				{
					Log.i("Taxi",
							"Error in getting Location : longitute & latitute - "
									+ e.toString());
				}
			}
		});
	}

	// To Display the Pop Up Screen don ethrough AlertDialog
	private void createOnArrivedDialog(String title, String msg,
			final String paymentType)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(title);
		alertDialog.setCancelable(false);
		alertDialog.setMessage(msg);
		alertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// Any other payment type, such as the empty string used for arrived flag
						// "2", only closes the dialog.
						if (paymentType.equals("App"))
						{
							Intent intent = new Intent(TravelActivity.this,
									PaymentHomeActivity.class);
							startActivity(intent);
						} else if (paymentType.equals("Cash"))
						{
							Intent intent = new Intent(TravelActivity.this,
									FeedbackActivity.class);
							startActivity(intent);
						}
					}
				});
		// Kept in a field so onPause can dismiss it; one still showing gives way to this one.
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
		dialog = alertDialog.create();
		dialog.show();
	}

	// This method is used to Call the Services as it is common for all :
	private JSONObject updateService(String url)
	{

		CallService callService = new CallService();
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
		nameValuePair
				.add(new BasicNameValuePair("job_id", pref.getString(
						"job_id", "0")));
		nameValuePair.add(new BasicNameValuePair("service_token",
				pref.getString("service_token",
						"")));
		nameValuePair.add(new BasicNameValuePair("user_id",
				pref.getString("id",
						"")));
		nameValuePair.add(new BasicNameValuePair("user_type",
				"p"));
		Log.d("Tracer", "Service callled::TravelActivity1::");
		// The result is passed on unchanged; a null makes onPostExecute show "Not a required
		// response."
		JSONObject jsonObj = callService.getJSONFromUrl(url, nameValuePair);
		return jsonObj;

	}

	/**
	 * An AsyncTask runs once, so each poll and each refresh button press creates a new instance.
	 */
	private class RefreshJobStatus extends
			AsyncTask<String, ProgressDialog, JSONObject>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (refreshBool)
			{
				if (progDialog != null && progDialog.isShowing())
				{
					progDialog.dismiss();
				}
				// A fresh dialog each time; one still showing is closed first.
				progDialog = new ProgressDialog(TravelActivity.this);
				progDialog.setMessage("Please wait...");
				refreshBool = false;
				progDialog.show();
			}

		}

		@Override
		protected JSONObject doInBackground(String... params)
		{
			JSONObject jsonObj = updateService("https://www.ridehail.example/taxiapi/send_travel_location.php");

			return jsonObj;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj)
		{
			super.onPostExecute(jsonObj);

			if (jsonObj != null)
			{
				try
				{
					String status = jsonObj
							.optString("status");
					String msg = jsonObj
							.optString("message");
					String arrivedFlag = jsonObj
							.optString("arrived_flag");
					// getJSONArray throws when "location" is missing, which skips the marker
					// update and every dialog for this response and only logs the error.
					JSONArray jsonArray = jsonObj
							.getJSONArray("location");
					// Each entry overwrites curLat and curLng, so the last one wins: entries (1.0,
					// 2.0) then (3.0, 4.0) leave the marker at 3.0, 4.0. An empty array keeps the
					// previous position.
					for (int i = 0; i < jsonArray.length(); i++)
					{
						JSONObject jsonObjChild = jsonArray.getJSONObject(i);

						curLat = jsonObjChild
								.getDouble("lat");
						curLng = jsonObjChild
								.getDouble("long");

					}
					setTaxiCurrentLoc();
					if (status.equals("1"))
					{
						// Example: flag "1" with paymentDialogCount 0 stores the amount, clears
						// sleepStatus, shows the dialog and raises the count to 1, so a later "1"
						// shows nothing.
						if (arrivedFlag.equals("1")
								&& paymentDialogCount==0)
						{
							String total_amount = jsonObj
									.optString("amount");
							String payment_type = jsonObj
									.optString("payment_type");
							edit.putString("total_amount", total_amount).commit();
							edit.putBoolean("sleepStatus", false).commit();
							createOnArrivedDialog("RideHail", msg,
									payment_type);
							paymentDialogCount++;
						}
						else if(arrivedFlag.equals("2") 
								&& jsonObj.optString("payment_type").equals("App"))
						{
							String total_amount = jsonObj .optString("amount");
							String payment_type = jsonObj .optString("payment_type");
							edit.putString("total_amount", total_amount).commit();
							edit.putBoolean("sleepStatus", false).commit();
							createOnArrivedDialog("RideHail", msg, payment_type);
						}
						else if (arrivedFlag
								.equals("2")
								&& count == 0)

						{
							// The empty payment type makes OK only dismiss the dialog, and count
							// keeps this to once.
							createOnArrivedDialog("RideHail", msg,
									"");
							count += 1;
						}

					} else
					{
						Toast.makeText(TravelActivity.this, msg,
								Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e)
				{
					Log.e("Taxi",
							"hello world: " + e.getMessage());
				}
			} else
			{
				Toast.makeText(TravelActivity.this,
						"Not a required response.", Toast.LENGTH_LONG)
						.show();
			}

			// Runs after every outcome, including null responses and parse errors, whenever a
			// progress dialog exists.
			if (progDialog != null)
			{
				progDialog.dismiss();
			}

		}
	}

	class CountDownRunner implements Runnable
	{
		@Override
		public void run()
		{
			while (!Thread.currentThread().isInterrupted())
			{
				try
				{
					doWork();

					// An interrupt during this sleep throws InterruptedException, which is caught
					// below.
					Thread.sleep(5000); // Pause of 5 Seconds
				} catch (InterruptedException e)
				{
					// Throwing InterruptedException clears the interrupt flag, so setting it again
					// here is what ends the while loop.
					Thread.currentThread().interrupt();
				} catch (Exception e)
				{
				}
			}
		}
	}
	
	public class CustomInfoAdapter implements InfoWindowAdapter
	{
	
		@Override
		public View getInfoContents(Marker marker)
		{
			return null;
		}
	
		@Override
		public View getInfoWindow(Marker marker)
		{
			// Returning a non-null view here makes the map use it as the whole window, so
			// getInfoContents is not consulted for these markers. The texts and rating are copied
			// from the driver card, so they show whatever setDriverDetails put there.
			infoWindow=getLayoutInflater().inflate(R.layout.custom_info_window, null);

			TextView title=(TextView) infoWindow.findViewById(R.id.passengerNameTV);
			title.setText(nameTV.getText().toString());

			TextView company=(TextView) infoWindow.findViewById(R.id.companyTV);
			company.setText(companyNameTV.getText().toString());

			RatingBar ratingInfo=(RatingBar) infoWindow.findViewById(R.id.feedbackRating);
			ratingInfo.setRating(ratingBar1.getRating());

			return infoWindow;
			
		}
		
	}
	
	private void setDriverDetails()
	{
		// All five fields must be set, or the card keeps its layout values. The rating string goes
		// through Float.parseFloat, so "4.5" becomes 4.5f.
		if(driverData.firstName!=null && driverData.lastName!=null && driverData.companyName!=null && driverData.rating!=null && driverData.totalFeedback!=null)
		{
			nameTV.setText(driverData.firstName + " " + driverData.lastName);
			companyNameTV.setText(driverData.companyName);
			ratingBar1.setRating(Float.parseFloat(driverData.rating));
			feedbackTV.setText(driverData.totalFeedback);
		}
		// Checked separately, so the photo can appear even when the text fields are incomplete.
		if(driverData.driverImage!=null)
			imageIV.setImageBitmap(driverData.driverImage);
	}
	
	// Applies the typeface to every text view below the given group
	public static void applyCustomFont(ViewGroup list, Typeface customTypeface)
	{
		// Nested groups are handled recursively before the loop moves to the next sibling, so the
		// whole tree below the given group is covered.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View mChild = list.getChildAt(i);

			if (mChild instanceof ViewGroup)
			{
				applyCustomFont((ViewGroup) mChild, customTypeface);
			} 
			else if (mChild instanceof TextView)
			{
				((TextView) mChild).setTypeface(customTypeface);
			}
			else if (mChild instanceof Button)
			{
				((Button) mChild).setTypeface(customTypeface);
			}
			else if (mChild instanceof EditText)
			{
				((EditText) mChild).setTypeface(customTypeface);
			}

		}
	}
}
