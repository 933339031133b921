// Stand-in for Google Play services' maps API (com.google.android.gms.maps.model) so the app runs under Robolectric; not the real library.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * Not in the real class.
	 */
	public int getResourceId() {
		return resourceId;
	}
}
