// Stand-in for Google Play services' common client API (com.google.android.gms.common) so the app runs under Robolectric; not the real library.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	/**
	 * The real interface also declares disconnect.
	 */
	void connect();
}
