/*
 * Formats a caught exception for analytics as the thread name followed by the full stack trace
 * text from ExceptionUtils.
 */
package kr.dratelio.cache2;

import com.google.analytics.tracking.android.ExceptionParser;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class StackTraceParser implements ExceptionParser {

	@Override
	public String getDescription(String threadName, Throwable throwable) {
		return "Thread: " + threadName + ", Exception: " + ExceptionUtils.getStackTrace(throwable);
	}

}
