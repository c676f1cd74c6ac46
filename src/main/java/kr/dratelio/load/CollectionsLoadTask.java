/*
 * Loads a user's photo sets in the background and shows them in the activity's side menu.
 * runInBackground turns the parameters into strings for loadList. On a cache miss, loadList
 * fetches the sets, sorts them if needed and stores them in a static cache keyed by user id.
 * deliverResult passes the result to showList, which chooses a warning or a menu title and always
 * hides the loading overlay. The cache is shared by all instances and guarded by the class lock,
 * and reorderAll re-sorts its entries in place.
 */
package kr.dratelio.load;

import android.content.Context;

import com.googlecode.lantevel.RequestContext;
import com.googlecode.lantevel.people.User;
import com.googlecode.lantevel.util.BuddyIconableList;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.adapter.DrawerAdapter;
import kr.dratelio.cache.PhotoCache;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.InflikrTask;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.view.InflikrLoadingOverlayView;

/**
 * Inflikr task to load the photo sets of a user into the side menu,
 * keeping the loaded lists in a small per-user cache.
 */
public class CollectionsLoadTask extends InflikrTask {

    /**
     * Shared sentinel returned on unexpected failures; showList treats its zero size as "no sets",
     * and loadList never writes it to PhotoCache.
     */
    private static final BuddyIconableList EMPTY_LIST = new BuddyIconableList(); 
    private final int maxCacheSize = 10;    // max entries of the sets cache
    /**
     * The map is access-ordered (third constructor argument true), so each get or put moves the
     * key to the end and iteration starts at the least recently used user id. The map itself is
     * not synchronized, so every access goes through the class lock.
     */
    private static final Map<String, BuddyIconableList> listCache = new LinkedHashMap<String, BuddyIconableList>(0, 0.75f, true);
    
    
    /**
     * Saved by loadList so that showList, which runs later with only the result, can read args[0]
     * to pick the own-collections path or use it as the menu title.
     */
    private String[] args;
    private final User user;

    public CollectionsLoadTask(Context ctx, User user) {
        super(ctx);
        this.user = user;

    }
    @Override
    protected String getName() {
        return "InflikrLoadCollectionsListTask";
    }

    @Override
    protected int getTimingSampleRate() {
        return 1;
    }

    protected BuddyIconableList loadList(String... args) {
        this.args = args;
        BuddyIconableList list = null;
        try {
            if (InflikrApp.isLoggedIn()) {
                RequestContext.getRequestContext().setOAuth(InflikrApp.getOAuth(null));
            }

            // The cache lookup and the fetch happen only for the "<mycollections>" literal that
            // loadCollections passes and a non-null user; otherwise list stays null.
            if ("<mycollections>" == args[0] && user != null) {
                // look into the cache first
                synchronized (CollectionsLoadTask.class) {
                    list = listCache.get(user.getId());
                }
                // The lock is released during the network call, so two tasks for the same user may
                // both fetch; the later put replaces the earlier list.
                if (list == null) {
                    list = InflikrApp.getFlickr().getPhotosetsInterface().getList(user);
                    AppLogger.logDebug("InflikrLoadSetListTask", "Ordering set using " + InflikrApp.getSetOrder());
                    if (InflikrApp.getSetOrder() != SortOrder.Flickr) {
                        try {
                            // If the sort fails, the error is reported and the list is still
                            // cached and returned.
                            Collections.sort(list, new PhotosetComparator(InflikrApp.getSetOrder()));
                        } catch (Exception e) {
                            InflikrApp.reportError(e);
                        }
                    }
                    // put the list in our cache
                    synchronized (CollectionsLoadTask.class) {
                        listCache.put(user.getId(), list);
                        // drop the least recently used entries
                        while (listCache.size() > maxCacheSize) {
                            String key = listCache.entrySet().iterator().next().getKey();
                            listCache.remove(key);
                        }
                    }
                }
            }

            // cache the list
            if (list != EMPTY_LIST) {
                // Every result except the EMPTY_LIST sentinel is written here, including a list
                // taken from the in-memory cache.
                PhotoCache.getOrCreate(context).saveBuddyIconables(list);
            }

        } catch (IOException e) {
            // A network failure yields null, so showList shows nothing and only hides the overlay.
            InflikrApp.reportNetworkError(e);
            list = null;
        } catch (Throwable t) {
            InflikrApp.reportError(t);
            // Any other failure yields EMPTY_LIST, so showList shows the no-sets warning instead.
            list = EMPTY_LIST;
        }
        return list;
    }
    
