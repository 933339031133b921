/*
 * Lets a passenger view and edit their name, email, mobile number and profile picture, with values
 * stored in the "PassengerDetails" shared preferences. onCreate loads the stored values into the
 * fields. Save checks the input, then UpdateDetails posts it through callService on a background
 * thread, writes the returned user_info back to preferences and starts DownloadImages, which saves
 * the profile image to external storage and then opens OptionsListActivity. The picture button
 * first copies the typed fields into LocalDataSingleton, so onResume can restore them. It then
 * hands off to a camera activity, or to a gallery pick that is rotated to match its EXIF
 * orientation and passed to CropImage. The progDialog and edit fields are shared by the activity
 * and both tasks.
 */
package com.soltania.passenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soltania.passenger.crop.CropImage;
import com.soltania.passenger.helper.BitmapLoader;
import com.soltania.passenger.helper.LocalDataSingleton;
import com.soltania.passenger.helper.MyLocation;
import com.soltania.passenger.helper.Network;
import com.soltania.passenger.utility.CallService;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDetailsActivity extends Activity implements View.OnClickListener {

	/**
	 * Holds the typed field values while the picture flow runs, because that flow finishes this
	 * activity; onResume copies them back.
	 */
	LocalDataSingleton local;

	private EditText firstNameET, lastNameET, emailET, mobNoET;
	private Button pictureButton, saveButton;
	private ImageView personIV;

	private ProgressDialog progDialog;
	private SharedPreferences pref;
	/**
	 * A single editor is reused for every write, and each putString is committed straight away.
	 */
	private SharedPreferences.Editor edit;
	private Network network;
	Typeface tfVerdana;
	private TextView titleTV,takePicHintTV;
	private Button leftTitleButton;
	private AlertDialog dialog;
	public static JSONObject jsonObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_my_details);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		leftTitleButton = (Button) findViewById(R.id.leftButton);
		leftTitleButton.setVisibility(View.VISIBLE);
		leftTitleButton.setBackgroundResource(R.drawable.ic_back);
		leftTitleButton.setOnClickListener(this);
		titleTV = (TextView) findViewById(R.id.titleText);
		titleTV.setVisibility(View.VISIBLE);
		titleTV.setText("Cab Cue");
		Typeface typeface = Typeface.createFromAsset(getAssets(),
				"fonts/ABEAKRG.TTF");
		titleTV.setTypeface(typeface);
		// Must run before setListener and showData, because both use the views and preferences
		// assigned in initialization.
		initialization();// initializing stuff in onCreate State
		setListener();
		showData();

	}

	public void initialization() {
		local = LocalDataSingleton.getInstance();
		pref = getSharedPreferences(
				"PassengerDetails", Context.MODE_PRIVATE);
		edit = pref.edit();
		network = new Network();
		// initializing variables
		tfVerdana = Typeface.createFromAsset(getAssets(),
				"fonts/verdana.ttf");
		pictureButton = (Button) findViewById(R.id.pictureButton);
		pictureButton.setTypeface(tfVerdana);
		saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setTypeface(tfVerdana);
		// image view===================
		personIV = (ImageView) findViewById(R.id.personIV);
		// EditText=============
		firstNameET = (EditText) findViewById(R.id.firstNameET);
		firstNameET.setTypeface(tfVerdana);
		lastNameET = (EditText) findViewById(R.id.lastNameET);
		lastNameET.setTypeface(tfVerdana);
		emailET = (EditText) findViewById(R.id.emailET);
		emailET.setTypeface(tfVerdana);
		mobNoET = (EditText) findViewById(R.id.mobileNoET);
		mobNoET.setTypeface(tfVerdana);
		takePicHintTV = (TextView) findViewById(R.id.takePicHintTV);
		takePicHintTV.setTypeface(tfVerdana);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs after showData, so when the singleton holds a first name (for example
		// after the picture button copied the fields into it) those typed values replace the ones
		// loaded from preferences.
		if (local.firstName != null) {
			firstNameET.setText(local.firstName);
			lastNameET.setText(local.lastName);
			emailET.setText(local.email);
			mobNoET.setText(local.mobNo);
		}
	}

	public void setListener() {
		pictureButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		leftTitleButton.setOnClickListener(this);
	}

	/*
	 * set data from pref to the particular fields
	 */
	public void showData() {
		Log.d("GCMDemo", "Data: " + pref.getString("email", ""));

		// Upper-cases only the first character, so "john" becomes "John"; the length check leaves
		// an empty stored name as an empty string.
		String fName = pref.getString("first_name", "");
		char[] stringArray = fName.toCharArray();
		if (stringArray.length > 0) {
			stringArray[0] = Character.toUpperCase(stringArray[0]);
		}
		String fName1 = new String(stringArray);

		String lName = pref.getString("last_name", "");
		stringArray = lName.toCharArray();
		if (stringArray.length > 0) {
			stringArray[0] = Character.toUpperCase(stringArray[0]);
		}
		String lName1 = new String(stringArray);
		firstNameET.setText(fName1);
		lastNameET.setText(lName1);
		emailET.setText(pref.getString("email", ""));
		mobNoET.setText(pref.getString("mob_num", ""));
		// This is the same path downloadImage writes to for image type 1, so a downloaded picture
		// shows here the next time the activity opens.
		String fileLoc = Environment.getExternalStorageDirectory().getPath()
				+ "/TaxiPassenger/images/Person.png";
		File imgFile = new File(fileLoc);
		if (imgFile.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 2 decodes at half the width and half the height. The result is then
			// stretched to 100x100 whatever its aspect ratio.
			options.inSampleSize = 2;
			Bitmap actualBitmap = BitmapFactory.decodeFile(
					imgFile.getAbsolutePath(), options);
			if (actualBitmap != null) {
				actualBitmap = Bitmap.createScaledBitmap(actualBitmap, 100,
						100, true);
				personIV.setImageBitmap(actualBitmap);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == leftTitleButton) {
			finish();
		} 
		else if (v == saveButton)
		{
			Log.i("Info", "You on Save Button");
			// The checks run in order: network, non-empty fields, names, email, then mobile
			// number. The first failure shows a dialog and the request is never sent.
			if (network.isNetworkConnected(this)) {
				
				Log.i("Info", "You on Save Button");
				String email = emailET.getText().toString();
				String fname = firstNameET.getText().toString();
				String lname = lastNameET.getText().toString();
				if (fname.length() > 0 && lname.length() > 0 && email.length() > 0) {
					// Names must be one or more ASCII letters, so "Mary Ann" or "O'Neil" are
					// rejected.
					if (fname.matches("[A-Za-z]+")&& lname.matches("[A-Za-z]+")) {
						if (email.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+")) {
							if (isMobNoValid(mobNoET.getText().toString())) {
								UpdateDetails updateDetails = new UpdateDetails();
								updateDetails.execute();
							} else {
								createDialog(
										"Please enter a valid Australian phone number.",
										"Cab Cue");
							}
						} else {
							createDialog("Please enter valid email id.",
									"Cab Cue");
						}
					} else {
						createDialog("Please Enter Valid Name", "Cab Cue");
					}
				} else {
					createDialog(
							"Fields can't be left blank. Please enter valid credentials.",
							"Cab Cue");

				}
			} else {
				Toast.makeText(this,
						"Please check your internet connection.",
						Toast.LENGTH_LONG).show();
			}
		}

		else if (v == pictureButton) {
			// The fields are saved before leaving because both picture routes end by calling
			// finish(). onResume restores them from here when the activity is shown again.
			local.firstName = firstNameET.getText().toString();
			local.lastName = lastNameET.getText().toString();
			local.email = emailET.getText().toString();
			local.mobNo = mobNoET.getText().toString();
			// 333 is the only request code onActivityResult handles.
			getImageDialog(333);

		}
	}

	// MobNo should be started from 04
	private boolean isMobNoValid(String mobNo) {
		boolean result = false;
		// Requires exactly 10 characters beginning "04": "0412345678" passes, "0212345678" and
		// "+61412345678" fail. The length test comes first, so substring(0, 2) never runs on a
		// shorter string.
		if ((mobNo.length() == 10) && (mobNo.substring(0, 2).equals("04"))) {
			result = true;
		}
		return result;
	}

	private void getImageDialog(final int value) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Option");
		builder.setMessage("How would you like to add your profile picture?");
		builder.setPositiveButton("Take a Picture",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						openCamera(value);

					}
				});

		builder.setNegativeButton("Select from Gallery",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						openGalary(value);
					}
				});
		builder.create();
		builder.show();
	}

	private void openCamera(int value) {
		// The camera route passes the request value, this class name and camera_img=true to
		// CaptureImage, then finishes instead of waiting for a result.
		Intent intent = new Intent(MyDetailsActivity.this, CaptureImage.class);
		intent.putExtra("value", value);
		intent.putExtra("class", "MyDetailsActivity");
		intent.putExtra("camera_img", true);
		startActivity(intent);
		finish();

	}

	private void openGalary(int value) {
		Log.i("Taxi", "open Galary");
		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		photoPickerIntent.setType("image/*");
		// The request code is the value passed in (333), so the pick comes back through
		// onActivityResult.
		startActivityForResult(photoPickerIntent, value);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or any other request code is ignored, and the activity stays as it is.
		if (requestCode == 333
				&& resultCode == Activity.RESULT_OK) {
			Uri chosenImageUri = data.getData();
			String imageUri = chosenImageUri.toString();

			try {
				Uri selectedImage = data.getData();
				// Turns the content URI into a file path through the MediaStore DATA column,
				// because both BitmapLoader and ExifInterface read from a path.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				// Get the cursor
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				// Move to first row
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);
				cursor.close();
				Bitmap yourSelectedImage = BitmapLoader.loadBitmap(filePath,
						100, 100);
				// The EXIF angle becomes a matrix rotation: a photo tagged ORIENTATION_ROTATE_90
				// is turned 90 degrees when the new bitmap is created.
				int rotateImage = getCameraPhotoOrientation(this, selectedImage,filePath);
				Matrix matrix = new Matrix();
				matrix.postRotate(rotateImage);
				// The bitmap reaches CropImage through its static mBitmap field, not as an intent
				// extra.
				CropImage.mBitmap = Bitmap.createBitmap(
						yourSelectedImage, 0, 0,
						yourSelectedImage.getWidth(),
						yourSelectedImage.getHeight(), matrix, true);

			} catch (Exception e) {
				// no picture from an earlier pick is shown in its place
				CropImage.mBitmap = null;
			}
			// CropImage is started even if decoding failed. It receives the URI string, a 3:3
			// (square) aspect and camera_img=false to mark a gallery pick, then this activity
			// finishes.
			Intent intent = new Intent(MyDetailsActivity.this, CropImage.class);
			intent.putExtra("scale", true);
			intent.putExtra("aspectX", 3);
			intent.putExtra("aspectY", 3);
			intent.putExtra("image", imageUri);
			intent.putExtra("value", requestCode);
			intent.putExtra("class", "MyDetailsActivity");
			intent.putExtra("camera_img", false);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Shows a progress dialog, builds and sends the request in doInBackground through callService,
	 * and handles the JSON reply on the UI thread.
	 */
	class UpdateDetails extends AsyncTask<String, ProgressDialog, JSONObject> {

		@Override
		protected void onPreExecute() {
			Log.i("info arjun", "This is onPreExecute");
			super.onPreExecute();
			progDialog = new ProgressDialog(MyDetailsActivity.this);
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
			Log.i("info arjun", "This is onPreExecute");
			progDialog.setMessage("Please wait...");
			progDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			Log.i("info arjun", "This is doInBackground");
			return callService("https://www.taxiservice.example/taxiapi/updateprofile.php");
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			Log.e("info arjun",
					"This is onPostExecute for tost");
			super.onPostExecute(jsonObj);

			if (jsonObj != null) {
				Log.e("info arjun",
						"This is onPostExecute for tost into not null");
				Log.e("info arjun", "" + jsonObj);
				try {
					String status = jsonObj.getString("status");
					Log.e("info arjun status", ""+status);
					// Status "1" means success; any other status shows the server's "message" in
					// an error dialog.
					if (status.equals("1")) {
						Log.e("info arjun", "Status update successfully"+status);

						JSONArray userInfoResArray = jsonObj
								.getJSONArray("user_info");
						// Only the first entry of user_info is used.
						JSONObject passengerDetails = userInfoResArray
								.getJSONObject(0);
							Toast.makeText(
									MyDetailsActivity.this,
									"Your details has been updated successfully.",
									Toast.LENGTH_LONG).show();
							
							/*
							 * Save data into preferences
							 */

							 edit.putString("first_name",
							 passengerDetails.getString("first_name")).commit();
							 edit.putString("last_name",
							 passengerDetails.getString("last_name")).commit();
							 edit.putString("email",
							 passengerDetails.getString("email")).commit();
							 // The card number and PIN are stored as the literal text "null", not
							 // as a Java null.
							 edit.putString("credit_card_num",
							 "null").commit();
							 edit.putString("security_pin","null").commit();
							 // optString returns "" when mobile_num is missing. The getString
							 // calls above throw JSONException instead, which skips the rest of
							 // the saving and the image download.
							 String phoneNo=passengerDetails.optString("mobile_num");
							 edit.putString("mob_num",phoneNo).commit();

							// call Service for downloading the images
							String person_img_url = "http://www.taxiservice.example/taxiapi/"
									+ passengerDetails.getString("user_img");
							DownloadImages downloadImages = new DownloadImages();
							downloadImages.execute(new String[] { person_img_url, "1" });

						} else {
							String message = jsonObj.getString("message");
							createDialog(message, "Error");
						}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				Toast.makeText(MyDetailsActivity.this,
						"Not a json response.", Toast.LENGTH_LONG).show();
			}
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}

		}

	}

	/**
	 * Sends the current field text plus stored values (image path, user id, service token) as form
	 * pairs through CallService.getJSONFromUrl and returns its reply. onPostExecute treats a null
	 * reply as "Not a json response".
	 */
	private JSONObject callService(String url) {
		Log.i("info arjun", "CallService");
		CallService callService = new CallService();
		MyLocation myLocation = new MyLocation(this);
		double[] array = myLocation.getLastKnownLocation();

		if (array.length != 2) {
			array[0] = 0.0;
			array[1] = 0.0;
		}

		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
		nameValuePair.add(new BasicNameValuePair("first_name", firstNameET
				.getText().toString()));
		nameValuePair.add(new BasicNameValuePair("credit_card_num", ""));
		nameValuePair.add(new BasicNameValuePair("security_pin", ""));
		nameValuePair.add(new BasicNameValuePair("last_name", lastNameET
				.getText().toString()));
		nameValuePair.add(new BasicNameValuePair("email", emailET.getText()
				.toString()));

		// Holds the path downloadImage recorded, or an empty string if no image has been
		// downloaded yet.
		nameValuePair.add(new BasicNameValuePair("user_img_kkimageK",
				pref.getString("person_img_location", "")));
		nameValuePair.add(new BasicNameValuePair("user_type", "p"));
		// When no id is stored, the fixed default "4" is sent instead.
		nameValuePair.add(new BasicNameValuePair("user_id", pref.getString(
				"id", "4")));

		nameValuePair.add(new BasicNameValuePair("mob_num", mobNoET.getText()
				.toString()));

		nameValuePair.add(new BasicNameValuePair("service_token", pref
				.getString("service_token", "")));
		Log.d("Casey", "Service callled");
		JSONObject jsonObj = callService.getJSONFromUrl(url, nameValuePair);
		Log.i("URL with value:", url);

		return jsonObj;
	}

	/*
	 * This method is for creating the dialog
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
		// The dialog field keeps only the most recently created alert.
		dialog = alertDialog.create();
		dialog.show();

	}

	/**
	 * for downloading images from the server
	 * */
	class DownloadImages extends AsyncTask<String[], ProgressDialog, String> {

		/**
		 * Dismisses any dialog still showing from UpdateDetails before replacing progDialog, so
		 * only one progress dialog is visible at a time.
		 */
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			if (progDialog != null) {
				if (progDialog.isShowing()) {
					progDialog.dismiss();
				}
			}
			progDialog = new ProgressDialog(MyDetailsActivity.this);
			progDialog.setMessage("Downloading images. Please wait...");
			progDialog.show();
		}

		@Override
		protected String doInBackground(String[]... params) {
			// Each argument is a {url, type} pair; the type is parsed with Integer.parseInt, so
			// non-numeric text throws NumberFormatException on the background thread.
			for (int i = 0; i < params.length; i++) {
				String[] child = params[i];
				downloadImage(child[0], Integer.parseInt(child[1]));

			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Runs after every download has either finished or logged its error, so the app always
			// moves on to OptionsListActivity and closes this screen, whatever the result.
			Intent intent = new Intent(MyDetailsActivity.this,
					OptionsListActivity.class);
			startActivity(intent);
			finish();
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
		}
	}

	/**
	 * Copies the URL's stream into a file under external storage, 1024 bytes at a time. Malformed
	 * URL, I/O and security errors are only logged.
	 */
	private void downloadImage(String imageUrl, int imageType) {
		try {

			URL url = new URL(imageUrl);
			InputStream is = url.openStream();
			DataInputStream dis = new DataInputStream(is);
			byte[] buffer = new byte[1024];
			// The folder is resolved under the external storage root. If it cannot be created,
			// nothing is written and no path is saved.
			if (createDirIfNotExists("/TaxiPassenger/images/")) {
				String fileLoc = "";

				switch (imageType) {
				case 1:

					fileLoc = Environment.getExternalStorageDirectory()
							.getPath() + "/TaxiPassenger/images/Person.png";
					// The path is recorded before the bytes are copied; callService later sends it
					// as user_img_kkimageK.
					edit.putString("person_img_location", fileLoc).commit();
					break;
				}

				FileOutputStream fos = new FileOutputStream(new File(fileLoc));
				int length;
				// read returns -1 at the end of the stream, which stops the loop, and a read of 0
				// also stops it.
				while ((length = dis.read(buffer)) > 0) {
					fos.write(buffer, 0, length);
				}

				fos.close();
				dis.close();

			}

		} catch (MalformedURLException mue) {
			Log.e("SYNC getUpdate", "malformed url error", mue);
		} catch (IOException ioe) {
			Log.e("SYNC getUpdate", "io error", ioe);
		} catch (SecurityException se) {
			Log.e("SYNC getUpdate", "security error", se);
		}
	}

	/**
	 * Returns true when the folder already exists or mkdirs creates it, and false only when mkdirs
	 * fails.
	 */
	public static boolean createDirIfNotExists(String path) {
		boolean ret = true;
		File file = new File(Environment.getExternalStorageDirectory(), path);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				Log.e("taxi", "Problem creating Image folder");
				ret = false;
			} else {
				Log.i("taxi", "directory  Successfully created.");
			}
		}
		return ret;
	}
	
	/**
	 * Converts the EXIF orientation tag into clockwise degrees: 90, 180 or 270. Normal, mirrored
	 * and unknown tags give 0, and any exception (such as an unreadable file or null path) is
	 * printed and also gives 0.
	 */
	public int getCameraPhotoOrientation(Context context, Uri imageUri,
			String imagePath) {
		int rotate = 0;
		try {
			context.getContentResolver().notifyChange(imageUri, null);
			File imageFile = new File(imagePath);

			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			}

			Log.i("RotateImage", "Exif orientation: " + orientation);
			Log.i("RotateImage", "Rotate value: " + rotate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rotate;
	}
}
