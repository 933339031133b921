/*
 * Reads an image file twice: first only its bounds, then its pixels at a reduced scale chosen from
 * those bounds. Only the smaller bitmap is ever held in memory.
 */
package com.soltania.passenger.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes image files down-sampled, so a large photo does not fill the memory.
 */
public class BitmapLoader {

	/**
	 * Decodes the image at filePath with the largest power-of-two inSampleSize that still keeps
	 * it at least width x height (e.g. 3264x2448 asked for 100x100 gives 16, so 204x153).
	 * 
	 * @return the bitmap, or null when the file is missing or no image
	 */
	public static Bitmap loadBitmap(String filePath, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the size.
		options.inJustDecodeBounds = true;
		decode(filePath, options);

		int inSampleSize = 1;
		// When the first pass finds no image, the sizes are not positive, so the factor stays 1
		// and the second pass also gives null.
		if (options.outWidth > 0 && options.outHeight > 0) {
			// Example: 800x600 asked for 300x300 gives 2, so 400x300; a factor of 4 would make
			// 200x150, below the request.
			while (options.outWidth / (inSampleSize * 2) >= width
					&& options.outHeight / (inSampleSize * 2) >= height) {
				inSampleSize *= 2;
			}
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return decode(filePath, options);
	}

	private static Bitmap decode(String filePath, BitmapFactory.Options options) {
		InputStream in = null;
		try {
			in = new FileInputStream(filePath);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			// A missing file raises FileNotFoundException, an IOException, and ends here as null.
			Log.e("Taxi", "Cannot read image " + filePath + ": " + e.toString());
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
