/*
 * A broadcast receiver for download completion, registered by InflikrApplication. When the app's
 * current context is an InflikrActivity, it refreshes that activity's downloads, and it shows the
 * gallery message only if the activity is not paused. In any other case the broadcast is ignored.
 */
package kr.dratelio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.logging.Level;

import kr.dratelio.activity.InflikrActivity;

class DownloadCompleteReceiver extends BroadcastReceiver
{
	final InflikrApplication application;

	DownloadCompleteReceiver(InflikrApplication application)
	{
		super();
		this.application = application;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Context ourContext = InflikrApp.getContext();
		if (ourContext != null && ourContext instanceof InflikrActivity)
		{
			((InflikrActivity) ourContext).refreshDownloads();

			if (!((InflikrActivity) ourContext).isPaused())
				InflikrApp.showMessage(R.string.downloadGallery, Level.WARNING);
		}
	}


}
