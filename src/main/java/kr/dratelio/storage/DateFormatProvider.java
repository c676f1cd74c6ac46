package kr.dratelio.storage;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date format provider to parse timestamps.
 *
 */
final class DateFormatProvider extends ThreadLocal<DateFormat> {
	/**
	 * {@inheritDoc}
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	protected synchronized DateFormat initialValue() {
		// Pattern for Dropbox times such as "Sat, 21 Aug 2010 22:31:20" once the " +0000" offset
		// is removed, so read in UTC, with English day and month names whatever the device's
		// language; each thread gets its own copy since SimpleDateFormat is not thread-safe.
		final DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
