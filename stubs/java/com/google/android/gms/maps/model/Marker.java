// Stand-in for Google Play services' maps API (com.google.android.gms.maps.model) so the app runs under Robolectric; not the real library.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final MarkerOptions options;
	private final List<Marker> map;

	// map: the list of markers of the map this marker is on
	public Marker(MarkerOptions options, List<Marker> map) {
		this.options = options;
		this.map = map;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}

	public String getSnippet() {
		return options.getSnippet();
	}

	/**
	 * The real Marker has no getIcon.
	 */
	public BitmapDescriptor getIcon() {
		return options.getIcon();
	}

	// a marker taken off its map (remove or clear) is no longer visible
	public boolean isVisible() {
		return options.isVisible() && map.contains(this);
	}

	public void remove() {
		map.remove(this);
	}
}
