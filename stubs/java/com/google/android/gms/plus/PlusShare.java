// Stand-in for Google Play services' Google+ API (com.google.android.gms.plus) so the app runs under Robolectric; not the real library.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {

	private PlusShare() {
	}

	public static class Builder {
		private String type = "text/plain", text;
		private Uri contentUrl;

		/**
		 * The activity is ignored here.
		 */
		public Builder(Activity activity) {
		}

		public Builder setType(String type) {
			this.type = type;
			return this;
		}

		public Builder setText(CharSequence text) {
			this.text = text == null ? null : text.toString();
			return this;
		}

		public Builder setContentUrl(Uri url) {
			contentUrl = url;
			return this;
		}

		// a plain share: the text, then the link on its own line
		public Intent getIntent() {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType(type);
			String body = text == null ? "" : text;
			if (contentUrl != null) {
				body = body.length() == 0 ? contentUrl.toString() : body + "\n" + contentUrl;
			}
			i.putExtra(Intent.EXTRA_TEXT, body);
			return i;
		}
	}
}
