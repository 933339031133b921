/*
 * Passes pixels between screens only through static fields, never through the intent: mBitmap
 * comes in and ShowCaptureImageActivity.bitmapData goes out. The ratio comes from the aspectX and
 * aspectY extras and is applied only when Save is pressed.
 */
package com.soltania.passenger.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.soltania.passenger.R;
import com.soltania.passenger.ShowCaptureImageActivity;

import java.io.ByteArrayOutputStream;

/**
 * Shows the picture the caller put in mBitmap. Save cuts the centre of it to the aspectX:aspectY
 * ratio and hands the result as PNG bytes to ShowCaptureImageActivity, together with all extras
 * this activity got (value, class, camera_img, image). Discard just closes.
 */
public class CropImage extends Activity {

	public static Bitmap mBitmap; // set by the caller before starting this activity

	private ImageView imageView;
	private Button saveButton, discardButton;
	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);

		imageView = (ImageView) findViewById(R.id.image);
		saveButton = (Button) findViewById(R.id.save);
		discardButton = (Button) findViewById(R.id.discard);
		bundle = getIntent().getExtras();

		// With no bitmap the image view stays empty, and Save still opens the next screen.
		if (mBitmap != null) {
			imageView.setImageBitmap(mBitmap);
		}
		saveButton.setOnClickListener(saveListener);
		discardButton.setOnClickListener(discardListener);
	}

	/**
	 * Largest centred part of the bitmap with the ratio aspectX:aspectY (the whole bitmap when no
	 * ratio was given). For 408x544 and 3:3 it is 408x408 from y=68.
	 */
	private Bitmap cropToAspect(Bitmap bitmap) {
		// Zero stands for no ratio; getInt also gives 0 when an extra is missing.
		int aspectX = 0, aspectY = 0;
		if (bundle != null) {
			aspectX = bundle.getInt("aspectX");
			aspectY = bundle.getInt("aspectY");
		}
		if (aspectX <= 0 || aspectY <= 0) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int cropW = w;
		// The product is taken as long so a large width times the ratio does not overflow int.
		// Example: 400x200 at 4:3 gives cropH 300, which is too tall, so cropH becomes 200 and
		// cropW 266, cut from x=67, y=0.
		int cropH = (int) ((long) w * aspectY / aspectX);
		if (cropH > h) {
			cropH = h;
			cropW = (int) ((long) h * aspectX / aspectY);
		}
		// Guards very thin results: a 1x1 bitmap at 1:3 gives cropW 0, so the bitmap is returned
		// whole.
		if (cropW <= 0 || cropH <= 0) {
			return bitmap;
		}
		return Bitmap.createBitmap(bitmap, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
	}

	View.OnClickListener saveListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mBitmap != null) {
				Bitmap cropped = cropToAspect(mBitmap);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 100 has no effect on it.
				cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
				ShowCaptureImageActivity.bitmapData = out.toByteArray();
				Log.i("Taxi", "Cropped image: " + cropped.getWidth() + "x" + cropped.getHeight());
			}
			Intent intent = new Intent(CropImage.this, ShowCaptureImageActivity.class);
			if (bundle != null) {
				// Forwarding the whole bundle passes on aspectX and aspectY as well.
				intent.putExtras(bundle);
			}
			startActivity(intent);
			finish();
		}
	};

	View.OnClickListener discardListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
