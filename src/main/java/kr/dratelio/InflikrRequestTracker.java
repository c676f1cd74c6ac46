/*
 * Implements the library's RequestTracker as one shared instance whose state lives in
 * ThreadLocals, so each worker thread keeps its own values. setCategory stores the calling
 * thread's category as Properties, and newPhotoList passes them to PhotoList.create and marks the
 * list tracked. persistNext flags the thread's next response, needPersist reports that flag, and
 * persist hands the JSON with the stored key and args to DiskCache and then clears all three.
 * onSend reports each non-null API path as an event unless it contains oauth_callback.
 */
package kr.dratelio;

import com.googlecode.lantevel.PagedList;
import com.googlecode.lantevel.RequestTracker;
import com.googlecode.lantevel.photos.Photo;

import java.util.Properties;

import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.DiskCache;
import kr.dratelio.layout2.PhotoList;

import org.json.JSONObject;

public class InflikrRequestTracker implements RequestTracker {
	/**
	 * When unset for the thread, newPhotoList passes null to PhotoList.create.
	 */
	private static final ThreadLocal<Properties> categoryProperties = new ThreadLocal<Properties>();

	private static InflikrRequestTracker instance = new InflikrRequestTracker();

	/**
	 * Per thread too, so a request flagged on one worker thread is persisted with the response that
	 * same thread receives.
	 */
	private final ThreadLocal<String> pendingKey = new ThreadLocal<String>();

	private final ThreadLocal<String[]> pendingArgs = new ThreadLocal<String[]>();

	private final ThreadLocal<Boolean> persistPending = new ThreadLocal<Boolean>();

	private InflikrRequestTracker() {
	}

	public static InflikrRequestTracker getInstance() {
		return instance;
	}

	public static void setCategory(String category, String listId,
			String ownerId, String listName) {
		AppLogger.logDebug("InflikrRequestTracker", "Set category to "
				+ category);
		// A null category clears the thread's value and ignores the other arguments.
		if (category == null) {
			categoryProperties.remove();
			return;
		}
		Properties prop = new Properties();
		prop.setProperty("category_name", category);
		// Null optional values are left out, because Properties rejects null values.
		if (listId != null) {
			prop.setProperty("list_id", listId);
		}
		if (ownerId != null) {
			prop.setProperty("owner_id", ownerId);
		}
		if (listName != null) {
			prop.setProperty("list_name", listName);
		}
		categoryProperties.set(prop);
	}

	@Override
	public void onSend(String path, String params) {
		// Null paths and OAuth callback paths are not reported.
		if (path != null && !path.contains("oauth_callback")) {
			InflikrApp.sendEvent("flickr_api", path, null, null);
		}
	}

	@Override
	public void persist(JSONObject obj) {
		try {
			DiskCache.getInstance().onResponse(pendingKey.get(), pendingArgs.get(), obj);
		} finally {
			pendingKey.remove();
			pendingArgs.remove();
			persistPending.remove();
		}
	}

	@Override
	public void persistNext(String key, String[] args) {
		// Holds one pending request per thread; a second call on the same thread before persist
		// overwrites the first key and args.
		persistPending.set(true);
		pendingKey.set(key);
		pendingArgs.set(args);
	}

	@Override
	public boolean needPersist() {
		// An unset flag is null, which this comparison treats as false.
		return Boolean.TRUE.equals(persistPending.get());
	}

	@Override
	public PagedList<Photo> newPhotoList() {
		PhotoList list = PhotoList.create(categoryProperties.get());
		list.setTracked(true);
		return list;
	}
	
	public static void clearCategory() {
		setCategory(null, null, null, null);
	}
}
