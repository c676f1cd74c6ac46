// Stand-in for the Google Analytics v2 SDK's com.google.analytics.tracking.android.ExceptionReporter (never served on Maven Central).
// An uncaught-exception handler that sends the parsed description to its tracker, then hands on to the previous handler.
package com.google.analytics.tracking.android;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Tracker tracker;
	private final Thread.UncaughtExceptionHandler previous;
	private ExceptionParser exceptionParser;

	public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous) {
		this.tracker = tracker;
		this.previous = previous;
	}

	public void setExceptionParser(ExceptionParser parser) {
		exceptionParser = parser;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		final ExceptionParser parser = exceptionParser != null ? exceptionParser : tracker.getExceptionParser();
		tracker.sendException(parser != null ? parser.getDescription(thread.getName(), throwable) : throwable.toString(), true);
		if (previous != null) {
			previous.uncaughtException(thread, throwable);
		}
	}
}
