/*
 * Shows the current driver's details and stored rating, lets the passenger score the driver on
 * four separate bars, and sends those scores with ride and account identifiers to a rating
 * service. onCreate only sets up the custom title bar, while onStart looks up the views and fills
 * them from the shared driver data. Pressing submit runs a background task that shows a progress
 * dialog, builds the request from preferences and the four bars, and on status "1" opens the cab
 * screen and finishes this one. The dialog is held in a field so onDestroy can close it if the
 * task is still running.
 */
package com.soltania.passenger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soltania.passenger.helper.DriverDataSingleton;
import com.soltania.passenger.utility.CallService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity implements OnClickListener {
	/**
	 * ratingBar1 only displays the driver's existing rating, and the other four bars are the
	 * values read when submitting.
	 */
	private RatingBar ratingBar1, areaKnowRB, roadSafetyRB, friendlynessRB, cleanlynessRB;
	/**
	 * Created in onPreExecute and closed either in onPostExecute or in onDestroy.
	 */
	ProgressDialog progDialog;
	private TextView titleTV, nameTV, companyNameTV, feedBackTV;
	private Button leftTitleButton, submitButton;
	private ImageView personIV;
	DriverDataSingleton driverData;
	SharedPreferences pref;
	Editor edit;
	Typeface tfVerdana;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the title feature to be requested before setContentView, and the custom
		// title layout is attached after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_feedback);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_title);

		leftTitleButton = (Button) findViewById(R.id.leftButton);
		// The back button is hidden, so its click branch only runs if the button is made visible
		// again.
		leftTitleButton.setVisibility(View.GONE);
		leftTitleButton.setBackgroundResource(R.drawable.ic_back);
		leftTitleButton.setOnClickListener(this);

		titleTV = (TextView) findViewById(R.id.titleText);
		titleTV.setVisibility(View.VISIBLE);
		titleTV.setText("Ride Hub");
		Typeface tfTitle = Typeface.createFromAsset(getAssets(),"fonts/ABEAKRG.TTF");
		titleTV.setTypeface(tfTitle);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Running in onStart means the view lookups and driver details are redone each time the
		// screen returns to the foreground.
		initializeViews();
		setListeners();
		setDriverDetails();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A rating still being sent must not keep its dialog on a closed screen.
		if (progDialog != null && progDialog.isShowing()) {
			progDialog.dismiss();
		}
	}

	private void initializeViews() {
		tfVerdana = Typeface.createFromAsset(getAssets(), "fonts/verdana.ttf");
		submitButton = (Button) findViewById(R.id.submitButton);
		submitButton.setTypeface(tfVerdana);
		// Supplies the driver, passenger and job ids and the service token used by setRating.
		pref = getSharedPreferences("PassengerDetails", Context.MODE_PRIVATE);
		edit = pref.edit();
		driverData = DriverDataSingleton.getInstance();
		ratingBar1 = (RatingBar) findViewById(R.id.ratingBar1);
		areaKnowRB = (RatingBar) findViewById(R.id.areaKnowRB);
		roadSafetyRB = (RatingBar) findViewById(R.id.roadSafetyRB);
		friendlynessRB = (RatingBar) findViewById(R.id.friendlynessRB);
		cleanlynessRB = (RatingBar) findViewById(R.id.cleanlynessRB);
		personIV = (ImageView) findViewById(R.id.personIV);
		nameTV = (TextView) findViewById(R.id.nameTV);
		nameTV.setTypeface(tfVerdana);
		companyNameTV = (TextView) findViewById(R.id.companyNameTV);
		companyNameTV.setTypeface(tfVerdana);
		feedBackTV = (TextView) findViewById(R.id.feedbackTV);
		feedBackTV.setTypeface(tfVerdana);
	}

	private void setListeners() {
		submitButton.setOnClickListener(this);
	}

	public void onClick(View v) {
		// Compares against the stored button references rather than view ids.
		if (v == submitButton) {
			SubmitRating rating = new SubmitRating();
			rating.execute();
		} else if (v == leftTitleButton) {
			Intent i = new Intent(FeedbackActivity.this, TravelActivity.class);
			startActivity(i);
		}
	}

	/**
	 * Runs on the background thread and builds ten name/value pairs, so the initial capacity of 2
	 * simply grows. Missing ids default to "0" and a missing token to an empty string. Bar values
	 * go through Float.toString, so four stars is sent as "4.0" and three and a half as "3.5".
	 */
	private JSONObject setRating(String url) {
		CallService callService = new CallService();
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
		nameValuePair.add(new BasicNameValuePair("driver_id", pref.getString("driver_id", "0")));
		nameValuePair.add(new BasicNameValuePair("passenger_id", pref.getString("id", "0")));
		nameValuePair.add(new BasicNameValuePair("driver_areaknowledge", Float.toString(areaKnowRB.getRating())));
		nameValuePair.add(new BasicNameValuePair("driver_safetyskills", Float.toString(roadSafetyRB.getRating())));
		nameValuePair.add(new BasicNameValuePair("driver_friendly", Float.toString(friendlynessRB.getRating())));
		nameValuePair.add(new BasicNameValuePair("driver_cleanliness", Float.toString(cleanlynessRB.getRating())));
		nameValuePair.add(new BasicNameValuePair("service_token", pref.getString("service_token", "")));
		// The passenger id is sent twice: as passenger_id with a "0" default and as user_id with
		// an empty default.
		nameValuePair.add(new BasicNameValuePair("user_id", pref.getString("id", "")));
		nameValuePair.add(new BasicNameValuePair("user_type", "p"));
		nameValuePair.add(new BasicNameValuePair("job_id", pref.getString("job_id", "0")));
		return callService.getJSONFromUrl(url, nameValuePair);
	}

	private void setDriverDetails() {
		nameTV.setText(driverData.firstName + " " + driverData.lastName);
		companyNameTV.setText(driverData.companyName);
		String rating = driverData.rating;
		// An empty value or the literal text "null" becomes "0" before parseFloat. For example,
		// "4.5" fills four and a half stars.
		if (rating == null || rating.equals("") || rating.equals("null")) {
			rating = "0";
		}
		ratingBar1.setRating(Float.parseFloat(rating));
		feedBackTV.setText(driverData.totalFeedback);

		// With no bitmap, the image from the layout is left in place.
		if (driverData.driverImage != null) {
			personIV.setImageBitmap(driverData.driverImage);
		}
	}

	/**
	 * The String parameters and the ProgressDialog progress type are never used, and execute is
	 * called with no arguments.
	 */
	private class SubmitRating extends
			AsyncTask<String, ProgressDialog, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDialog = new ProgressDialog(FeedbackActivity.this);
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
			progDialog.setMessage("Please wait...");
			progDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = setRating("https://www.ridehub.example/taxiapi/rating_bypassenger.php");
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			super.onPostExecute(jsonObj);
			// A null result shows a toast. A reply missing status or message only prints the
			// JSONException. Any status other than "1" shows the server's message and keeps the
			// screen open.
			if (jsonObj != null) {
				try {
					String status = jsonObj.getString("status");
					String message = jsonObj.getString("message");

					if (status.equals("1")) {
						Intent i = new Intent(FeedbackActivity.this,
								GetCabActivity.class);
						startActivity(i);
						finish();
					} else {
						Toast.makeText(FeedbackActivity.this, message,
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(FeedbackActivity.this, "Not a json response.",
						Toast.LENGTH_LONG).show();
			}
			// Reached on every path, including after finish, so the dialog never outlives the
			// request.
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
		}
	}
}