    @Override
    protected void doWork() {
        // Warns and shows the loading overlay if the load is still running after 50 ms.
        ViewUtils.getMainHandler().postDelayed(new LoadingTimeoutRunnable(this), 50L);

    }

    protected void showList(BuddyIconableList list) {
        try {
            InflikrApp.onTaskFinished();
            if (list != null) {
                if (args[0] == "<mycollections>") {
                    if (list.size() == 0) {
                        if (user == InflikrApp.getUser()) {
                            InflikrApp.showMessage(R.string.noSet, Level.WARNING);
                        } else {
                            InflikrApp.showMessage(R.string.userNoSet, Level.WARNING);
                        }
                    } else {
                        String title;
                        if (InflikrApp.getUser() == user) {
                            title = context.getString(R.string.mycollections);
                        } else {
                            // For other users the title is the username followed by "'s sets".
                            title = user.getUsername() + "'s sets";
                        }
                        // The context must be an InflikrActivity here; the static helpers ensure
                        // this by constructing the task with one.
                        DrawerAdapter.loadSideMenu(((InflikrActivity)context), title, list);
                        ((InflikrActivity)context).openSideMenu();
                    }
                } else {
                    if (list.size() == 0) {
                        InflikrApp.showMessage(R.string.noSet, Level.WARNING);
                    } else {
                        DrawerAdapter.loadSideMenu((InflikrActivity)context, args[0], list);
                        ((InflikrActivity)context).openSideMenu();
                    }
                }
            }
        } finally {
            // Placed in finally so the overlay is hidden even when a message or menu call throws,
            // and also when list is null.
            InflikrLoadingOverlayView.getInstance(context).hide();
        }
    }

    /*
     * Helper static methods to start the task with a single call
     */
    public static void loadMyCollections(InflikrActivity activity) {
        loadCollections(activity, InflikrApp.getUser());
    }

    public static void loadCollections(InflikrActivity activity, User user) {
        // This array becomes params in runInBackground and then args in loadList and showList.
        new CollectionsLoadTask(activity, user).execute(new String[] { "<mycollections>" });
    }

    /**
     * Re-sorts every cached list in place. An order name that SortOrder does not define throws
     * inside the try and is reported once for each list.
     */
    public static void reorderAll(String setOrder) {
        // Uses the same lock as loadList's cache reads and writes, so a re-sort never overlaps an
        // insert or an eviction.
        synchronized (CollectionsLoadTask.class) {
            // a copy of the keys: in an access-ordered map, get() reorders the entries being iterated
            for (String key : new java.util.ArrayList<String>(listCache.keySet())) {
                BuddyIconableList list = listCache.get(key);
                if (list != null) {
                    AppLogger.logDebug("InflikrLoadSetListTask", "Reordering set using " + setOrder);
                    if (list != null) {
                        try {
                            Collections.sort(list, new PhotosetComparator(SortOrder.valueOf(setOrder)));
                        } catch (Exception e) {
                            InflikrApp.reportError(e);
                        }
                    }
                }
            }
        }
    }
    
    @Override
    protected Object runInBackground(Object[] params) {
       // Copies the Object parameters into a String array; an element that is not a String makes
       // this throw ArrayStoreException.
       return loadList(java.util.Arrays.copyOf(params, params.length, String[].class));
    }
    
    @Override
    protected void deliverResult(Object result) {
        showList((BuddyIconableList) result);

    }
}
