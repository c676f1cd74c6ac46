/*
 * Builds one JSON registration beacon from values captured on the caller's thread. It queues the
 * beacon unless it matches the last queued beacon, then flushes the queue right away. The regId
 * key is left out when the id is null or empty. After the flush, lastActivityTime is reset, so
 * reportActivity waits a full tracking timeout before queueing another beacon. Any failure is
 * reported and this beacon is not queued.
 */
package kr.dratelio.analytics;

import kr.dratelio.InflikrApp;
import kr.dratelio.cache2.AppLogger;

import org.json.JSONObject;

class BeaconTask implements Runnable
{
	BeaconTask(InflikrAnalytics analytics, String device, String regId, String version, int versionCode, String userId, String store, String country, boolean playServices, boolean rated, boolean pro, long timestamp)
	{
		this.analytics = analytics;
		this.device = device;
		this.regId = regId;
		this.version = version;
		this.versionCode = versionCode;
		this.userId = userId;
		this.store = store;
		this.country = country;
		this.playServices = playServices;
		this.rated = rated;
		this.pro = pro;
		this.timestamp = timestamp;
	}
	
	final InflikrAnalytics analytics;
	final String device;
	final String regId;
	final String version;
	final int versionCode;
	final String userId;
	final String store;
	final String country;
	final boolean playServices;
	final boolean rated;
	final boolean pro;
	final long timestamp;
	
	@Override
	public void run()
	{
		try
		{
			JSONObject reg = new JSONObject();
			reg.put("device", device);
			if (regId != null && !regId.isEmpty())
				reg.put("regId", regId);
			reg.put("version", version);
			reg.put("versionCode", versionCode);
			reg.put("userId", userId);
			reg.put("store", store);
			reg.put("country", country);
			reg.put("playServices", playServices);
			reg.put("rated", rated);
			reg.put("pro", pro);
			reg.put("ts", timestamp);
			
			AppLogger.logDebug("InflikrAnalytics", "Added : " + reg.toString());
			// Same lock as PhotoBeaconTask uses, so the duplicate check and the add happen
			// together.
			synchronized (analytics.beacons)
			{
				String newBeacon = reg.toString();
				if (!newBeacon.equals(analytics.lastBeacon))
				{
					analytics.beacons.add(newBeacon);
					analytics.lastBeacon = newBeacon;
				}
			}
			
			analytics.flushBeacons();
			// next activity report is enabled after some timeout
			analytics.lastActivityTime = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			InflikrApp.reportException(e);
		}
	}
}
