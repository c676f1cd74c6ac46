// Stand-in for Google Play services' com.google.android.gms.plus.PlusShare (not served on Maven Central).
// The Builder makes a plain ACTION_SEND intent aimed at the Google+ app.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {
	public static class Builder {
		private final Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.apps.plus");
		private CharSequence text;
		private Uri contentUrl;

		public Builder(Activity activity) {
		}

		public Builder setType(String type) {
			intent.setType(type);
			return this;
		}

		public Builder setText(CharSequence text) {
			this.text = text;
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			contentUrl = uri;
			return this;
		}

		public Intent getIntent() {
			return new Intent(intent).putExtra(Intent.EXTRA_TEXT, text + " " + contentUrl);
		}
	}
}
