// Stand-in for the Facebook Android SDK's web dialogs (com.facebook.widget) so the app runs under Robolectric; not the real library.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.android.Facebook;

import java.util.ArrayList;
import java.util.List;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Session session;
		private final Bundle params;
		private OnCompleteListener listener;

		/**
		 * The context is ignored, and nothing is ever drawn on screen.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			this.session = session;
			this.params = params;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(session, params, listener);
		}
	}

	// every feed post made, in order (copies of the dialog's parameters); a test reads or clears it
	public static final List<Bundle> POSTED = new ArrayList<Bundle>();

	private final Session session;
	private final Bundle params;
	private final OnCompleteListener listener;

	WebDialog(Session session, Bundle params, OnCompleteListener listener) {
		this.session = session;
		this.params = params;
		this.listener = listener;
	}

	// posts the parameters to the stand-in account's feed at once and completes with the post id
	public void show() {
		Bundle values = null;
		FacebookException error = null;
		if (session == null || !session.isOpened()) {
			error = new FacebookException("Session is not open");
		} else {
			POSTED.add(new Bundle(params));
			values = new Bundle();
			values.putString("post_id", Facebook.accountId + "_" + POSTED.size());
		}
		if (listener != null) {
			listener.onComplete(values, error);
		}
	}
}
