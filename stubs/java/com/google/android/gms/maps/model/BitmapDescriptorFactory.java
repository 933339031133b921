// Stand-in for Google Play services' maps API (com.google.android.gms.maps.model) so the app runs under Robolectric; not the real library.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
