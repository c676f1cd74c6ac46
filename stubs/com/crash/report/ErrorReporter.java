// Stand-in for the crash-report client com.crash.report.ErrorReporter (no registry serves it): logs and keeps each report.
package com.crash.report;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ErrorReporter {
	public static final List<Throwable> reports = new CopyOnWriteArrayList<Throwable>();

	public static void report(Throwable throwable) {
		reports.add(throwable);
		Log.e("ErrorReporter", "report", throwable);
	}
}
