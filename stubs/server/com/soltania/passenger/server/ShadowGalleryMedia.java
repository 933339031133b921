/*
 * Stand-in for the phone's gallery read (MediaStore.Images.Media.getBitmap) under Robolectric; it is
 * not the device's media store. Robolectric's own shadow answers getBitmap with a blank picture
 * whatever the URI holds; this one replaces it, reads the picture behind the URI through the
 * content resolver and decodes it with BitmapFactory, as the phone does. Enabled through
 * src/test/resources/robolectric.properties (shadows=...).
 */
package com.soltania.passenger.server;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaStore.Images.Media.class)
public class ShadowGalleryMedia {
	@Implementation
	protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
		try (InputStream in = resolver.openInputStream(uri)) {
			return BitmapFactory.decodeStream(in);
		}
	}
}
