/*
 * Stand-in for the device's camera (android.hardware.Camera) under Robolectric; it is not a real
 * camera. It extends Robolectric's own Camera shadow and only changes takePicture, which hands the
 * jpeg callback a real JPEG: a plain single-colour 4000x3000 picture (a 12 MP phone photo). Enabled through
 * src/test/resources/robolectric.properties (shadows=...).
 */
package com.soltania.passenger.server;

import android.hardware.Camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowJpegCamera extends ShadowCamera {
	private static byte[] jpeg;

	@RealObject
	private Camera camera;

	/** The picture every shot gives: 4000x3000, one colour, JPEG bytes. */
	public static synchronized byte[] picture() {
		if (jpeg == null) {
			try {
				BufferedImage img = new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setColor(new Color(0x33, 0x66, 0x99));
				g.fillRect(0, 0, 4000, 3000);
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(img, "jpg", out);
				jpeg = out.toByteArray();
			} catch (Exception e) {
				throw new RuntimeException("cannot make the camera picture", e);
			}
		}
		return jpeg.clone();
	}

	/** Shutter, then raw (no raw data, as on most devices), then the JPEG; the preview stops. */
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
		// Unlike the real Camera, which is only valid while the preview runs and posts the
		// callbacks later on its looper, this checks no preview and calls them at once.
		stopPreview();
		if (shutter != null)
			shutter.onShutter();
		if (raw != null)
			raw.onPictureTaken(null, camera);
		if (jpegCallback != null)
			jpegCallback.onPictureTaken(picture(), camera);
	}
}
