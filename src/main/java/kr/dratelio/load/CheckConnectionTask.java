/*
 * Runs a connection check off the main thread: the string parameters are copied but never read,
 * checkInternet asks InflikrApp to check only while a context is set, and any error is reported
 * rather than thrown, so the result is always null.
 */
package kr.dratelio.load;

import android.content.Context;

import kr.dratelio.InflikrApp;
import kr.dratelio.cache2.InflikrTask;

public class CheckConnectionTask extends InflikrTask
{

	@Override
	protected Object
	runInBackground(Object[] params)
	{
		return checkInternet(java.util.Arrays.copyOf(params, params.length, String[].class));
	}

	public CheckConnectionTask(Context context)
	{
		super(context);
	}

	@Override
	protected boolean
	requiresConnection()
	{
		return false;
	}

	@Override
	protected String
	getName()
	{
		return "InflikrCheckInternetConnectionTask";
	}

	@Override
	public boolean
	needsConnection()
	{
		return false;
	}

	protected Void
	checkInternet(String... params)
	{
		try
			{
			if (context != null)
				InflikrApp.checkConnection(true);
			}
		catch (Throwable e)
			{
			InflikrApp.reportError(e);
			}
		return null;
	}
}
