// Stand-in for Google Play services' maps API (com.google.android.gms.maps) so the app runs under Robolectric; not the real library.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	View view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener cameraListener;
	private InfoWindowAdapter infoWindowAdapter;

	GoogleMap() {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * The adapter is stored but never asked for a view, while the real map calls it when a
	 * marker's info window opens.
	 */
	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options, markers);
		markers.add(m);
		return m;
	}

	public void clear() {
		markers.clear();
	}

	// The markers now on the map, in the order they were added.
	public List<Marker> getMarkers() {
		// The real GoogleMap has no such method.
		return new ArrayList<Marker>(markers);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, view);
	}

	public void moveCamera(CameraUpdate update) {
		apply(update);
	}

	/**
	 * Jumps at once, like moveCamera; the real map moves the camera gradually over time.
	 */
	public void animateCamera(CameraUpdate update) {
		apply(update);
	}

	private void apply(CameraUpdate u) {
		LatLng target = u.target;
		float zoom = Float.isNaN(u.zoom) ? camera.zoom : u.zoom;
		if (u.bounds != null) {
			target = u.bounds.getCenter();
			zoom = fitZoom(u.bounds, u.width - 2 * u.padding, u.height - 2 * u.padding);
		}
		final CameraPosition position = new CameraPosition(target, zoom);
		camera = position;
		// Like the real map, the listener hears of the change once the current work is done.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (cameraListener != null) {
					cameraListener.onCameraChange(position);
				}
			}
		});
	}

	private static float fitZoom(LatLngBounds b, int width, int height) {
		double lngSpan = (b.northeast.longitude - b.southwest.longitude) / 360;
		double ySpan = Projection.mercatorY(b.southwest.latitude) - Projection.mercatorY(b.northeast.latitude);
		double zoom = 21;
		if (lngSpan > 0) {
			zoom = Math.min(zoom, log2(Math.max(width, 1) / (Projection.TILE * lngSpan)));
		}
		if (ySpan > 0) {
			zoom = Math.min(zoom, log2(Math.max(height, 1) / (Projection.TILE * ySpan)));
		}
		return (float) Math.max(2, zoom);
	}

	private static double log2(double v) {
		return Math.log(v) / Math.log(2);
	}
}
