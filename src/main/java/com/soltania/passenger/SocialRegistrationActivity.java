/*
 * Lets a passenger finish a social sign-up by entering a password, credit card number and PIN,
 * with their saved Person.png photo shown as a thumbnail. Pressing sign-in runs UpdateDetails,
 * which posts those fields to the profile-update endpoint along with the name, Facebook id, user
 * id and service token from the "PassengerDetails" preferences. On a status of "1" it stores the
 * returned card number and PIN and the typed password, then opens GetCabActivity. Any other status
 * shows the server message in a dialog.
 */
package com.soltania.passenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soltania.passenger.helper.LocalDataSingleton;
import com.soltania.passenger.helper.MyLocation;
import com.soltania.passenger.helper.Network;
import com.soltania.passenger.utility.CallService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so onClick tells the sign-in and title buttons apart by
 * comparing view references.
 */
public class SocialRegistrationActivity extends Activity implements
		View.OnClickListener {

	private TextView labelTitleTV;
	private Button rightTitleButton;
	private Button signinButton;
	private ImageView creditCardIV;
	private EditText passwordET, creditCardET, pinET;
	LocalDataSingleton local;
	SharedPreferences pref;
	SharedPreferences.Editor edit;
	private Network network;
	private ProgressDialog progDialog;
	private AlertDialog dialog;

	/**
	 * The custom-title feature must be requested before setContentView and filled in after it.
	 * initialization() must run before setListener() and showData(), because both use the views it
	 * looks up.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_social_registration);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);

		rightTitleButton = (Button) findViewById(R.id.rightButton);
		rightTitleButton.setVisibility(View.VISIBLE);
		rightTitleButton.setBackgroundResource(R.drawable.register);
		rightTitleButton.setOnClickListener(this);

		labelTitleTV = (TextView) findViewById(R.id.titleText);
		labelTitleTV.setVisibility(View.VISIBLE);
		labelTitleTV.setText("Cab Cue");

		Typeface typeface = Typeface.createFromAsset(SocialRegistrationActivity.this.getAssets(), "fonts/ABEAKRG.TTF");
		labelTitleTV.setTypeface(typeface);
		initialization();
		setListener();
		showData();
	}

	public void initialization() {
		local = LocalDataSingleton.getInstance();
		signinButton = (Button) findViewById(R.id.signinButton);
		passwordET = (EditText) findViewById(R.id.passwordET);
		creditCardET = (EditText) findViewById(R.id.creditCardET);
		pinET = (EditText) findViewById(R.id.pinET);
		creditCardIV = (ImageView) findViewById(R.id.creditCardIV);
		pref = getSharedPreferences("PassengerDetails",
				MODE_PRIVATE);
		edit = pref.edit();
		network = new Network();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the password is checked for null, so the card and PIN fields are filled from the
		// singleton together with it.
		if (local.password != null) {
			passwordET.setText(local.password);
			creditCardET.setText(local.creditCard);
			pinET.setText(local.pin);
		}
	}

	public void setListener() {
		signinButton.setOnClickListener(this);
	}

	/**
	 * With inSampleSize 2 each dimension is halved while decoding, so a 1600x1200 photo is read as
	 * 800x600. It is then stretched to 100x100 regardless of aspect ratio. If the file is missing
	 * or cannot be decoded, the image view is left as it is.
	 */
	public void showData() {
		String fullPath = Environment.getExternalStorageDirectory().getPath()
				+ "/TaxiPassenger/images/Person.png";
		File imgFile = new File(fullPath);
		if (imgFile.exists()) {
			Bitmap actualBitmap = null;

			System.gc();
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inSampleSize = 2;
			actualBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),
					op);
			if (actualBitmap != null) {
				actualBitmap = Bitmap.createScaledBitmap(actualBitmap, 100, 100,
						true);
				creditCardIV.setImageBitmap(actualBitmap);
			}

			System.gc();
		}
	}

	@Override
	public void onClick(View v) {
		// A new UpdateDetails is created on each click, because an AsyncTask instance can be
		// executed only once. Without a connection nothing is sent.
		if (v == signinButton) {
			if (network.isNetworkConnected(this)) {
				UpdateDetails updateDetails = new UpdateDetails();
				updateDetails.execute();
			} else {
				Toast.makeText(SocialRegistrationActivity.this,
						"Please check your internet connection.",
						Toast.LENGTH_LONG).show();
			}

		} else if (v == rightTitleButton) {
			// Start registration activity.
				Intent intent = new Intent(SocialRegistrationActivity.this,
						RegisterActivity.class);
				startActivity(intent);
		}

	}

	/**
	 * doInBackground runs the network call off the UI thread, and onPostExecute handles the result
	 * on the UI thread. The String parameters are never used.
	 */
	class UpdateDetails extends AsyncTask<String, ProgressDialog, JSONObject> {

		protected void onPreExecute() {
			super.onPreExecute();
			progDialog = new ProgressDialog(SocialRegistrationActivity.this);
			if (progDialog.isShowing())
				progDialog.dismiss();
			progDialog.setMessage("Please wait...");
			progDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... urls) {
			String postUrl = "https://www.taxiapp.example/taxiapi/updateprofile.php";
			JSONObject json = callService(postUrl);
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			super.onPostExecute(jsonObj);
			if (jsonObj != null) {
				try {
					// getString throws a JSONException if "status" is absent. The catch only
					// prints the exception, and the progress dialog is still dismissed afterwards.
					if (jsonObj.getString("status").equals("1")) {

						// Only the first entry of "user_info" is read. Card and PIN are stored
						// from the server's reply, while the password is taken from the field.
						JSONObject UserJson = jsonObj.getJSONArray(
								"user_info").getJSONObject(0);

						edit.putString("credit_card_num",
								UserJson.optString("credit_card_num"))
								.commit();
						edit.putString("security_pin", 
								UserJson.optString("security_pin")).
								commit();
						getSharedPreferences("PassengerSettings", MODE_PRIVATE).edit().putString("user_password", passwordET.getText().toString()).commit();
						Intent intent = new Intent(SocialRegistrationActivity.this, GetCabActivity.class);
						startActivity(intent);
					} else {
						String message = jsonObj.optString("message");
						createDialog(message, "Error");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(SocialRegistrationActivity.this,
						"Not a json response.", Toast.LENGTH_LONG).show();
			}
			// This step is reached on every path, including a null response and a JSON error, so
			// the spinner never stays up.
			if (progDialog.isShowing())
				progDialog.dismiss();
		}
	}

	/**
	 * Missing preferences are sent as empty strings, except "id", which falls back to "4". The
	 * field values are read at the moment the background task runs.
	 */
	private JSONObject callService(String url) {
		CallService parser = new CallService();
		MyLocation l = new MyLocation(this);
		double[] latLng = l.getLastKnownLocation();
		if (latLng.length != 2) {
			latLng[0] = 0;
			latLng[1] = 0;
		}

		List<NameValuePair> postValue = new ArrayList<NameValuePair>(2);
		postValue.add(new BasicNameValuePair("first_name", pref.getString(
				"first_name", "")));
		postValue.add(new BasicNameValuePair("last_name", pref.getString(
				"last_name", "")));
		postValue.add(new BasicNameValuePair("credit_card_num", creditCardET
				.getText().toString()));
		postValue.add(new BasicNameValuePair("security_pin", pinET.getText()
				.toString()));
		postValue.add(new BasicNameValuePair("pass", passwordET
				.getText().toString()));
		postValue.add(new BasicNameValuePair("facebook_id", pref.getString(
				"facebook_id", "")));
		postValue.add(new BasicNameValuePair("user_type", "p"));
		postValue.add(new BasicNameValuePair("user_id", pref.getString("id", "4")));
		postValue.add(new BasicNameValuePair("service_token", pref.getString("service_token", "")));
		Log.d("Amber", "Service callled");
		JSONObject js = parser.getJSONFromUrl(url, postValue);
		Log.i("URL with value:", url);
		return js;
	}

	/**
	 * The last dialog built is kept in a field, and its OK button only dismisses it.
	 */
	private void createDialog(String msg, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * super.onBackPressed already finishes the activity. Starting LoginActivity afterwards sends
	 * the user back to login instead of whatever screen lies below.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent(SocialRegistrationActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
		
	}

}
