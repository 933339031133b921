// Stand-in for Google Play services' maps API (com.google.android.gms.maps) so the app runs under Robolectric; not the real library.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

// Web Mercator: the whole world is TILE * 2^zoom pixels wide, the camera target sits at the centre of the map view.
public final class Projection {

	static final double TILE = 256;

	private final CameraPosition camera;
	private final View view;

	Projection(CameraPosition camera, View view) {
		this.camera = camera;
		this.view = view;
	}

	// Point is in window coordinates; without a laid-out map view the centre of the display stands for the map centre.
	public LatLng fromScreenLocation(Point point) {
		double cx, cy;
		if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
			int[] loc = new int[2];
			view.getLocationInWindow(loc);
			cx = loc[0] + view.getWidth() / 2.0;
			cy = loc[1] + view.getHeight() / 2.0;
		} else {
			DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
			cx = dm.widthPixels / 2.0;
			cy = dm.heightPixels / 2.0;
		}
		// Tilt and bearing, which the real projection takes into account, do not exist in this
		// stub's camera.
		double world = TILE * Math.pow(2, camera.zoom);
		double lng = camera.target.longitude + (point.x - cx) * 360 / world;
		double y = mercatorY(camera.target.latitude) + (point.y - cy) / world;
		double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
		return new LatLng(lat, lng);
	}

	// 0 at the north edge of the world, 1 at the south edge.
	static double mercatorY(double latitude) {
		double lat = Math.toRadians(Math.max(-85, Math.min(85, latitude)));
		return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
	}
}
