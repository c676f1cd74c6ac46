// Stand-in for the Google Analytics v2 SDK's com.google.analytics.tracking.android.Tracker (never served on Maven Central).
// Keeps and logs each hit it is given; nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
	public final List<String> hits = new ArrayList<String>();
	private final String trackingId;
	private ExceptionParser exceptionParser;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	ExceptionParser getExceptionParser() {
		return exceptionParser;
	}

	public void setExceptionParser(ExceptionParser parser) {
		exceptionParser = parser;
	}

	public void sendEvent(String category, String action, String label, Long value) {
		hit("event", category + "/" + action + "/" + label + "/" + value);
	}

	public void sendException(String description, boolean fatal) {
		hit("exception", (fatal ? "fatal: " : "") + description);
	}

	public void sendView(String appScreen) {
		hit("appview", appScreen);
	}

	public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
		hit("timing", category + "/" + intervalInMilliseconds + "/" + name + "/" + label);
	}

	private synchronized void hit(String type, String text) {
		hits.add(type + " " + text);
		Log.d("GAV2", trackingId + " " + type + " " + text);
	}
}
