/*
 * Flushes beacons once per analytics interval while the app runs and publishing stays set, holding
 * analytics.lock except while waiting.
 */
package kr.dratelio.analytics;

import kr.dratelio.InflikrApp;
import kr.dratelio.RemoteConfig;
import kr.dratelio.cache2.AppLogger;

class PublisherTask implements Runnable
{
	PublisherTask(InflikrAnalytics analytics)
	{
		this.analytics = analytics;
	}
	
	final InflikrAnalytics analytics;
	
	@Override
	public void run()
	{
		synchronized (analytics.lock)
		{
			analytics.publishing = true;
			try
			{
				while (InflikrApp.isAppRunning() && analytics.publishing)
				{
					// The interval is in seconds, so 30 becomes a 30000 ms wait; a notify from
					// stop ends the wait early.
					analytics.lock.wait(RemoteConfig.getAnalyticsInterval() * 1000);
					analytics.flushBeacons();
				}
			}
			catch (InterruptedException e)
			{
				InflikrApp.reportException(e);
			}
		}
		AppLogger.logDebug("InflikrAnalytics", "Publisher stopped");
	}
}
