// Stand-in for Google Play services' maps API (com.google.android.gms.maps) so the app runs under Robolectric; not the real library.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean zoomControls = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControls;
	}
}
