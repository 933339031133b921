// Stand-in for Google Play services' maps API (com.google.android.gms.maps.model) so the app runs under Robolectric; not the real library.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng position;
	private String title, snippet;
	private float anchorU = 0.5f, anchorV = 1f;
	private BitmapDescriptor icon;
	private boolean visible = true;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	/**
	 * Always true here; the real class has visible(boolean) to change it.
	 */
	public boolean isVisible() {
		return visible;
	}
}
