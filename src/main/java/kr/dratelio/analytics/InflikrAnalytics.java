/*
 * Collects analytics beacons in memory and ships them in batches. BeaconTask and PhotoBeaconTask
 * run on a two-thread executor and append JSON strings to the shared beacons list. flushBeacons
 * drains that list into one Base64-encoded JSON array and publishes it over MQTT, falling back to
 * an HTTP upload when MQTT fails and the device is connected. PublisherTask, submitted by start,
 * flushes on a timer until stop clears publishing, and BeaconTask flushes right after queueing.
 * lastActivityTime throttles reportActivity, so registration beacons are built no more often than
 * once per tracking timeout.
 */
package kr.dratelio.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Base64;

import com.googlecode.lantevel.photos.Photo;

import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kr.dratelio.AppRater;
import kr.dratelio.InflikrApp;
import kr.dratelio.InflikrApplication;
import kr.dratelio.R;
import kr.dratelio.RemoteConfig;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.NamedThreadFactory;
import kr.dratelio.cache2.RejectedTaskHandler;
import kr.dratelio.download.OkHttpDownloader;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public class InflikrAnalytics
{
	/**
	 * Eager singleton: the constructor runs when the class loads and reads app resources, so the
	 * app context must be available by then.
	 */
	private final static InflikrAnalytics instance = new InflikrAnalytics(); 
	
	/**
	 * Time of the last registration flush or pause. reportActivity compares against it, and its
	 * initial 0 lets the first report through.
	 */
	long lastActivityTime;
	/**
	 * Guarded by lock: PublisherTask sets it true and loops while it holds, and stop sets it
	 * false.
	 */
	boolean publishing;
	/**
	 * Last queued beacon string, used only to skip an immediate repeat of the same beacon.
	 */
	protected String lastBeacon;
	
	/**
	 * Beacons waiting to be sent. drainBeacons swaps this reference with pendingBeacons, so
	 * writers must reach the list through the field each time.
	 */
	volatile List<String> beacons = new LinkedList<String>();
	private volatile List<String> pendingBeacons = new LinkedList<String>();
	
	/**
	 * Monitor that PublisherTask waits on; stop notifies it to end the wait early.
	 */
	final Object lock = new Object();
	private MqttClient mqttClient;
	private MqttConnectOptions mqttOptions;
	private String bonesUrl;
	private Executor executor;
	
	private InflikrAnalytics()
	{
		try
		{
			bonesUrl = InflikrApp.getContext().getString(R.string.bones) + "/bones";
			// Two fixed threads with a queue capped at 500 tasks; tasks beyond that go to the
			// rejection handler.
			executor = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(500), new NamedThreadFactory("bonesCollector"), new RejectedTaskHandler("InflikrDownloader.bonesCollector"));
		}
		catch (Exception e)
		{
		}
	}
	
	public static InflikrAnalytics getInstance()
	{
		return instance; 
	}
	
	public void start()
	{
		AppLogger.logDebug("InflikrAnalytics", "Starting publisher...");
		// The publisher holds one of the two executor threads for as long as it loops, leaving the
		// other for beacon tasks.
		executor.execute(new PublisherTask(this));
	}
	
	public void stop()
	{
		AppLogger.logDebug("InflikrAnalytics", "Stopping publisher...");
		synchronized (lock)
		{
			publishing = false;
			// Wakes the publisher from its timed wait, so it does one last flush and then sees
			// publishing is false and exits.
			lock.notifyAll();
		}
	}
	
	public void pause()
	{
		// Resets the throttle, so a reportActivity call within the tracking timeout after a pause
		// queues nothing.
		lastActivityTime = System.currentTimeMillis();
	}
	
	public void reportActivity(final InflikrActivity activity, final String regId)
	{
		try 
    	{
			long currentTime = System.currentTimeMillis();
			// Example: with a timeout of 60000 and the last activity 30000 ms ago, nothing is
			// queued; at 61000 ms a beacon is built.
			if ((currentTime - lastActivityTime) > RemoteConfig.getTrackingTimeout())
			{
	    		// Each lookup below falls back to an empty or zero value and reports the error, so
	    		// one failing field does not cancel the beacon.
	    		String version;
	    		int versionCode;
	    		try
	    		{
	    			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
	    			version = pInfo.versionName;
	    			versionCode = pInfo.versionCode;
	    		}
	    		catch (Exception e)
	    		{
	    			version = "";
	    			versionCode = 0;
	    			InflikrApp.reportException(e);
	    		}
	    		
	    		String country;
	    		try
	    		{
	    			country = activity.getResources().getConfiguration().locale.getCountry();
	    		}
	    		catch (Exception e)
	    		{
	    			country = "";
	    			InflikrApp.reportException(e);
	    		}
	    		
	    		// rated is true once the rate dialog would no longer be shown.
	    		final boolean rated = !AppRater.shouldShowRateDialog();
	    		final boolean pro = InflikrApp.isPro(activity, null);
	    		
	    		final boolean playServices = activity.checkPlayServices();
	    		
	    		final long timestamp = System.currentTimeMillis();
	    		final String device = InflikrApp.getDeviceId();
	    		final String store = InflikrApp.getStore();
	    		String userId;
	    		try
	    		{
	    			userId = (InflikrApp.getUser() == null) ? "" : InflikrApp.getUser().getId();
	    		}
	    		catch (Exception e)
	    		{
	    			userId = "";
	    			InflikrApp.reportException(e);
	    		}
	    		
	    		// All values are read here on the calling thread; BeaconTask only serializes,
	    		// queues and flushes them.
	    		executor.execute(new BeaconTask(this, device, regId, version, versionCode, userId, store, country, playServices, rated, pro, timestamp));
			}
    	}
    	catch (Exception e)
    	{InflikrApp.reportException(e);
    	}
	}
	
	public void trackPhotoAction(Photo photo, TrackerEvent event)
	{
		if (RemoteConfig.isReportsEnabled())
		{
			// Only public photos are tracked, and never the signed-in user's own photo. A photo
			// with no owner, or no signed-in user, counts as someone else's.
			if (photo != null && (photo.getOwner() == null || InflikrApp.getUser() == null || !photo.getOwner().getId().equals(InflikrApp.getUser().getId())) && photo.isPublicFlag())
          	{
				executor.execute(new PhotoBeaconTask(this, photo, event));
          	}
		}
	}
	
	public void flushBeacons()
	{
		try
		{
			Context context = InflikrApp.getContext();
			// Draining empties the shared queue up front, so beacons added during this send wait
			// for the next flush.
			String encodedBeacons = drainBeacons();
			
			if (encodedBeacons != null && context != null)
			{
				try
	    		{
		        	MqttClient mclient = getMqttClient(context);
					// The client is connected on demand by getMqttClient and disconnected after
					// each publish, so every flush opens a fresh connection.
					mclient.publish("analytics", new MqttMessage(encodedBeacons.getBytes()));
					mclient.disconnect();
					
					// The batch counts as one aggregated event however many beacons it holds. It
					// is recorded only when the context or its application context is the app's
					// InflikrApplication.
					if (context instanceof InflikrApplication)
					{
						((InflikrApplication)context).queueAggregatedEvent("inflikr", "mqtt", "beacon", 1L);
					}
					else
					if (context.getApplicationContext() instanceof InflikrApplication)
					{
						((InflikrApplication)context.getApplicationContext()).queueAggregatedEvent("inflikr", "mqtt", "beacon", 1L);
					}
	    		}
				catch (Exception e)
				{
					// MQTT failed, fall back to posting the beacons over HTTP
					if (InflikrApp.isConnected())
					{
						InflikrApp.reportException(e);
						
		    			// The HTTP body is form-style: the key b followed by the Base64 payload.
		    			String finalBeaconsData = "b=" + encodedBeacons; 
		    			
	    				long bonesSendStartTime = System.currentTimeMillis();
		    			int status = OkHttpDownloader.getInstance().upload(bonesUrl, finalBeaconsData.getBytes());
		    			long bonesSendTime = System.currentTimeMillis() - bonesSendStartTime;
		    			
		    			// Only 204 No Content counts as success and records the upload time; any
		    			// other status, including 200, is logged as an unexpected-status event.
		    			if (status == HttpURLConnection.HTTP_NO_CONTENT)
		    			{
		    				if (context instanceof InflikrApplication)
		    				{
		    					((InflikrApplication)context).sendBonesTiming("inflikr", bonesSendTime, "/bones");
		    				}
		    				else
		    				if (context.getApplicationContext() instanceof InflikrApplication)
		    				{
		    					((InflikrApplication)context.getApplicationContext()).sendBonesTiming("inflikr", bonesSendTime, "/bones");
		    				}
		    			}
		    			else
		    				InflikrApp.sendEvent("inflikr", "analytics", "unexpected:"+status, null);
					}
	    		}
			}
		}
		catch (Exception e)
		{
			InflikrApp.reportException(e);
		}	
	}
	
	/**
	 * Drains run one at a time, so a publisher flush and a registration flush never share the
	 * drained list. Returns null when nothing is queued. Otherwise the beacons are joined into a
	 * JSON array and Base64-encoded. Example: {"a":1} and {"b":2} become [{"a":1},{"b":2}] before
	 * encoding.
	 */
	public synchronized String drainBeacons()
	{
		String encodedBeaconsData = null;
		
        if (beacons.size() == 0)
        {
        	AppLogger.logDebug("InflikrAnalytics", "No beacons to send");
        }
		else
        {
			AppLogger.logDebug("InflikrAnalytics", "Will send "+beacons.size()+" beacon(s)");
			try
			{
	        	StringBuilder beaconsData = new StringBuilder("[");
	
	    		synchronized (beacons)
				{
	    			// swapping lists for faster operation
	    			List<String> currentList = beacons;
	    			beacons = pendingBeacons;
	    			pendingBeacons = currentList;
				}
	    		
				int index = 0;
				for (String beacon : pendingBeacons)
				{
					beaconsData.append(beacon);
					// Example: three beacons have indexes 0, 1 and 2, and commas follow only the
					// first two, so no trailing comma is written.
					if (index + 1 < pendingBeacons.size())
						beaconsData.append(",");
					index++;
				}
				beaconsData.append("]");
				encodedBeaconsData = Base64.encodeToString(beaconsData.toString().getBytes(), Base64.DEFAULT);
			}
			finally
			{
				// Clearing in finally leaves the swapped-out list empty even if encoding throws,
				// ready to become the live queue at the next swap.
				pendingBeacons.clear();
			}
        }
		
		return encodedBeaconsData;
	}
	
	public MqttClient getMqttClient(Context context) throws MqttException
	{
		// Created once and reused, with its own file persistence under the cache directory.
		if (mqttClient == null)
		{
			// The broker URL from resources has one host fragment replaced before use.
			mqttClient = new MqttClient(context.getResources().getString(R.string.mqttUrl).
					replace("mqtt-us.example", "m10.cloudmqtt"),
						context.getResources().getString(R.string.mqttClientId),
						new MqttDefaultFilePersistence(context.getCacheDir() + "/mqtt"));
		}
		// Connect options are built once; each call reconnects, because the previous flush
		// disconnected.
		if (!mqttClient.isConnected())
		{
			if (mqttOptions == null)
			{
				mqttOptions = new MqttConnectOptions();
				mqttOptions.setUserName("inflikr");
				mqttOptions.setPassword("MQTT_PASSWORD".toCharArray());
			}
			mqttClient.connect(mqttOptions);
		}
		return mqttClient;
	}
}
