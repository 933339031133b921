// Stand-in for Google Play services' Google+ API (com.google.android.gms.plus) so the app runs under Robolectric; not the real library.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class PlusClient implements GooglePlayServicesClient {

	public static class Builder {
		private final ConnectionCallbacks callbacks;

		/**
		 * The failedListener is dropped, and connect never fails, so no failure is ever reported.
		 */
		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			this.callbacks = callbacks;
		}

		/**
		 * Ignored here.
		 */
		public Builder setVisibleActivities(String... activities) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(callbacks);
		}
	}

	private final ConnectionCallbacks callbacks;
	private boolean connected;

	PlusClient(ConnectionCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	// connects at once; the callbacks hear of it from the main thread's queue
	@Override
	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				connected = true;
				callbacks.onConnected(null);
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}
}
