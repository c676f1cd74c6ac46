/*
 * Formats analytics exception descriptions as the bracketed message followed by the throwable's
 * toString, e.g. "[boom] java.io.IOException: x", or a fixed placeholder when the throwable is
 * null.
 */
package kr.dratelio;

import com.google.analytics.tracking.android.ExceptionParser;

class ExceptionDescriber implements ExceptionParser {
	final InflikrApplication application;

	ExceptionDescriber(InflikrApplication application)
	{
		this.application = application;
	}

	@Override
	public String getDescription(String message, Throwable throwable) {
		return "[" + message + "] " + (throwable != null ? throwable.toString() : "No throwable object");
	}
}
