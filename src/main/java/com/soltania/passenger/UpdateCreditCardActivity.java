/*
 * Lets the passenger view and update the credit card number and card picture kept in the
 * "PassengerDetails" preferences. onCreate fills in the saved number, onStart redraws the saved
 * picture, and the picture button offers camera or gallery; both routes hand off to other screens
 * and finish this one. Saving runs UpdateDetails off the main thread, which sends the stored
 * values to the server. On success it chains DownloadImages to fetch the server's copy of the card
 * image into app storage before finishing. The progDialog and dialog fields are shared by both
 * tasks and by onPause, which dismisses them.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soltania.passenger.crop.CropImage;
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
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCreditCardActivity extends Activity implements View.OnClickListener {
	Button takePicButton;
	Button saveButton;
	Button leftTitleButton;
	private ProgressDialog progDialog;
	SharedPreferences.Editor edit;
	private SharedPreferences  pref;
	private Network network;
	private ImageView creditCardIV;
	private TextView creditCardNumET;
	private AlertDialog dialog;
	private TextView labelTitleTV;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and the title layout
		// can only be applied once the content view exists, so these three calls keep this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_update_credit_card);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		
		leftTitleButton = (Button) findViewById(R.id.leftButton);
		leftTitleButton.setVisibility(View.VISIBLE);
		leftTitleButton.setBackgroundResource(R.drawable.ic_back);
		leftTitleButton.setOnClickListener(this);
		
		labelTitleTV = (TextView) findViewById(R.id.titleText);
		labelTitleTV.setVisibility(View.VISIBLE);
		labelTitleTV.setText("Ride Portal");
		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/ABEAKRG.TTF");
		labelTitleTV.setTypeface(typeface);
		
		// This must run before the listeners below are set, because it is what assigns saveButton
		// and takePicButton.
		initialization();
		saveButton.setOnClickListener(this);
		takePicButton.setOnClickListener(this);
	}
	
	private void initialization(){
		pref = getSharedPreferences("PassengerDetails", MODE_PRIVATE);
		network=new Network();
		edit=pref.edit();
		
		takePicButton = (Button) findViewById(R.id.takePicButton);
		saveButton = (Button) findViewById(R.id.saveButton);
		creditCardIV = (ImageView) findViewById(R.id.creditCardIV);
		creditCardNumET = (TextView) findViewById(R.id.cardNumberET);
		creditCardNumET.setText(pref.getString("credit_card_num", ""));
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Both an empty value and the literal text "null" mean no picture is stored, so neither is
		// passed to the decoder.
		if (!pref.getString("credit_card_img_location", "").equals("") && !pref.getString("credit_card_img_location", "").equals("null")) {
			System.gc();
			Bitmap cardPic = BitmapFactory.decodeFile(pref.getString("credit_card_img_location", ""));
			if (cardPic != null) {
				// The picture is scaled to a 100×100 thumbnail whatever its aspect ratio, and is
				// only shown if the file could be decoded.
				cardPic = Bitmap.createScaledBitmap(cardPic, 100, 100, true);
				creditCardIV.setImageBitmap(cardPic);
				System.gc();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v==leftTitleButton){
			finish();
		}else if(v==saveButton){
			// Without a connection no request is made and the user only gets a toast.
			if (network.isNetworkConnected(this)) {
				UpdateDetails details = new UpdateDetails();
				details.execute();
			}else{
				Toast.makeText(this,
						"Please check your internet settings.", Toast.LENGTH_LONG)
						.show();
			}
		}else if(v==takePicButton){
			// 336 is the request code that onActivityResult checks for; the camera screen receives
			// it too as the "value" extra.
			getImageDialog(336);
		}
		
	}
	
	private void getImageDialog(final int value) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Option");
		builder.setMessage("Select area to get image...!");
		builder.setPositiveButton(" Image from Camera ",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						openCamera(value);

					}
				});
		builder.setNegativeButton(" Image from Galary ",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						openGalary(value);
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void openCamera(int value) {
		Intent i = new Intent(UpdateCreditCardActivity.this,
				CaptureImage.class);
		i.putExtra("value", value);
		i.putExtra("class", "UpdateCreditCardActivity");
		i.putExtra("camera_img", true);
		startActivity(i);
		// This screen finishes, so it is not left on the back stack under the camera screen.
		finish();

	}

	private void openGalary(int value) {
		Log.i("Taxi", "open Galary");
		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		photoPickerIntent.setType("image/*");
		// The chosen image comes back through onActivityResult with requestCode equal to value.
		startActivityForResult(photoPickerIntent, value);
		

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only a successful gallery pick with code 336 is handled; a cancelled pick leaves the
		// screen as it is.
		if (requestCode == 336) {
			if (resultCode == RESULT_OK) {
				Uri mImageUri = intent.getData();
				String imageUri = mImageUri.toString();

				try {
					Uri selectedImage = intent.getData();
					InputStream imageStream = getContentResolver()
							.openInputStream(selectedImage);
					Bitmap yourSelectedImage = BitmapFactory
							.decodeStream(imageStream);
					imageStream.close();

					// The decoded bitmap reaches the crop screen through the static
					// CropImage.mBitmap field, while the URI string goes along as the "image"
					// extra.
					CropImage.mBitmap = yourSelectedImage;

				} catch (Exception e) {
					Log.e("Taxi", "Error: " + e.getMessage());
					CropImage.mBitmap = null; // no picture from an earlier pick is shown in its place
				}

				Intent intent1 = new Intent(UpdateCreditCardActivity.this,
						CropImage.class);
				intent1.putExtra("scale", true);
				intent1.putExtra("aspectX", 3);
				intent1.putExtra("aspectY", 3);
				intent1.putExtra("image", imageUri);
				intent1.putExtra("value", requestCode);
				intent1.putExtra("camera_img", false);
				intent1.putExtra("class", "UpdateCreditCardActivity");
				startActivity(intent1);
				// This screen closes after starting the crop screen, as it does for the camera
				// route.
				finish();

			}
		}
	}
	
	/**
	 * Runs on UpdateDetails' background thread and blocks until getJSONFromUrl returns the parsed
	 * reply. The list grows beyond its initial capacity of 2 to hold all five pairs.
	 */
	private JSONObject callService(String url){
		CallService callService = new CallService();
		MyLocation myLocation = new MyLocation(UpdateCreditCardActivity.this);
		double[] latLng = myLocation.getLastKnownLocation();
		if (latLng.length != 2) {
			latLng[0] = 0.0;
			latLng[1] = 0.0;
		} 
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
		// The value sent here is the locally stored path string from preferences.
		nameValuePair.add(new BasicNameValuePair("credit_card_img_kkimageK",pref.getString("credit_card_img_location", "")));
		nameValuePair.add(new BasicNameValuePair("user_type", "p"));
		nameValuePair.add(new BasicNameValuePair("user_id", pref.getString("id", "4")));//user id
		nameValuePair.add(new BasicNameValuePair("credit_card_num", creditCardNumET.getText().toString()));
		nameValuePair.add(new BasicNameValuePair("service_token", pref
				.getString("service_token", "")));
		Log.d("Robin","Service callled");
		Log.d("image path is  : ",pref.getString("credit_card_img_location", ""));
		return callService.getJSONFromUrl(url, nameValuePair);
	}
	
	private void createDialog(String str, String title) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(UpdateCreditCardActivity.this);
		alertDialog.setMessage(str);
		alertDialog.setTitle(title);
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Kept in a field so onPause can dismiss it if it is still showing.
		dialog = alertDialog.create();
		dialog.show();
	}

	/**
	 * The String parameters are never used; the JSON reply is handed to onPostExecute on the main
	 * thread.
	 */
	class UpdateDetails extends AsyncTask<String, ProgressDialog, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDialog = new ProgressDialog(UpdateCreditCardActivity.this);
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
			progDialog.setMessage("Please wait...");
			progDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			return callService("https://www.rideapp.example/taxiapi/updateprofile.php");
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			super.onPostExecute(jsonObj);
			if (jsonObj != null) {
				try {
					// A status of "1" means success; any other status shows the server's "message"
					// in an error dialog.
					if (jsonObj.getString("status").equals("1")) {
						JSONObject object = jsonObj.getJSONArray("user_info").getJSONObject(0);
						System.out.println("response is : " +  object);
						// The server returns a path relative to the API base, which is joined here
						// to form the full download address.
						String card_img_url = "https://www.rideapp.example/taxiapi/" + object.getString("credit_card_img");
						Toast.makeText(UpdateCreditCardActivity.this, "Your credit card details has been updated successfully.", Toast.LENGTH_LONG).show();
						if(!object.getString("credit_card_img").equals("") && !object.getString("credit_card_img").equals("null")){
							DownloadImages downloadImages = new DownloadImages();
							// Type "2" selects the credit-card branch of downloadImage. Finishing
							// is left to DownloadImages.onPostExecute, so the screen stays open
							// while the download runs.
							downloadImages.execute(new String[]{card_img_url, "2"});//downloading credit card image
						}else{
							finish();
						}
					}else{
						String message = jsonObj.getString("message");
						createDialog(message, "Error");
					}
				} catch (JSONException e) {
					// A malformed reply is only printed, and the screen stays open.
					e.printStackTrace();
				}
			} else {
				Toast.makeText(UpdateCreditCardActivity.this, "Not a json response.", Toast.LENGTH_LONG).show();
			}
			// This is reached on every path, so the progress dialog closes whether the update
			// succeeded, failed or could not be parsed.
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Both dialogs are closed whenever the screen leaves the foreground, so neither is left
		// attached to a window that is going away.
		if(progDialog != null && progDialog.isShowing()){
			progDialog.dismiss();
		}
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
	
	// To download image from server and save those at /TaxiPassenger/images path (the card in the app's own storage)
	private void downloadImage(String imageUrl, int imageType) {
		try {
			URL u = new URL(imageUrl);
			InputStream is = u.openStream();

			DataInputStream dis = new DataInputStream(is);

			/* Read file to the end */
			byte[] buffer = new byte[1024];
			int length;
			// If the directory cannot be made, nothing is written and the stored location is left
			// unchanged.
			if (createDirIfNotExists("/TaxiPassenger/images/")) {
				String fileLoc = "";
				switch (imageType) {
				case 1:
					fileLoc = Environment.getExternalStorageDirectory().getPath() + "/TaxiPassenger/images/Person.png";
					edit.putString("person_img_location", fileLoc).commit();
					break;
				case 2:
					fileLoc = getFilesDir().getPath() + "/CreditCard.png"; // the app's own storage: other apps cannot read it
					edit.putString("credit_card_img_location", fileLoc).commit();
					break;
				default:
					break;
				}
				FileOutputStream fos = new FileOutputStream(new File(fileLoc));
				// The image is copied in chunks of up to 1024 bytes until read returns -1 at the
				// end of the stream.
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
	
	// To create image directory
	public static boolean createDirIfNotExists(String path) {
		// Returns true if the directory already exists or mkdirs creates it. The path is resolved
		// under the external storage root.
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
	 * Each String[] passed to execute is a pair of {url, type}, and each pair is downloaded in
	 * turn on the background thread.
	 */
	class DownloadImages extends AsyncTask<String[], ProgressDialog, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progDialog != null && progDialog.isShowing()) {
				progDialog.dismiss();
			}
			progDialog = new ProgressDialog(UpdateCreditCardActivity.this);
			progDialog.setMessage("Downloading images. Please wait...");
			progDialog.show();
		}
		
		@Override
		protected String doInBackground(String[]... params){
			// For example, execute(new String[]{url, "2"}) gives params.length 1, so there is a
			// single call to downloadImage(url, 2), which saves the image as CreditCard.png and
			// stores that path.
			for (int i = 0; i < params.length; i++) {
				String[] child = params[i];
				downloadImage(child[0], Integer.parseInt(child[1]));
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// downloadImage catches its own errors, so the screen finishes whether or not the
			// download worked.
			UpdateCreditCardActivity.this.finish();
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
		}
	}

}
