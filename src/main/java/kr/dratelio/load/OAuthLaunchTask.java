/*
 * Fetches a Flickr authorization URL in the background and opens it in a browser. fetchAuthUrl
 * passes the stored source and the first task parameter to the activity's URL builder, turning any
 * failure into a reported error and a null URL. openAuthUrl does nothing for null; otherwise it
 * closes a splash screen, records the screen view and opens the URL.
 */
package kr.dratelio.load;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.googlecode.lantevel.FlickrException;

import java.io.IOException;
import java.util.logging.Level;

import kr.dratelio.R;
import kr.dratelio.InflikrApp;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.activity.InflikrSplashActivity;
import kr.dratelio.cache2.InflikrTask;

public class OAuthLaunchTask extends InflikrTask
{

	@Override
	protected Object
	runInBackground(Object[] params)
	{
		return fetchAuthUrl(java.util.Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void
	deliverResult(Object result)
	{
		openAuthUrl((String) result);
	}

	private final String source;

	@Override
	public boolean
	needsConnection()
	{
		return false;
	}

	@Override
	protected boolean
	requiresConnection()
	{
		return false;
	}

	public OAuthLaunchTask(Activity context, String source)
	{
		super(context);
		this.source = source;
	}

	/**
	 * Uses "inflikr" as the source.
	 */
	public OAuthLaunchTask(Activity context)
	{
		this(context, "inflikr");
	}

	@Override
	protected String
	getName()
	{
		return "InflikrOAuthLaunchFlickrTask";
	}

	protected String
	fetchAuthUrl(String... params)
	{
		String url = null;
		try
			{
			// Needs at least one parameter; with none the array access throws and is reported like
			// any other failure.
			url = InflikrActivity.getAuthorizationUrl(source, params[0]);
			}
		catch (IOException e)
			{
			InflikrApp.reportError(e);
			}
		catch (FlickrException e)
			{
			InflikrApp.reportError(e);
			}
		catch (Throwable e)
			{
			InflikrApp.reportError(e);
			}

		return url;
	}

	protected void
	openAuthUrl(String url)
	{
		if (url != null)
			{
			if (context instanceof InflikrSplashActivity)
				((InflikrSplashActivity) context).finish();

			InflikrApp.showMessage(R.string.flickrRedirect, Level.WARNING);

			if (context instanceof InflikrActivity)
				{
				InflikrApp.sendView(((InflikrActivity) context).buildScreenName() + "/flickr.com");
				((InflikrActivity) context).onOpenBrowser();
				}

			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// The browser is started from the application context, which is not an activity, so a
			// new task is required.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.getApplicationContext().startActivity(i);
			}

	}

}
