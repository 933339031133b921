package com.soltania.passenger;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Previews a captured or picked image, then saves it on request and returns to the screen named by
 * the "class" extra. When "value" is 333 the image is the person picture, which is cropped or
 * resized and saved as Person.png.
 */
public class ShowCaptureImageActivity extends Activity {

	private Button saveButton, discardButton;
	ImageView iv;
	private Bundle bundle;
	public static byte bitmapData[]; // Camera image bytes shown when "camera_img" is set
	private String imageBaseLoc;

	private int value;
	Bitmap myImage;
	SharedPreferences pref;
	SharedPreferences.Editor edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_image);

		iv = (ImageView) findViewById(R.id.itemImageView);
		saveButton = (Button) findViewById(R.id.saveButton);
		discardButton = (Button) findViewById(R.id.discardButton);
		imageBaseLoc = Environment.getExternalStorageDirectory().getPath()
				+ "/TaxiPassenger/images/";

		saveButton.setOnClickListener(saveListener);
		discardButton.setOnClickListener(dismissListener);

		pref = getSharedPreferences("PassengerDetails", MODE_PRIVATE);
		edit = pref.edit();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Extras are read on every start, so coming back to this screen decodes the image again.
		bundle = this.getIntent().getExtras();
		if (bundle != null) {
			if (bundle.getBoolean("camera_img")) {
				value = bundle.getInt("value");
				capturedImage();
			} else {
				value = bundle.getInt("value");
				sdCardImage(bundle.getString("image"));
			}
		} else {
			// With no extras there is nothing to show, so the activity closes.
			onBackPressed();
		}
	}

	/**
	 * Called when the user press back button while open this
	 * activity or any activity on this window
	 * 
	 */
	@Override
	public void onBackPressed() {
		System.gc();
		this.finish();
	}

	/**
	 * 
	 * <br>
	 * Show Image on ImageView that's coming from camera.<br>
	 * Data comes from static array bitmapData
	 */
	private void capturedImage() {
		try {

			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inJustDecodeBounds = true;
			op.inSampleSize = 2;
			// Only the last value of inJustDecodeBounds counts, so the pixels are decoded at half
			// size. For example, 3264x2448 becomes 1632x1224.
			op.inJustDecodeBounds = false;

			System.gc();

			// If bitmapData is null, or the crop below does not fit, the exception is logged and
			// the view stays empty.
			myImage = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, op);

			int h = myImage.getHeight();
			int w = myImage.getWidth();

			Log.e("Taxi", "Height: " + h + " ::Width: " + w);
			String imgType = checkImgType(w);
			if (value == 333) {
				System.gc();
				// Takes a 230x238 crop from the centre. For w=1000 and h=800 it covers x 385..615
				// and y 281..519. An image narrower than 230 or shorter than 238 makes this throw.
				myImage = Bitmap.createBitmap(myImage, (w / 2) - 115,
						(h / 2) - 119, 230, 238);
			} else {
				if (imgType.equals("extra_large")) {
					System.gc();
					// Shrinks to about 75% of the size, using integer division. A width of 1850
					// gives 1850 - 18*25 = 1400.
					myImage = Bitmap.createScaledBitmap(myImage,
							myImage.getWidth() - ((myImage.getWidth() / 100) * 25),
							myImage.getHeight() - ((myImage.getHeight() / 100) * 25),
							true);
				}
			}

			iv.setImageBitmap(myImage);

		} catch (Exception e) {
			Log.i("POC", "File Error :" + e.toString());
		}
	}

	/**
	 * Decode image from the given sd card image path and show it to ImageVield<br>
	 * 
	 * @param uriString
	 */
	private void sdCardImage(String uriString) {

		Uri shareUri = Uri.parse(uriString);
		try {
			System.gc();
			myImage = MediaStore.Images.Media.getBitmap(
					this.getContentResolver(), shareUri);

			int w = myImage.getWidth();
			String imgType = checkImgType(w);
			if (value == 333) {
				System.gc();
				// The person picture from storage is squashed to 160x160, so its aspect ratio is
				// not kept.
				myImage = Bitmap.createScaledBitmap(myImage, 160, 160, true);
			} else {
				if (imgType.equals("extra_large")) {
					System.gc();
					myImage = Bitmap.createScaledBitmap(myImage,
							myImage.getWidth() - ((myImage.getWidth() / 100) * 25),
							myImage.getHeight() - ((myImage.getHeight() / 100) * 25),
							true);
				}
			}
			if (myImage != null) {
				iv.setImageBitmap(myImage);
			} else {
				Toast.makeText(ShowCaptureImageActivity.this,
						"Image not exist in SD Card.", Toast.LENGTH_SHORT).show();
			}
		} catch (FileNotFoundException e) {
			Log.i("POC", "error :: " + e.toString());
			onBackPressed();
		} catch (IOException e) {
			onBackPressed();
		}
	}

	/**
	 * Returns the file path stored for the given content URI.
	 * 
	 * @param contentUri
	 * @return 
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Save capatured image to sd card
	 * inside folder TaxiPassenger/images/
	 * (the card picture in the app's own storage)
	 * 
	 */
	private void saveImgToLocal() {
		String imageName;

		if (value == 333) {
			// The stored location is written before the file, so it is kept even when saving
			// fails.
			imageName = "Person" + ".png";

			edit.putString("person_img_location",
							imageBaseLoc + imageName).commit();

		} else if (value == 336) {
			imageName = "CreditCard.png";
			// The card picture is kept in the app's own storage, where other apps cannot read it.
			imageBaseLoc = getFilesDir().getPath() + "/";

			edit.putString("credit_card_img_location",
							imageBaseLoc + imageName).commit();

		} else {
			// This name has no extension, so each save overwrites the same file.
			imageName = "Others";
		}
		Log.i("POC", " image name : " + imageName);

		// The folder is given relative to the external storage root.
		if (createDirIfNotExists("/TaxiPassenger/images/")) {
			try {
				FileOutputStream out = new FileOutputStream(imageBaseLoc
						+ imageName);
				myImage.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
				Log.i("Taxi", "file successfully saved in sdcard with the name : "
						+ imageBaseLoc + imageName);
			} catch (Exception e) {
				Log.i("Taxi", "File Error :" + e.toString());
			}
		}
	}

	/**
	 * 
	 * Creates new Directory In SDCard
	 * 
	 * @param dirPath
	 * @return Whether successfully Created or exists
	 */
	public static boolean createDirIfNotExists(String dirPath) {
		boolean ret = true;

		// dirPath is relative to the external storage directory. Returns true if the directory
		// already exists or was created.
		File file = new File(Environment.getExternalStorageDirectory(), dirPath);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				Log.e("taxi", "Problem creating Image folder");
				ret = false;
			} else {
				Log.i("taxi",
						"directory  Successfully created.");
			}
		}

		return ret;
	}

	/**
	 * 
	 * <br>
	 * Check Image File size from provided Image width and return it
	 * 
	 * @param imgWidth
	 * @return Image Type like extra_large, large, medium or small
	 */
	public String checkImgType(int imgWidth) {
		String str;

		// Width ranges are: above 1800 extra_large, 901-1800 large, 401-900 medium, anything else
		// small, including zero and negative widths.
		if (imgWidth > 1800)
			str = "extra_large";
		else if (imgWidth <= 1800 && imgWidth > 900)
			str = "large";
		else if (imgWidth <= 900 && imgWidth > 400)
			str = "medium";
		else
			str = "small";

		return str;

	}

	View.OnClickListener saveListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			saveImgToLocal();
			// "class" holds a simple class name inside com.soltania.passenger.
			if (bundle.containsKey("class")) {
				try {
					Intent intent = new Intent(ShowCaptureImageActivity.this,
							Class.forName("com.soltania.passenger."
									+ bundle.getString("class")));
					startActivity(intent);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				Intent intent = new Intent(ShowCaptureImageActivity.this,
						RegisterActivity.class);
				startActivity(intent);
			}
			finish();
		}
	};

	/**
	 * Opens the "class" screen again; without that extra it just closes this one.
	 */
	View.OnClickListener dismissListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (bundle.containsKey("class")) {
				try {
					Intent intent = new Intent(ShowCaptureImageActivity.this,
							Class.forName("com.soltania.passenger."
									+ bundle.getString("class")));
					startActivity(intent);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Recycling frees the pixel memory at once instead of waiting for collection.
		if (myImage != null) {
			myImage.recycle();
			iv.setImageDrawable(null);
			System.gc();
		}
	}

}
