/*
 * Reads app settings from the shared ConfigHolder.remoteConfig JSON, with each getter falling back
 * to a built-in default. reloadConfig fills that object from the locally stored copy when it is
 * empty. Then, when a network is present and findActivity returns null, it runs a ConfigLoadTask
 * to fetch the remote copy. applyConfig replaces the object directly from a pushed string. The
 * first touch of ConfigHolder runs reloadConfig from its static initializer.
 */
package kr.dratelio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.download.ImageRequest2;
import kr.dratelio.cache2.AppLogger;

import org.json.JSONObject;

public class RemoteConfig {

	/**
	 * Takes the bare config object as a string. The in-memory object is replaced first, then
	 * stored wrapped as {config: ...}, the shape reloadConfig reads back. Null is ignored, and
	 * unparsable text is reported with nothing changed.
	 */
	public static void applyConfig(String value)
	{
		if (value != null)
		{
			try
			{
				ConfigHolder.remoteConfig = new JSONObject(value);
				InflikrApp.storeConfig("{config:"+value+"}");
				AppLogger.logDebug("InflikrConfig", "Received a new config: "+value);
			}
			catch (Exception ex)
			{
				InflikrApp.reportException(ex);
			}
		}
	}

	public static String getTweetText()
	{
		String defaultValue = "#iamloving @example_app, #flickr for #android http://share.example/app";
		// Each getter starts from its built-in default and keeps it when the config is not loaded
		// yet, lacks the key or holds the wrong type, because every exception is swallowed.
		try { defaultValue = ConfigHolder.remoteConfig.getString("tweetme"); } catch (Exception ex) {}
		return defaultValue;
	}

	public static String getPlusText()
	{
		String defaultValue = "#iamloving Inflikr, #flickr for #android";
		try { defaultValue = ConfigHolder.remoteConfig.getString("plusme"); } catch (Exception ex) {}
		return defaultValue;
	}

	public static int getActivityRefreshInterval()
	{
		int defaultValue = 120;
		try { defaultValue = ConfigHolder.remoteConfig.getInt("i_actifity_refresh"); } catch (Exception ex) {}
		return defaultValue;
	}

	public static int getBonesSize()
	{
		int defaultValue = 250;
		try { defaultValue = ConfigHolder.remoteConfig.getInt("b_size"); } catch (Exception ex) {}
		return defaultValue;
	}

	public static int getLaunchThreshold()
	{
		int defaultValue = 20;
		// For example, the launch threshold stays at 20 until the config carries "a_launch";
		// AppRater compares launch_count against it.
		try { defaultValue = ConfigHolder.remoteConfig.getInt("a_launch"); } catch (Exception ex) {}
		return defaultValue;
	}


	public static long getTrackingTimeout()
	{
		long defaultValue = 60000;
		try { defaultValue = ConfigHolder.remoteConfig.getLong("i_tracking_timeout"); } catch (Exception ex) {}
		return defaultValue;
	}

	public static boolean isTimingEnabled()
	{
		boolean defaultValue = false;
		try { defaultValue = ConfigHolder.remoteConfig.getBoolean("t_timing"); } catch (Exception ex) {}
		return defaultValue;
	}

	public static boolean isBonesTimingEnabled()
	{
		boolean defaultValue = false;
		try { defaultValue = ConfigHolder.remoteConfig.getBoolean("t_bones_timing"); } catch (Exception ex) {}
		return defaultValue;
	}

	/**
	 * Not read from the config; always false.
	 */
	public static boolean isDisabledFeature()
	{
		return false;
	}

	public static boolean isAdaptiveQuality()
	{
		boolean defaultValue = false;
		try { defaultValue = ConfigHolder.remoteConfig.getBoolean("b_adaptive_quality"); } catch (Exception ex) {}
		return defaultValue;
	}

	public static long getMaxPhotoTime()
	{
		long defaultValue = 1500l;
		try { defaultValue = ConfigHolder.remoteConfig.getLong("p_max_time"); } catch (Exception ex) {}
		return defaultValue;
	}

	public static long getMinPhotoTime()
	{
		long defaultValue = 600l;
		try { defaultValue = ConfigHolder.remoteConfig.getLong("p_min_time"); } catch (Exception ex) {}
		return defaultValue;
	}
	
	public static boolean isRemoveInvalidPro()
	{
		boolean defaultValue = false;
		try { defaultValue = ConfigHolder.remoteConfig.getBoolean("b_removeinvalidpro"); } catch (Exception ex) {}
		return defaultValue;
	}
	
