/*
 * Validates the form in a fixed order and, when every check passes, posts six fields to the
 * register endpoint through the Register task. A status of "1" reuses LoginActivity.saveUserInfo
 * with the typed password, so the new account gets auto login on the next launch just like an
 * email sign-in. Any other status shows the server's message.
 */
package com.soltania.passenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.soltania.passenger.helper.Network;
import com.soltania.passenger.utility.CallService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a new passenger with the checks of MyDetailsActivity, stores the answer as sign-in
 * does and opens GetCabActivity.
 */
public class RegisterActivity extends Activity implements View.OnClickListener {

	private EditText firstNameET, lastNameET, emailET, mobNoET, passwordET;
	private Button leftTitleButton, registerButton;
	private TextView titleTV;
	private Network network;
	private ProgressDialog progDialog;
	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_register);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		leftTitleButton = (Button) findViewById(R.id.leftButton);
		leftTitleButton.setVisibility(View.VISIBLE);
		leftTitleButton.setBackgroundResource(R.drawable.ic_back);
		leftTitleButton.setOnClickListener(this);
		titleTV = (TextView) findViewById(R.id.titleText);
		titleTV.setVisibility(View.VISIBLE);
		titleTV.setText("Cab Cue");
		titleTV.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/ABEAKRG.TTF"));

		network = new Network();
		firstNameET = (EditText) findViewById(R.id.firstNameET);
		lastNameET = (EditText) findViewById(R.id.lastNameET);
		emailET = (EditText) findViewById(R.id.emailET);
		mobNoET = (EditText) findViewById(R.id.mobileNoET);
		passwordET = (EditText) findViewById(R.id.passwordET);
		registerButton = (Button) findViewById(R.id.registerButton);
		registerButton.setOnClickListener(this);
		SettingActivity.applyCustomFont(
				(ViewGroup) findViewById(android.R.id.content),
				Typeface.createFromAsset(getAssets(), "fonts/verdana.ttf"));
	}

	@Override
	public void onClick(View v) {
		// The back button in the custom title closes this screen; LoginActivity did not finish
		// when it started it, so the user lands there.
		if (v == leftTitleButton) {
			finish();
		} else if (v == registerButton) {
			String fname = firstNameET.getText().toString();
			String lname = lastNameET.getText().toString();
			String email = emailET.getText().toString();
			String mobNo = mobNoET.getText().toString();
			String password = passwordET.getText().toString();
			// Checks run from top to bottom and only the first failure is shown, so a form with a
			// blank field and a bad email reports only the blank.
			if (!network.isNetworkConnected(this)) {
				Toast.makeText(this, "Please check your internet connection.",
						Toast.LENGTH_LONG).show();
			} else if (fname.length() == 0 || lname.length() == 0
					|| email.length() == 0 || mobNo.length() == 0
					|| password.length() == 0) {
				createDialog(
						"Fields can't be left blank. Please enter valid credentials.",
						"Cab Cue");
			} else if (!fname.matches("[A-Za-z]+") || !lname.matches("[A-Za-z]+")) {
				// Reached when a name has anything but ASCII letters: a space, hyphen, apostrophe
				// or accented letter is rejected.
				createDialog("Please Enter Valid Name", "Cab Cue");
			} else if (!email.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+")) {
				createDialog("Please enter valid email id.", "Cab Cue");
			} else if (mobNo.length() != 10 || !mobNo.startsWith("04")) {
				// An Australian mobile: ten digits starting with 04
				createDialog("Please enter a valid Australian phone number.",
						"Cab Cue");
			} else {
				// The mobile number is sent as mob_num; saveUserInfo reads it back from the
				// answer's mobile_num.
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(6);
				nameValuePair.add(new BasicNameValuePair("first_name", fname));
				nameValuePair.add(new BasicNameValuePair("last_name", lname));
				nameValuePair.add(new BasicNameValuePair("email", email));
				nameValuePair.add(new BasicNameValuePair("mob_num", mobNo));
				nameValuePair.add(new BasicNameValuePair("pass", password));
				nameValuePair.add(new BasicNameValuePair("user_type", "p"));
				// The password goes with the task so saveUserInfo can keep it for auto login.
				new Register(nameValuePair, password).execute();
			}
		}
	}

	class Register extends AsyncTask<String, ProgressDialog, JSONObject> {

		private List<NameValuePair> nameValuePair;
		private String password;

		Register(List<NameValuePair> nameValuePair, String password) {
			this.nameValuePair = nameValuePair;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Stored in the activity field so onPostExecute can dismiss it.
			progDialog = new ProgressDialog(RegisterActivity.this);
			progDialog.setMessage("Please wait...");
			progDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// Runs off the UI thread; a null answer is reported below as non-JSON.
			return new CallService().getJSONFromUrl(
					"https://www.taxiservice.example/taxiapi/register.php",
					nameValuePair);
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			super.onPostExecute(jsonObj);
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
			if (jsonObj != null) {
				try {
					if (jsonObj.getString("status").equals("1")) {
						// facebookId is null, so any facebook_id kept from an earlier Facebook
						// sign-in is removed.
						LoginActivity.saveUserInfo(RegisterActivity.this, jsonObj,
								password, null);
						startActivity(new Intent(RegisterActivity.this,
								GetCabActivity.class));
						// Finishing keeps this form out of the back stack below GetCabActivity.
						finish();
					} else {
						createDialog(jsonObj.getString("message"), "Error");
					}
				} catch (JSONException e) {
					// A missing status, message or user_info ends here with nothing saved and no
					// screen change.
					e.printStackTrace();
				}
			} else {
				Toast.makeText(RegisterActivity.this, "Not a json response.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Works like LoginActivity.createDialog; dialog holds the latest alert.
	 */
	private void createDialog(String message, String title) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(message);
		alertDialog.setTitle(title);
		alertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog = alertDialog.create();
		dialog.show();
	}
}
