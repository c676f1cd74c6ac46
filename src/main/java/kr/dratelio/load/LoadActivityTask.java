/*
 * Fetches the signed-in user's activity stream, writes each photo item into PhotoCache and then
 * refreshes the visible activity list. runInBackground calls loadActivities, and deliverResult
 * hands the filtered entries to showActivities. Static state is shared by all instances:
 * lastRequestTime, mirrored in the "_lastRequest" preference, throttles reloads, and loadLatch
 * opens on the first load that is throttled, takes the refresh path or leaves its main request
 * block. The first run is detected by a missing "_initActivity" preference; it prefetches the
 * user's photos and uses a "500d" range. Later runs pass a null range and, when they saw photos,
 * rebuild the main menu after 500 ms.
 */
package kr.dratelio.load;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

import com.googlecode.lantevel.FlickrException;
import com.googlecode.lantevel.RequestContext;
import com.googlecode.lantevel.activity.Item;
import com.googlecode.lantevel.activity.ItemList;
import com.googlecode.lantevel.photos.Photo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kr.dratelio.InflikrApp;
import kr.dratelio.InflikrApplication;
import kr.dratelio.InflikrRequestTracker;
import kr.dratelio.R;
import kr.dratelio.RemoteConfig;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.adapter.ActivityItemAdapter;
import kr.dratelio.cache.PhotoCache;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.InflikrTask;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.layout2.ActivityEntry;
import kr.dratelio.layout2.ActivityStreamManager;
import kr.dratelio.view.InflikrBuddyIconView;
import kr.dratelio.view.InflikrLoadingOverlayView;

import org.json.JSONException;

/**
 * This task handles pulling down the activity list from flickr.
 */
public class LoadActivityTask extends InflikrTask {

    private static int loadCounter = 0;
    /**
     * Has a count of one, so once counted down it stays open and awaitActivityReady stops
     * blocking. A first-time load counts it down only in its finally block, so waiters are held
     * until that initial build ends.
     */
    private static final CountDownLatch loadLatch = new CountDownLatch(1);
    /**
     * Returned when a Flickr, JSON or I/O error ends the load.
     */
    private static final List<ActivityEntry> emptyActivities = new ArrayList<ActivityEntry>();
    /**
     * Returned as-is when a load falls inside the throttle window.
     */
    private static final List<ActivityEntry> cachedActivities = new ArrayList<ActivityEntry>();
    /**
     * Wall-clock ms of the last request, shared across instances; 0 means it has not been read
     * from preferences yet.
     */
    private static long lastRequestTime = 0;
    /**
     * Range passed to the activity call. Each load sets it before use: "500d" on the first run and
     * null afterwards.
     */
    private static String sinceRange = "1000d";

    /**
     * Replaced in the constructor by RemoteConfig.getBonesSize().
     */
    private int perPage = 50;
    private int pageNumber = 1;
    private Runnable refreshCallback;

    /**
     * Passed to collectNewEntries and, after a successful run, stored as "_initActivity".
     */
    private long activityTimestamp;

    /**
     * Reads "_lastRequest" only while the static is still 0, so once per process. The default of 1
     * makes a missing preference look long past, so the first load is not throttled.
     * refreshCallback may be null.
     */
    public LoadActivityTask(Context context, Runnable refreshCallback) {
        super(context);
        this.perPage = RemoteConfig.getBonesSize();
        if (lastRequestTime == 0) {
            lastRequestTime = InflikrApp.getLong(context, "_lastRequest", 1);
        }
        this.refreshCallback = refreshCallback;
    }

    /**
     * starts loading the user's activity when a user is logged in
     */
    public static void startLoadIfReady(Context context) {
        // Nothing starts without a signed-in user and a connection. Buddy-icon resources are
        // initialised before the task is queued on the shared buddy executor with no parameters.
        if (InflikrApp.getUser() != null && InflikrApp.checkConnection(context, null)) {
            InflikrBuddyIconView.initResources(context);
            LoadActivityTask task = new LoadActivityTask(context, null);
            task.executeOnExecutor(InflikrBuddyIconView.buddyExecutor, new String[0]);
        }
    }

