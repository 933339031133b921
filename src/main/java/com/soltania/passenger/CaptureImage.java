/*
 * Shows a live camera preview on a SurfaceView, takes a photo when the snap button is pressed,
 * then shrinks and rotates it and hands it to CropImage. The single Camera handle in cam is shared
 * by the surface callbacks, onResume and onPause. Each of them releases any handle it finds before
 * opening a new one, so the screen holds at most one. The finished bitmap goes to CropImage
 * through its static mBitmap field before the crop screen starts, and this activity then finishes.
 */
package com.soltania.passenger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.soltania.passenger.crop.CropImage;

import java.io.File;

public class CaptureImage extends Activity implements SurfaceHolder.Callback,
		View.OnClickListener {
	/**
	 * Last decoded and rotated photo, written in the picture callback and passed straight to
	 * CropImage.
	 */
	Bitmap bitmap = null;
	
	public static final int REQUEST_CODE_GALLERY = 0x1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
	public static final int REQUEST_CODE_CROP_IMAGE = 0x3;
	
	private File mFileTemp;

	/**
	 * Null after onPause or surfaceDestroyed until the next open, so the snap button only works
	 * while a surface and preview exist.
	 */
	private Camera cam;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Button click_image;
	ImageView imageBox;
	private Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture_image);
		
		
		
		
		click_image = (Button) findViewById(R.id.btn_snap);
		click_image.setOnClickListener(this);

		surfaceView = (SurfaceView) findViewById(R.id.surfaceView1);
		surfaceHolder = surfaceView.getHolder();
		// Push-buffer surfaces are the type older Android versions need for a camera preview
		// target.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.addCallback(this);
		imageBox = (ImageView) findViewById(R.id.imageBox);
		bundle = this.getIntent().getExtras();
		// Without extras the image box keeps its layout visibility. A missing "value" key reads as
		// 0, which hides it, and only 333 shows it.
		if (bundle != null) {
			int value = bundle.getInt("value");
			Log.e("the value of dana", "" + value);
			if (value == 333) {
				imageBox.setVisibility(View.VISIBLE);
				Log.e("the value of dana", "" + value);
			} else {
				imageBox.setVisibility(View.GONE);
				Log.e("the value of dana", "" + value);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_snap:
			Camera.PictureCallback piccallback = new MypictureCallback();
			// Only the JPEG callback is given; the shutter and raw callbacks are null, so the JPEG
			// bytes arrive in MypictureCallback.
			cam.takePicture(null, null, piccallback);
			break;
		default:
			break;
		}
	}

	public class MypictureCallback implements Camera.PictureCallback {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.i("Taxi", "Image is captured and next activity is called");
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Asks the decoder for a smaller copy instead of a full-size bitmap, so the image uses
            // far less memory before it is rotated.
            options.inSampleSize = 6;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            Matrix matrix = new Matrix();
            // Turns the image 90 degrees to match the portrait preview set in surfaceCreated, so
            // width and height swap: a 400x300 decode becomes 300x400.
            matrix.postRotate(90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// CropImage reads the image from this static field, so it must be set before
			// startCropImage launches the crop screen.
			CropImage.mBitmap = bitmap;
			
			 startCropImage();
			System.gc();
			Runtime.getRuntime().gc();
		}

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Opens the camera only if no handle exists yet; it does not attach or start a preview.
		if (cam == null) {
			Log.i("Taxi", "surfaceChanged: camera not open.");
			cam = Camera.open();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Any handle left from onResume is released first, so the new open does not fail because
		// this process already holds the camera.
		if (cam != null) {
			try {
				cam.stopPreview();
				cam.release();
			} catch (Exception e) {

			}
			cam = null;
		}

		try {
			cam = Camera.open();
			cam.setPreviewDisplay(holder);
			cam.setDisplayOrientation(90);
			cam.startPreview();
		} catch (Exception e) {
			Log.i("POC", e.toString());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (cam != null) {
			try {
				cam.stopPreview();
				cam.release();
			} catch (Exception e) {

			}
			cam = null;
		}
	}

	/**
	 * The path is resolved under the external storage root. The method returns true when the
	 * folder already exists or was created, and false only when mkdirs fails.
	 */
	public static boolean createDirIfNotExists(String path) {
		boolean ret = true;

		File file = new File(Environment.getExternalStorageDirectory(), path);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				Log.e("Taxi", "Problem creating Image folder");
				ret = false;
			} else {
				Log.i("Taxi", "directory  Successfully created.");
			}
		}
		return ret;
	}

	@Override
	protected void onResume() {
		System.gc();
		super.onResume();
		// Stop and release each get their own try block, so a failing stopPreview still lets
		// release run before reopening on the current holder.
		if (cam != null) {
			try {
				cam.stopPreview();
			} catch (Exception e) {
			}
			try {
				cam.release();
			} catch (Exception e) {
			}
			cam = null;
		}
		try {
			cam = Camera.open();
			cam.setPreviewDisplay(surfaceHolder);
			cam.startPreview();
		} catch (Exception e) {
			Log.i("POC", e.toString());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
		try {
			if (cam != null) {
				try {
					cam.stopPreview();
				} catch (Exception e) {
				}
				try {
					cam.release();
				} catch (Exception e) {
				}
				cam = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The crop screen receives scale and 3:3 aspect extras plus a copy of this screen's incoming
	 * extras, including any "class" entry. Finishing means going back from the crop screen skips
	 * this one.
	 */
	private void startCropImage() {
        Intent intent = new Intent(CaptureImage.this, CropImage.class);
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 3);
        
        Intent going = new Intent();
        going.putExtra("type", "camera");
        if (bundle != null) {
            if (bundle.containsKey("class")) {
			    Log.e("dana info", "Capture Image-> Open Camera :class ->"+bundle.getString("class"));
		    }
            intent.putExtras(bundle);
        }
        startActivity(intent);
        finish();
      

    }
}
