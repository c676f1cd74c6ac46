/*
 * The application entry point. In onCreate it sets up analytics, crash reporting, the shared
 * context, the photo cache and a download-complete receiver, and it clears bitmap caches under
 * memory pressure. Events go through sendEvent, which holds them in memory until initAnalytics
 * creates the tracker and then replays them. Counted events go through aggregateEvent, which sums
 * values per key in a static map and sends one event per key after 100 calls; send pushes every
 * pending total at once. Timing reports are switched on or off by RemoteConfig.
 */
package kr.dratelio;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.b.a.d;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.googlecode.lantevel.REST;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.dratelio.cache.PhotoCache;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.BitmapCache;
import kr.dratelio.cache2.StackTraceParser;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class InflikrApplication extends Application {


	static {
		// Installs OkHttp as the JVM-wide URL stream handler factory when this class loads; Java
		// allows that factory to be set only once per JVM, and a second call throws an Error.
		URL.setURLStreamHandlerFactory(new OkHttpClient());
	}

	/**
	 * Keyed by category, action and label joined with no separator, so ("ab","c","x") and
	 * ("a","bc","x") share one aggregate. Writers synchronize on the map itself.
	 */
	private static Map<String, EventAggregate> eventAggregates = new HashMap<String, EventAggregate>();
	private static long eventCounter = 0l;
	private static long eventLimit = 10l;

	private EventAggregate spareEvent = new EventAggregate(this);

	private GoogleAnalytics analytics;
	private Tracker tracker;
	/**
	 * Events sent before initAnalytics creates the tracker, each stored as {category, action,
	 * label, value}; the list is set to null once replayed.
	 */
	private ArrayList<Object[]> queuedEvents;

	private BroadcastReceiver downloadReceiver;

	@Override
	public void onCreate() {
		super.onCreate();

		// Analytics comes first, so the tracker exists when the steps below report failures
		// through reportException.
		initAnalytics();

		try {
			// Throwable is caught so that a failure here is reported and startup continues.
			d.I(this);
		} catch (Throwable e) {
			reportException(e);
		}

		// Keeps a context that was set earlier; the application is used only when none is set.
		if (InflikrApp.getContext() == null)
			InflikrApp.setContext(this);

		InflikrApp.setInitialized(true);

		EasyTracker.getInstance().setContext(this);

		// The StackTraceParser is attached only when the default uncaught-exception handler is the
		// analytics ExceptionReporter.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		if (handler instanceof ExceptionReporter)
			((ExceptionReporter) handler).setExceptionParser(new StackTraceParser());

		REST.setRequestTracker(InflikrRequestTracker.getInstance());

		AppLogger.logDebug("InflikrApplication", "Init InflikrDatasource");
		PhotoCache.getOrCreate(this);

		// The null check keeps the receiver from being registered twice; onTerminate unregisters
		// it.
		if (downloadReceiver == null) {
			downloadReceiver = new DownloadCompleteReceiver(this);
			registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}

	}

	@Override
	public void onLowMemory() {
		BitmapCache.clearAll();
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onTrimMemory(int level) {
		// Every trim level clears the bitmap caches, whatever its severity.
		BitmapCache.clearAll();
		super.onTrimMemory(level);
	}

	@Override
	public void onTerminate() {
		if (downloadReceiver != null)
			unregisterReceiver(downloadReceiver);

		super.onTerminate();
	}

	public void initAnalytics()
	{
		EasyTracker.getInstance().setContext(this);

		GAServiceManager.getInstance();
		analytics = GoogleAnalytics.getInstance(this);
		analytics.setDebug(false);
		tracker = analytics.getTracker(getString(R.string.ga_trackingId));

		ExceptionDescriber exceptionParser = new ExceptionDescriber(this);
		tracker.setExceptionParser(exceptionParser);

		// events queued before the tracker existed are sent now
		if (queuedEvents != null)
			try
			{
				// If one replayed send throws, the rest are skipped, and the finally block drops
				// the list either way, so queued events are replayed at most once.
				for (Object[] ev : queuedEvents)
					tracker.sendEvent((String)ev[0], (String)ev[1], (String)ev[2], (Long)ev[3]);
				queuedEvents.clear();
			}
			catch (Exception ex) 
			{
			}
			finally
			{
				queuedEvents = null;
			}

		EasyTracker.getTracker().setExceptionParser(exceptionParser);
	}

	/**
	 * IOExceptions are only counted as an "ioexception" event with value 1. Other throwables also
	 * go to d.b and are sent as a non-fatal exception with the full stack trace. An Exception
	 * thrown while reporting is logged rather than propagated.
	 */
	public void reportException(Throwable ex) {
		try 
		{
			if (ex instanceof IOException) 
			{
				if (tracker != null)
					tracker.sendEvent("ioexception", ex.getClass().toString(), ex.toString(), 1l);
			}
			else
			{
				d.b(ex);

				if (tracker != null)
					tracker.sendException(ex.toString()+": "+ ExceptionUtils.getStackTrace(ex), false);
			}
		} 
		catch (Exception ex2) 
		{
			Log.e("InflikrApplication", "If you see this exception feel free to send it to support@mail.example", ex2);
		}
	}

	public void sendView(String label) {
		if (tracker == null)
			return;

		tracker.sendView(label);
		EasyTracker.getInstance().dispatch();
	}

	/**
	 * Off unless the t_timing config switch is true; failures from the tracker, including a
	 * missing tracker, are reported instead of thrown.
	 */
	public void sendTiming(String controller, long timing, String category, String label) {
		if (!RemoteConfig.isTimingEnabled())
			return;

		try {
			tracker.sendTiming(controller, timing, category, label);
		} catch (Exception e) {
			reportException(e);
		}
	}

	/**
	 * Switched by t_bones_timing and always filed under the "bones" category; ConfigLoadTask uses
	 * it for the config download time.
	 */
	public void sendBonesTiming(String controller, long timing, String label) {
		if (!RemoteConfig.isBonesTimingEnabled())
			return;

		try {
			if (tracker != null)
				tracker.sendTiming(controller, timing, "bones", label);
		} catch (Exception e) {
			reportException(e);
		}
	}

	/**
	 * Until the tracker exists, events are held in queuedEvents for initAnalytics to replay.
	 */
	public void sendEvent(String category, String action, String label, Long value)
	{		
		if (tracker == null)
		{
			if (queuedEvents == null)
				queuedEvents = new ArrayList<Object[]>();

			queuedEvents.add(new Object[] {category, action, label, value});
		}
		else
		{
			tracker.sendEvent(category, action, label, value);
		}
	}

	/**
	 * Must run off the main thread: a call on the main thread is logged and reported as an error,
	 * and the event is dropped. For every call after the first for a key, += unboxes the value, so
	 * a null value there fails and is reported.
	 */
	void aggregateEvent(String category, String action, String label, Long value)
	{
		// aggregation must not run on the main thread
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			RuntimeException ex = new RuntimeException("Invalid call in the main thread");
			AppLogger.logThrowable("InflikrApplication", ex);
			reportException(ex);
			return;
		}

		try
		{
			EventAggregate aggregate = eventAggregates.get(category + action + label);
			// Double-checked creation: the lookup is repeated under the lock, so two threads that
			// both see no aggregate do not both create one.
			if (aggregate == null)
			{
				synchronized (eventAggregates)
				{
					aggregate = eventAggregates.get(category + action + label);

					if (aggregate == null)
					{
						aggregate = new EventAggregate(this);

						aggregate.category = category;
						aggregate.action = action;
						aggregate.label = label;
						aggregate.value = value;
						aggregate.count = 1;
						eventAggregates.put(category + action + label, aggregate);
					}
					else
					{
						aggregate.value += value;
						aggregate.count++;
					}
				}
			}
			else
			{
				synchronized (eventAggregates)
				{
					aggregate.value += value;
					aggregate.count++;
				}
			}

			// Once 100 calls accumulate, the total is sent as one event and reset; e.g. 100 calls
			// with value 5 send one event with value 500. The check is repeated under the lock so
			// that only one thread sends.
			if (aggregate.count >= 100) // flush threshold
			{
				synchronized (eventAggregates)
				{
					if (aggregate.count >= 100) // flush threshold
					{
						sendEvent(aggregate.category, aggregate.action, aggregate.label, aggregate.value);
						aggregate.value = 0l;
						aggregate.count = 0;
					}
				}
			}
		}
		catch (Exception ex)
		{
			reportException(ex);
		}

	}

	public void send()
	{
		try
		{
			synchronized (eventAggregates)
			{
				// Every key is sent, including keys just reset to 0 by a threshold flush, and each
				// is reset afterwards.
				for (EventAggregate aggregate : eventAggregates.values())
				{
					sendEvent(aggregate.category, aggregate.action, aggregate.label, aggregate.value);
					aggregate.value = 0l;
					aggregate.count = 0;
				}
			}

			EasyTracker.getInstance().dispatch();

		}
		catch (Exception ex)
		{
			reportException(ex);
		}
	}

	public void flushEvents()
	{
		send();
	}

	/**
	 * The same main-thread rule as in aggregateEvent applies here.
	 */
	public void queueAggregatedEvent(String category, String action, String label, Long value)
	{
		aggregateEvent(category, action, label, value);
	}

}
