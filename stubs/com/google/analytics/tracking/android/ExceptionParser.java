// Stand-in for the Google Analytics v2 SDK's com.google.analytics.tracking.android.ExceptionParser (never served on Maven Central).
package com.google.analytics.tracking.android;

public interface ExceptionParser {
	String getDescription(String threadName, Throwable t);
}
