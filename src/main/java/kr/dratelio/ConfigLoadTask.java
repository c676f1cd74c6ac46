/*
 * Fetches the remote config JSON, first from the bones source and, if that gives an error or
 * nothing, from the static config source. A successful bones fetch is timed and reported.
 * Whichever response arrives is stored whole, and its "config" object becomes
 * ConfigHolder.remoteConfig, which the RemoteConfig getters read. Both requests are evicted from
 * the image downloader cache afterwards.
 */
package kr.dratelio;

import android.content.Context;

import kr.dratelio.download.ImageDownloader;
import kr.dratelio.download.ImageRequest2;
import kr.dratelio.download.OkHttpDownloader;
import kr.dratelio.cache2.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

final class ConfigLoadTask implements Runnable {

	final ImageRequest2 bonesSource;
	final ImageRequest2 configSource;
	
	ConfigLoadTask(ImageRequest2 bonesSource, ImageRequest2 configSource)
	{
		this.bonesSource = bonesSource;
		this.configSource = configSource;
	}
	
	@Override
	public 
	void run() 
	{
		try 
		{
			AppLogger.logDebug("InflikrConfig", "Loading remote config from " + bonesSource.getUrl());
			// Serves as an out-parameter: fetchJson stores any failure in it, and it is read on
			// the same thread that created it.
			ThreadLocal<Throwable> error = new ThreadLocal<Throwable>();
			long startTime = System.currentTimeMillis();
			JSONObject obj = OkHttpDownloader.getInstance().fetchJson(bonesSource, error);
			long downloadTime = System.currentTimeMillis() - startTime;
			// Either a stored error or a null result counts as a failed bones fetch. Only a real
			// error is reported as an exception; otherwise a "bones config is null" event is sent.
			if (error.get() != null || obj == null) {
				if (error.get() != null)
					InflikrApp.reportException(error.get());
				else
					InflikrApp.sendEvent("inflikr", "error", "bones config is null", null);

				// fall back to the static config source
				AppLogger.logDebug("InflikrConfig", "Loading remote config from " + configSource.getUrl());


				// Clearing the bones error first means the check below reflects only the
				// static-source fetch.
				error.remove();
				obj = OkHttpDownloader.getInstance().fetchJson(configSource, error);

				if (error.get() != null)
					InflikrApp.reportException(error.get());

			} else {
				// Timing is reported only for a successful bones fetch, and only when the app
				// context is an InflikrApplication, directly or through getApplicationContext.
				Context mContext = InflikrApp.getContext();
				if (mContext != null)
					if (mContext instanceof InflikrApplication)
						((InflikrApplication) mContext).sendBonesTiming("inflikr", downloadTime, "/configuration");
					else if (mContext.getApplicationContext() instanceof InflikrApplication)
						((InflikrApplication) mContext.getApplicationContext()).sendBonesTiming("inflikr", downloadTime, "/configuration");
			}

			if (obj != null)
				try {
					// The whole response is stored before the "config" lookup, so it is kept even
					// if that lookup throws; on a JSONException, ConfigHolder.remoteConfig keeps
					// its previous value.
					InflikrApp.storeConfig(obj.toString());
					ConfigHolder.remoteConfig = obj.getJSONObject("config");
					AppLogger.logDebug("InflikrConfig", "Remote config "+ ConfigHolder.remoteConfig);
				} catch (JSONException e) {
					InflikrApp.sendEvent("error", "parseConfig", e.toString(), null);
				}
			else
			{
				InflikrApp.sendEvent("error", "parseConfig", "dropbox config is null", null);
			}

		} catch (Exception e1) {
			InflikrApp.sendEvent("error", "reloadConfig", e1.toString(), null);
		} finally {
			AppLogger.logDebug("InflikrConfig", "Loading local config done, releasing...");
			// Runs on success and on every failure, so neither request stays in the downloader
			// cache.
			ImageDownloader.evictFromCache(configSource);
			ImageDownloader.evictFromCache(bonesSource);
		}
	}

}