	public static boolean isStreamAlphaAnimated()
	{
		boolean defaultValue = true;
		try { defaultValue = ConfigHolder.remoteConfig.getBoolean("b_streamalphaanimated"); } catch (Exception ex) {}
		return defaultValue;
	}
	
	public static int getDownloadLimit()
	{
		int value = 10;
		try { value = ConfigHolder.remoteConfig.getInt("i_limit_download"); } catch (Exception ex) {}
		return value;
	}
	
	public static int getProdVersion()
	{
		// Returns -1 when the config has no i_prod value.
		int value = -1;
		try { value = ConfigHolder.remoteConfig.getInt("i_prod"); } catch (Exception ex) {}
		return value;
	}
	
	public static boolean isReportsEnabled()
	{
		boolean value = false;
		try { value = ConfigHolder.remoteConfig.getBoolean("b_reports"); } catch (Exception ex) {}
		return value;
	}

	public static boolean isFastLoadingEnabled()
	{
		boolean defaultValue = false;
		try { defaultValue = ConfigHolder.remoteConfig.getBoolean("b_fast_loading"); } catch (Exception ex) {}
		return defaultValue;
	}
	
	public static int getAnalyticsInterval()
	{
		int defaultValue = 60;
		try { defaultValue = ConfigHolder.remoteConfig.getInt("i_analytics_interval"); } catch (Exception ex) {}
		return defaultValue;
	}
	
	
	/**
	 * The argument is used only for the null check; the service lookup goes through
	 * InflikrApp.getContext(). Any active network counts, and an error while checking is reported
	 * and treated as a network being available.
	 */
	private static boolean isNetworkAvailable(Context mContext)
	{
		if (mContext == null)
			return false;
		
		try 
		{
			ConnectivityManager cm =
					(ConnectivityManager) InflikrApp.getContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);

			NetworkInfo ni = cm.getActiveNetworkInfo();

			return ni != null;
		}
		catch (Exception ex)
		{
			InflikrApp.reportException(ex);
		}
		
		return true;
	}

	// set while a reload runs: its first touch of ConfigHolder loads that class, whose load calls reloadConfig again
	private static boolean reloading;

	public static void reloadConfig() 
	{
		if (reloading)
			return;
		reloading = true;
		try 
		{
			final Context mContext = InflikrApp.getContext();
			// without network only the first load (from the local copy) is done
			if (mContext == null || !isNetworkAvailable(mContext))
				if (ConfigHolder.remoteConfig != null)
					return;

				// Past this point there is either a context with a network or no loaded config
				// yet. With a null context, the local load still runs, and the remote setup then
				// fails on the context and is sent as a reloadConfig error.
				AppLogger.logDebug("InflikrConfig", "Loading local config in progress, locking...");
				try
				{
					// The stored copy is read only when nothing is loaded. A missing, unparsable
					// or config-less copy is sent as a localConfig error event, and the remote
					// step still runs.
					if (ConfigHolder.remoteConfig == null)
					{
						try
						{
							AppLogger.logDebug("InflikrConfig", "Loading local config");
							JSONObject obj = new JSONObject(InflikrApp.getStoredConfig());

							ConfigHolder.remoteConfig = obj.getJSONObject("config");
							AppLogger.logDebug("InflikrConfig", "Local config "+ConfigHolder.remoteConfig);
						}
						catch (Exception ex)
						{
							InflikrApp.sendEvent("error", "localConfig", ex.toString(), null);
						}
					}

					String url = mContext.getString(R.string.config);
					ImageRequest2 configSource = ImageRequest2.forUrl(url, "config");
					url = mContext.getString(R.string.bones) + "/configuration";
					ImageRequest2 bonesSource = ImageRequest2.forUrl(url, "bones");
					// The remote fetch goes ahead only when findActivity(mContext, false) returns
					// null; otherwise only a debug line is logged.
					if (InflikrActivity.findActivity(mContext, false) != null)
						AppLogger.logDebug("InflikrConfig", "Not loading remote config...");
					else 
					{
						Runnable run = new ConfigLoadTask(bonesSource, configSource);

						// The network is checked again. From the main thread the fetch gets its
						// own thread, while any other thread, including one without a Looper, runs
						// it inline and waits for it.
						if (isNetworkAvailable(mContext))
							if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper())
								new Thread(run).start();
							else run.run();

					}

				}
				catch (Throwable ex)
				{
					InflikrApp.sendEvent("error", "reloadConfig", ex.toString(), null);
				}


		}
		catch (Throwable ex)
		{
			InflikrApp.reportException(ex);
		}
		finally
		{
			reloading = false;
		}
	}


}
