package kr.dratelio.storage;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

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
		// Pattern for Dropbox times such as "Sat, 21 Aug 2010 22:31:20" once the offset is
		// removed; each thread gets its own copy since SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss");
	}
}
