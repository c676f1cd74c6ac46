// Stand-in for the crash-report client com.crashreport.client.ErrorReporter (no registry serves it):
// keeps the extra strings a crash report would carry and logs them.
package com.crashreport.client;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ErrorReporter {
	private static final Map<String, String> values = new ConcurrentHashMap<String, String>();

	public static void setString(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
		Log.d("ErrorReporter", key + "=" + value);
	}
}
