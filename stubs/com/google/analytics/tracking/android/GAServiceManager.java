// Stand-in for the Google Analytics v2 SDK's com.google.analytics.tracking.android.GAServiceManager (never served on Maven Central).
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static final GAServiceManager instance = new GAServiceManager();

	public static GAServiceManager getInstance() {
		return instance;
	}
}