    @Override
    protected Object runInBackground(Object[] params) {
        // Arrays.copyOf converts Object[] to String[]; an element that is not a String would throw
        // ArrayStoreException.
        return loadActivities(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void deliverResult(Object result) {
        // The cast holds because loadActivities returns only lists of ActivityEntry or null.
        showActivities((List<ActivityEntry>) result);
    }

    @Override
    protected String getName() {
        return "InflikrLoadActivityTask";
    }

    @Override
    public boolean needsConnection() {
        // startLoadIfReady checks the connection itself before starting this task.
        return false;
    }

    protected List<ActivityEntry> loadActivities(String... params) {

        try {
            int i = 1;
            boolean needsInit = false;
            int photosCount = 0;
            // Throttle check. With a 5-minute interval the window is 300000 ms; a request made
            // 120000 ms ago falls inside it, so the latch opens and the log reports 180 s before
            // reload. lastRequestTime is not updated on this path.
            if (System.currentTimeMillis() - lastRequestTime <= (RemoteConfig.getActivityRefreshInterval() * 1000 * 60)) {
                loadLatch.countDown();
                AppLogger.logDebug(getName(), ((RemoteConfig.getActivityRefreshInterval() * 1000 * 60) - (System.currentTimeMillis() - lastRequestTime)) / 1000 + "s before reload");
                return cachedActivities;
            }
            try {
                // runRefreshCallback reports its own exceptions; anything else is tracked here
                // without stopping the load.
                runRefreshCallback();
            } catch (Exception exc) {
                InflikrApp.trackError(context, exc);
            }
            if (InflikrApp.isAuthenticated()) {
                RequestContext.getRequestContext().setOAuth(InflikrApp.getOAuth(null));
            }
            // refresh activity timestamp
            long now = System.currentTimeMillis();
            // A missing "_initActivity" preference returns the default, now, which makes the
            // equality below true and selects the first-time path.
            activityTimestamp = InflikrApp.getLong(context, "_initActivity", now);
            try {
                if (activityTimestamp == now) {
                    // init activity
                    needsInit = true;
                    // On the first-time path the latch stays closed until the finally block, and
                    // the progress text is updated for each item in the loop below.
                    InflikrLoadingOverlayView.getInstance(context).setProgressText(R.string.loadingActivityInitial);
                    sinceRange = "500d";
                    AppLogger.logDebug(getName(), "Initial load : " + activityTimestamp);
                    InflikrRequestTracker.setCategory("s_me", null, null, null);

                    // load the first two pages of the user's photos
                    InflikrApp.getFlickr().getPeopleInterface().getPhotos(InflikrApp.getUser(), PhotoListTask.defaultExtras(), 500, 1);
                    // The return values of both page requests are not used here; a cache flush
                    // follows.
                    InflikrApp.getFlickr().getPeopleInterface().getPhotos(InflikrApp.getUser(), PhotoListTask.defaultExtras(), 500, 2);
                    // flush cache
                    PhotoCache.getOrCreate(context).flushAndWait();
                } else {
                    // On the refresh path, waiters are released before the network call, and the
                    // current time becomes the timestamp passed to collectNewEntries.
                    loadLatch.countDown();
                    activityTimestamp = now;
                    sinceRange = null;
                    InflikrLoadingOverlayView.getInstance(context).setProgressText(R.string.loadingActivity);
                }
                // Re-applies OAuth to the request context just before the activity call.
                applyOAuth();
                ItemList results = InflikrApp.getFlickr().getActivityInterface().userPhotos(perPage, 1000, sinceRange);
                AppLogger.logDebug(getName(), "Loaded page " + results.getPage() + " on " + results.getPages() + " with " + results.size());
                for (Item activityItem : results) {
                    // The progress shows i of results.size() and advances only on the first-time
                    // path. Non-photo items also advance it, because the type check comes after.
                    if (needsInit) {
                        InflikrLoadingOverlayView.getInstance(context).setProgressText(R.string.buildingActivity, i, results.size());
                        i++;
                    }
                    if ("photo".equals(activityItem.getType())) {
                        photosCount++;
                        Photo p = PhotoCache.getOrCreate(context).getPhoto(activityItem.getId());
                        // The cached photo is reused only during the first-time build; refresh
                        // runs always fetch it again with getInfo.
                        if (p == null || !needsInit) {
                            p = InflikrApp.getFlickr().getPhotosInterface().getInfo(activityItem.getId(), InflikrApp.getSecret());
                            AppLogger.logDebug(getName(), "Photo was not in db");
                        } else {
                            AppLogger.logDebug(getName(), "Photo was in db");
                        }
                        // Activity counts overwrite the photo's favourites and its JSON. The
                        // comment count is written only when positive, so a zero leaves any
                        // existing value.
                        p.setFavorites(activityItem.getFaves());
                        p.getJsonObject().put("count_faves", activityItem.getFaves());
                        if (activityItem.getComments() > 0) {
                            p.getJsonObject().put("count_comments", activityItem.getComments());
                        }
                        PhotoCache.getOrCreate(context).saveActivity(activityItem, p);
                        // Requires context to be an Activity whose Application is
                        // InflikrApplication. A cast or tracking failure is tracked and the loop
                        // continues. The event value is the item's event count, named
                        // "activity_init" on the first-time path.
                        try {
                            ((InflikrApplication) ((Activity) context).getApplication()).queueAggregatedEvent("inflikr", "activity" + (needsInit ? "_init" : ""), "event", (long) activityItem.getEvents().size());
                        } catch (Exception tracked) {
                            InflikrApp.trackError(context, tracked);
                        }
                    }
                }
                // Flushed before "_initActivity" is stored. If anything throws before it is
                // stored, the next run repeats the initial load.
                PhotoCache.getOrCreate(context).flushAndWait();
                InflikrApp.putLong(context, "_initActivity", activityTimestamp);

                AppLogger.logDebug(getName(), "activity loaded " + results);

                // The menu rebuild is posted on the main handler only for refresh runs that
                // processed at least one photo item.
                if (!needsInit && photosCount > 0) {
                    ViewUtils.getMainHandler().postDelayed(new PostLoadRunnable(this), 500);
                }

                // May return null when nothing new is found; showActivities accepts null.
                return filterNewActivities(results);
            } finally {
                // Runs on success and on any exception from the block. It opens the latch and
                // stores the request time in memory and in "_lastRequest", so a failed request
                // also starts the throttle window.
                loadLatch.countDown();
                lastRequestTime = System.currentTimeMillis();
                InflikrApp.putLong(context, "_lastRequest", lastRequestTime);
            }
        } catch (FlickrException ex) {
            InflikrApp.reportError(ex);
        } catch (JSONException ex) {
            InflikrApp.reportError(ex);
        } catch (IOException ex) {
            InflikrApp.reportError(ex);
        }
        return emptyActivities;
    }

    /**
     * A null callback is allowed; its exceptions are reported, not thrown.
     */
    public void runRefreshCallback() {
        try {
            if (refreshCallback != null)
                refreshCallback.run();
        } catch (Exception exc) {
            InflikrApp.reportError(exc);
        }
    }

    /**
     * Returns what collectNewEntries finds for activityTimestamp, or null when result is null or
     * that list is empty.
     */
    protected List<ActivityEntry> filterNewActivities(ItemList result) {
        List<ActivityEntry> filteredActivities = null;
        if (result != null) {
            List<ActivityEntry> entries = ActivityStreamManager.getInstance().collectNewEntries(result, activityTimestamp);
            if (entries.size() > 0) {
                filteredActivities = entries;
            } else {
                AppLogger.logDebug(getName(), "No new activity");
            }
        }
        return filteredActivities;
    }

    /**
     * The entries are only logged; the list is redrawn from the adapter's cursor, and only when
     * the activity view exists and is visible. Requires context to be an InflikrActivity whose
     * list adapter is an ActivityItemAdapter.
     */
    protected void showActivities(List<ActivityEntry> result) {
        if (result != null && result.size() > 0) {
            for (ActivityEntry entry : result) {
                AppLogger.logDebug(getName(), "Got " + entry);
            }
        }
        InflikrActivity inflikrActivity = (InflikrActivity) context;
        AbsListView activityView = inflikrActivity.getActivityView();
        if (activityView != null) {
            ActivityItemAdapter adapter = (ActivityItemAdapter) activityView.getAdapter();
            if (activityView.getVisibility() == View.VISIBLE) {
                adapter.refreshCursor(context);
            }
        }
    }

    public void applyOAuth() throws FlickrException, IOException {
        if (InflikrApp.isAuthenticated()) {
            RequestContext.getRequestContext().setOAuth(InflikrApp.getOAuth(null));
        }
    }

    /**
     * Returns at once if any load has already opened the latch; otherwise it blocks. An interrupt
     * ends the wait silently.
     */
    public static void awaitActivityReady() {
        try {
            AppLogger.logDebug("InflikrLoadActivityTask", "Wait for activity");
            loadLatch.await();
            AppLogger.logDebug("InflikrLoadActivityTask", "Activity ready");
        } catch (InterruptedException e) {
        }
    }
}
