/*
 * Both sign-in paths build a form list and hand it to the SignIn task, which posts it to the login
 * endpoint off the UI thread. On status "1" the task calls saveUserInfo before opening the next
 * screen. saveUserInfo is static and is also used by RegisterActivity, so the keys it writes in
 * "PassengerDetails" and "PassengerSettings" are the ones onCreate reads back for auto login.
 * progDialog and dialog are shared fields that each task or alert replaces.
 */
package com.soltania.passenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.soltania.passenger.helper.Constants;
import com.soltania.passenger.helper.Network;
import com.soltania.passenger.utility.CallService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: signs in by email and password or by Facebook, and stores the passenger's details
 * that every other screen reads. Opened from the launcher with "auto login" on and a stored email
 * and password, it signs in at once; opened from log out it waits for the user.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Both sign-in paths post here; the answer is read for status, message and user_info, and for
	 * new_user after a Facebook sign-in.
	 */
	private static final String LOGIN_URL = "https://www.taxiservice.example/taxiapi/login.php";

	private EditText emailET, passwordET;
	private Button signinButton, registerButton, facebookButton;
	private TextView titleTV;
	private Network network;
	private ProgressDialog progDialog;
	private AlertDialog dialog;
	private Facebook facebook;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_login);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		titleTV = (TextView) findViewById(R.id.titleText);
		titleTV.setVisibility(View.VISIBLE);
		titleTV.setText("Cab Cue");
		titleTV.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/ABEAKRG.TTF"));

		network = new Network();
		emailET = (EditText) findViewById(R.id.emailET);
		passwordET = (EditText) findViewById(R.id.passwordET);
		signinButton = (Button) findViewById(R.id.signinButton);
		registerButton = (Button) findViewById(R.id.registerButton);
		facebookButton = (Button) findViewById(R.id.facebookButton);
		SettingActivity.applyCustomFont(
				(ViewGroup) findViewById(android.R.id.content),
				Typeface.createFromAsset(getAssets(), "fonts/verdana.ttf"));
		signinButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		facebookButton.setOnClickListener(this);

		// The email comes from "PassengerDetails" and the password from "PassengerSettings", the
		// two files saveUserInfo writes; an empty default means auto login is skipped.
		String email = getSharedPreferences("PassengerDetails", MODE_PRIVATE)
				.getString("email", "");
		String password = getSharedPreferences("PassengerSettings",
				MODE_PRIVATE).getString("user_password", "");
		// The email is always filled in, even when no auto login follows; the password field is
		// filled only just before an auto sign-in.
		emailET.setText(email);
		// Auto login only when started from the launcher, not when log out opens this screen.
		if (Intent.ACTION_MAIN.equals(getIntent().getAction())
				&& getSharedPreferences("PassengerSettings", MODE_PRIVATE)
						.getBoolean("auto login", true)
				&& email.length() > 0 && password.length() > 0) {
			// signIn reads its input from the fields, so the stored password has to be put there
			// first; the "auto login" flag counts as true when it was never saved.
			passwordET.setText(password);
			signIn();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == signinButton) {
			signIn();
		} else if (v == registerButton) {
			// This activity is not finished, so back from registration returns here.
			startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
		} else if (v == facebookButton) {
			// The connection is checked before the Facebook dialog opens; signIn makes its own
			// check.
			if (network.isNetworkConnected(this)) {
				facebookSignIn();
			} else {
				Toast.makeText(this, "Please check your internet connection.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Reads both fields at call time and checks the connection before the blanks. It passes the
	 * password to SignIn so saveUserInfo stores it for the next auto login.
	 */
	private void signIn() {
		String email = emailET.getText().toString();
		String password = passwordET.getText().toString();
		if (!network.isNetworkConnected(this)) {
			Toast.makeText(this, "Please check your internet connection.",
					Toast.LENGTH_LONG).show();
		} else if (email.length() > 0 && password.length() > 0) {
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(3);
			nameValuePair.add(new BasicNameValuePair("email", email));
			nameValuePair.add(new BasicNameValuePair("pass", password));
			nameValuePair.add(new BasicNameValuePair("user_type", "p"));
			// facebookId null makes saveUserInfo drop any facebook_id left from an earlier
			// Facebook sign-in.
			new SignIn(nameValuePair, password, null).execute();
		} else {
			createDialog(
					"Fields can't be left blank. Please enter valid credentials.",
					"Cab Cue");
		}
	}

	/**
	 * Asks Facebook for the user's permission, then for the profile ("me"), and signs in with the
	 * Facebook id.
	 */
	private void facebookSignIn() {
		facebook = new Facebook(APP_ID);
		facebook.authorize(this, Constants.FB_PERMISSIONS, -1, new DialogListener() {

			@Override
			public void onComplete(Bundle values) {
				// AsyncFacebookRunner runs the request on its own thread and calls this listener
				// there, so the task below is started through runOnUiThread and failures go
				// through facebookFailed.
				new AsyncFacebookRunner(facebook).request("me", new RequestListener() {

					@Override
					public void onComplete(String response, Object state) {
						Log.d("Facebook", "me: " + response);
						try {
							JSONObject me = new JSONObject(response);
							// A missing id throws and ends in facebookFailed; the other fields
							// fall back to empty strings through optString.
							final String facebookId = me.getString("id");
							final List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(5);
							nameValuePair.add(new BasicNameValuePair("facebook_id", facebookId));
							nameValuePair.add(new BasicNameValuePair("first_name", me.optString("first_name")));
							nameValuePair.add(new BasicNameValuePair("last_name", me.optString("last_name")));
							nameValuePair.add(new BasicNameValuePair("email", me.optString("email")));
							nameValuePair.add(new BasicNameValuePair("user_type", "p"));
							// An AsyncTask has to be created and executed on the UI thread.
							runOnUiThread(new Runnable() {
								public void run() {
									// password is null and facebookId is set, so saveUserInfo
									// keeps the id and clears any stored password.
									new SignIn(nameValuePair, null, facebookId).execute();
								}
							});
						} catch (JSONException e) {
							facebookFailed();
						}
					}

					@Override
					public void onIOException(IOException e, Object state) {
						facebookFailed();
					}

					@Override
					public void onFileNotFoundException(FileNotFoundException e, Object state) {
						facebookFailed();
					}

					@Override
					public void onMalformedURLException(MalformedURLException e, Object state) {
						facebookFailed();
					}

					@Override
					public void onFacebookError(FacebookError e, Object state) {
						facebookFailed();
					}
				});
			}

			@Override
			public void onFacebookError(FacebookError error) {
				facebookFailed();
			}

			@Override
			public void onError(DialogError e) {
				facebookFailed();
			}

			// A cancelled dialog shows nothing and leaves the user on this screen.
			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * Posts the alert to the UI thread because it is called both from the dialog listener and from
	 * the request listener's thread.
	 */
	private void facebookFailed() {
		runOnUiThread(new Runnable() {
			public void run() {
				createDialog("Facebook sign in failed. Please try again.", "Error");
			}
		});
	}

	/**
	 * Shared by both paths: exactly one of password and facebookId is non-null, and it decides
	 * what saveUserInfo keeps and where the user goes next.
	 */
	class SignIn extends AsyncTask<String, ProgressDialog, JSONObject> {

		private List<NameValuePair> nameValuePair;
		private String password, facebookId;

		SignIn(List<NameValuePair> nameValuePair, String password, String facebookId) {
			this.nameValuePair = nameValuePair;
			this.password = password;
			this.facebookId = facebookId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDialog = new ProgressDialog(LoginActivity.this);
			progDialog.setMessage("Please wait...");
			progDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// Runs off the UI thread; a null result is reported in onPostExecute as a non-JSON
			// answer.
			return new CallService().getJSONFromUrl(LOGIN_URL, nameValuePair);
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			super.onPostExecute(jsonObj);
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
			if (jsonObj != null) {
				try {
					// Any status other than "1" shows the server's message; a missing status or
					// message lands in the catch below.
					if (jsonObj.getString("status").equals("1")) {
						saveUserInfo(LoginActivity.this, jsonObj, password, facebookId);
						// A Facebook account made by this sign-in still needs password, card and PIN.
						boolean newUser = facebookId != null
								&& "1".equals(jsonObj.optString("new_user"));
						// new_user counts only after a Facebook sign-in; an email sign-in always
						// goes to GetCabActivity.
						startActivity(new Intent(LoginActivity.this,
								newUser ? SocialRegistrationActivity.class
										: GetCabActivity.class));
						// Finishing removes this screen, so back from the next one does not return
						// to sign-in.
						finish();
					} else {
						createDialog(jsonObj.getString("message"), "Error");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(LoginActivity.this, "Not a json response.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Stores the first user_info entry of a login.php or register.php answer in
	 * "PassengerDetails", all as strings, and the typed password (none after a Facebook sign-in)
	 * in "PassengerSettings" for auto login and ChangePwdActivity.
	 */
	public static void saveUserInfo(Context context, JSONObject jsonObj,
			String password, String facebookId) throws JSONException {
		// Only index 0 of user_info is read. A missing user_info or id throws before any commit,
		// so the editor is dropped and nothing is saved; every other field goes through value,
		// which never throws.
		JSONObject user = jsonObj.getJSONArray("user_info").getJSONObject(0);
		SharedPreferences.Editor edit = context.getSharedPreferences(
				"PassengerDetails", MODE_PRIVATE).edit();
		edit.putString("id", user.getString("id"));
		edit.putString("service_token", value(user, "service_token", ""));
		edit.putString("first_name", value(user, "first_name", ""));
		edit.putString("last_name", value(user, "last_name", ""));
		edit.putString("email", value(user, "email", ""));
		// The answer's mobile_num is stored under mob_num.
		edit.putString("mob_num", value(user, "mobile_num", ""));
		// company_id falls back to "0" rather than an empty string, so {"company_id":""} stores
		// "0".
		edit.putString("company_id", value(user, "company_id", "0"));
		edit.putString("company_name", value(user, "company_name", ""));
		// GetCabActivity and WaitingOnCabActivity parse the rating with Float.parseFloat.
		edit.putString("rating", value(user, "rating", "0"));
		edit.putString("my_point", value(user, "my_point", ""));
		edit.putString("credit_card_num", value(user, "credit_card_num", ""));
		edit.putString("security_pin", value(user, "security_pin", ""));
		// Writing or removing facebook_id on every sign-in keeps it in step with the last sign-in
		// path.
		if (facebookId != null) {
			edit.putString("facebook_id", facebookId);
		} else {
			edit.remove("facebook_id");
		}
		// commit writes synchronously, so the activity started right after this returns reads the
		// new values.
		edit.commit();
		SharedPreferences.Editor settEdit = context.getSharedPreferences(
				"PassengerSettings", MODE_PRIVATE).edit();
		// Removing the old password, not keeping it, means onCreate's length check skips auto
		// login after a Facebook sign-in.
		if (password != null) {
			settEdit.putString("user_password", password);
		} else {
			settEdit.remove("user_password");
		}
		settEdit.commit();
	}

	// The field as a string; missing, empty or JSON null gives the fallback.
	private static String value(JSONObject user, String key, String fallback) {
		// isNull is true both for a missing key and for JSON null; without it optString would turn
		// JSON null into the text "null". Example: {"rating":null} gives "" and so "0".
		String s = user.isNull(key) ? "" : user.optString(key);
		return s.length() > 0 ? s : fallback;
	}

	/**
	 * Each call builds a new alert and keeps it in dialog, replacing the reference to any earlier
	 * one.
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
