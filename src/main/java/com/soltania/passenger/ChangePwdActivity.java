/*
 * Lets a signed-in passenger change their password. The save button checks the three fields
 * locally against the password saved in the "PassengerSettings" preferences. If they pass, a
 * background task posts the old and new password together with the service token and user id from
 * the "PassengerDetails" preferences. On status "1" the new password replaces the saved one and
 * the screen closes; otherwise the server's message is shown. initialization must run before
 * setListener, because it assigns saveBT.
 */
package com.soltania.passenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.soltania.passenger.helper.MyLocation;
import com.soltania.passenger.helper.Network;
import com.soltania.passenger.utility.CallService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdActivity extends Activity implements View.OnClickListener {

	private Button leftTitleButton, saveBT;

	private Network network;
	private TextView titleTV;
	private SharedPreferences pref;
	private EditText oldPasswordET, newPasswordET, repeatPasswordET;
	private AlertDialog dialog;
	private ProgressDialog progDialog;
	private Typeface tfVerdana;
	private SharedPreferences settPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and its layout is
		// set with setFeatureInt after it.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.actvity_change_password);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);

		leftTitleButton = (Button) findViewById(R.id.leftButton);
		leftTitleButton.setVisibility(View.VISIBLE);
		leftTitleButton.setBackgroundResource(R.drawable.ic_back);
		leftTitleButton.setOnClickListener(this);

		titleTV = (TextView) findViewById(R.id.titleText);
		titleTV.setVisibility(View.VISIBLE);
		titleTV.setText("Cab Cue");

		Typeface tfStartup = Typeface.createFromAsset(getAssets(),
				"fonts/ABEAKRG.TTF");
		titleTV.setTypeface(tfStartup);
		initialization();
		setListener();

	}

	public void initialization() {
		// pref supplies the token and user id for the request, while settPref keeps the saved
		// password used for the local check.
		pref = getSharedPreferences("PassengerDetails", MODE_PRIVATE);
		settPref = getSharedPreferences("PassengerSettings", MODE_PRIVATE);

		network = new Network();
		tfVerdana = Typeface.createFromAsset(getAssets(), "fonts/verdana.ttf");

		oldPasswordET = (EditText) findViewById(R.id.oldPasswordET);
		newPasswordET = (EditText) findViewById(R.id.newPasswordEd);
		repeatPasswordET = (EditText) findViewById(R.id.repeatPasswordEd);
		saveBT = (Button) findViewById(R.id.saveBT);

		View rootView = findViewById(android.R.id.content);
		applyCustomFont((ViewGroup) rootView, tfVerdana);

	}

	public void setListener() {
		saveBT.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Checks run in order: network, no empty field, old password matches the saved one, new
		// equals repeat. The first check that fails shows its message and sends no request; for
		// example, a correct old password with new "abc" and repeat "abd" only shows the mismatch
		// dialog.
		if (v == leftTitleButton) {
			finish();
		} else if (v == saveBT) {
			String oldpassword = oldPasswordET.getText().toString();
			if (network.isNetworkConnected(ChangePwdActivity.this)) {

				if (oldPasswordET.length() > 0 && newPasswordET.length() > 0
						&& repeatPasswordET.length() > 0) {

					// A missing saved password reads as "", but the length check above already
					// rejects an empty old password, so that case never matches.
					if (settPref.getString("user_password","").equals(oldpassword)) {

						if (newPasswordET.getText().toString()
								.equals(repeatPasswordET.getText().toString())) {
							ChangePassword changePassword = new ChangePassword();
							changePassword.execute();
						} else {
							createDialog(
									"The new passwords do not match. Please try again.",
									"Error");
						}
					} else {
						createDialog(
								"The old password is incorrect. Please try again.",
								"Error");
					}
				} else {
					createDialog("Please enter the missing password.", "Error");
				}

			} else {
				Toast.makeText(ChangePwdActivity.this,
						"Please check your internet connection.",
						Toast.LENGTH_LONG).show();

			}
		}
	}

	/**
	 * Each call builds a new dialog and overwrites the dialog field.
	 */
	private void createDialog(String message, String title) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(message);
		alertDialog.setTitle(title);
		alertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		dialog = alertDialog.create();
		dialog.show();
	}

	/**
	 * Runs on the task's background thread and reads the field text there. It sends five
	 * name-value pairs (the list grows past its initial capacity) and returns whatever
	 * getJSONFromUrl gives, which onPostExecute checks for null.
	 */
	private JSONObject callService(String url) {
		CallService callService = new CallService();
		MyLocation myLocation = new MyLocation(this);
		double[] latLng = myLocation.getLastKnownLocation();
		if (latLng.length != 2) {
			latLng[0] = 0.000000;
			latLng[1] = 0.000000;
		}
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);

		nameValuePair.add(new BasicNameValuePair("old_pass", oldPasswordET
				.getText().toString()));

		nameValuePair.add(new BasicNameValuePair("new_pass", newPasswordET
				.getText().toString()));
		
		nameValuePair.add(new BasicNameValuePair("service_token", pref
				.getString("service_token", "")));

		
		nameValuePair.add(new BasicNameValuePair("user_id", pref.getString(
				"id", "")));

		nameValuePair
				.add(new BasicNameValuePair("user_type", "p"));
		Log.d("Morgan",
				"Service callled"
						+ pref.getString("id", ""));

		JSONObject jsonObj = callService.getJSONFromUrl(url,
				nameValuePair);
		return jsonObj;
	}

	/**
	 * The task ignores its String parameters. The progress dialog shown in onPreExecute is
	 * dismissed at the end of onPostExecute on every path.
	 */
	class ChangePassword extends AsyncTask<String, ProgressDialog, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progDialog = new ProgressDialog(ChangePwdActivity.this);
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
			progDialog.setMessage("Please wait...");
			progDialog.show();

		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = callService("https://api.taxiservice.example/taxiapi/change_pass.php");
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			super.onPostExecute(jsonObj);

			if (jsonObj != null) {
				try {
					// Updating the saved password keeps later local checks in line with the
					// server. A response without "status" throws JSONException, which is only
					// logged, yet the progress dialog is still dismissed below.
					if (jsonObj.getString("status").equals("1")) {
						settPref.edit().putString("user_password", newPasswordET.getText().toString()).commit();
						Toast.makeText(ChangePwdActivity.this,
								"Your password has been updated successfully.",
								Toast.LENGTH_LONG).show();
						ChangePwdActivity.this.finish();
					} else {
						String message = jsonObj.getString("message");
						createDialog(message, "Error");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				Toast.makeText(ChangePwdActivity.this, "Not a json response.",
						Toast.LENGTH_LONG).show();
			}
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
		}

	}

	// Recursively applies the typeface to every text view below the given group
	public static void applyCustomFont(ViewGroup list, Typeface customTypeface) {

		// Walks the tree depth-first. Buttons and EditTexts are set by the TextView branch, since
		// both extend TextView, and views of other types keep their typeface.
		int L = list.getChildCount();

		for (int i = 0; i < L; i++) {
			View v = list.getChildAt(i);

			if (v instanceof ViewGroup) {
				applyCustomFont((ViewGroup) v, customTypeface);
			} else if (v instanceof TextView) {
				((TextView) v).setTypeface(customTypeface);
			} else if (v instanceof Button) {
				((Button) v).setTypeface(customTypeface);
			} else if (v instanceof EditText) {
				((EditText) v).setTypeface(customTypeface);
			}
		}
	}

}
