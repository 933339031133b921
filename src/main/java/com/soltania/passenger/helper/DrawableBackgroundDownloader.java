/*
 * Each loadDrawable call records which url the view wants and either serves a cached drawable or
 * starts a thread that downloads and decodes the image. The thread posts back to the main thread,
 * where the result is cached and applied only if the view still wants that url.
 */
package com.soltania.passenger.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images from URLs into ImageViews in the background and keeps them by url, so list rows
 * show an image again at once when they are redrawn.
 */
public class DrawableBackgroundDownloader {

	// Both maps are only touched on the UI thread.
	private final Map<String, Drawable> mCache = new HashMap<String, Drawable>();
	// Which url each view waits for: a list row view is reused for other rows while a download runs.
	private final Map<ImageView, String> mImageViews = new WeakHashMap<ImageView, String>();
	/**
	 * Bound to the main looper, which is how results get back from the download threads.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Sets the image of url on imageView: at once when it was downloaded before, otherwise the
	 * placeholder is shown and the download starts on its own thread.
	 */
	public void loadDrawable(final String url, final ImageView imageView, int placeholder) {
		// Recorded before the cache check, so a cache hit also overrides a download still running
		// for an earlier url of this view.
		mImageViews.put(imageView, url);
		Drawable drawable = mCache.get(url);
		if (drawable != null) {
			imageView.setImageDrawable(drawable);
			return;
		}
		imageView.setImageResource(placeholder);
		// One new thread per uncached call; two requests for the same url before the first
		// finishes both download it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Drawable downloaded = downloadDrawable(url, imageView);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (downloaded == null) {
							return;
						}
						// Cached even when the view has moved on, so the next row that asks for
						// this url shows it at once.
						mCache.put(url, downloaded);
						// The view may show another row by now.
						if (url.equals(mImageViews.get(imageView))) {
							imageView.setImageDrawable(downloaded);
						}
					}
				});
			}
		}).start();
	}

	private Drawable downloadDrawable(String url, ImageView imageView) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// 30 seconds to connect and 60 to read; any failure or non-200 reply leaves the
			// placeholder in place.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			if (bitmap == null) {
				return null;
			}
			return new BitmapDrawable(imageView.getResources(), bitmap);
		} catch (Exception e) {
			Log.e("Taxi", "Image download failed: " + url + " " + e.toString());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
