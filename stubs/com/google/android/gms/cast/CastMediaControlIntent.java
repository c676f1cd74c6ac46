// Stand-in for Google Play services' com.google.android.gms.cast.CastMediaControlIntent (not served on Maven Central).
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
	public static String categoryForCast(String applicationId) {
		if (applicationId == null) {
			throw new IllegalArgumentException("applicationId cannot be null");
		}
		return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
	}
}
