/*
 * Loads either the signed-in user's public groups or the results of a group search, keeps groups
 * with more than 10 photos, and shows them in the side menu. The first argument selects the mode
 * and is kept in args so showGroups can title the menu. doWork schedules a 50 ms check that shows
 * the loading overlay if the task is still running, and showGroups hides it again. "My groups" is
 * cached statically per user id, and each refined list other than the sentinels is saved to
 * PhotoCache.
 */
package kr.dratelio.load;

import android.content.Context;

import com.googlecode.lantevel.RequestContext;
import com.googlecode.lantevel.groups.Group;
import com.googlecode.lantevel.util.BuddyIconableList;

import java.io.IOException;
import java.util.Collections;
import java.util.logging.Level;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.adapter.DrawerAdapter;
import kr.dratelio.cache.PhotoCache;
import kr.dratelio.cache2.InflikrTask;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.view.InflikrLoadingOverlayView;

/**
 * to call when loading Groups
 */
public class LoadGroupListTask extends InflikrTask {

    /**
     * Returned for "my groups" with no signed-in user; it is never saved to PhotoCache.
     */
    private static final BuddyIconableList emptyGroups = new BuddyIconableList();
    /**
     * Returned after a non-I/O failure. showGroups treats it like an empty result and shows the
     * no-group message.
     */
    private static final BuddyIconableList errorGroups = new BuddyIconableList();
    // "my groups" is kept once it has been loaded, for the user it was loaded for
    private static BuddyIconableList myGroupsCache = null;
    private static String myGroupsUserId = null;
    /**
     * Set in loadGroups and read in showGroups, so loadGroups must run first.
     */
    private String[] args;

    @Override
    protected Object runInBackground(Object[] params) {
        return loadGroups(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void deliverResult(Object result) {
        showGroups((BuddyIconableList) result);
    }

    @Override
    protected String getName() {
        return "InflikrLoadGroupListTask";
    }

    @Override
    protected int getTimingSampleRate() {
        return 1;
    }

    public LoadGroupListTask(Context context) {
        super(context);
    }

    protected BuddyIconableList loadGroups(String... args) {
        this.args = args;
        try {
            if (InflikrApp.isAuthenticated()) {
                RequestContext.getRequestContext().setOAuth(InflikrApp.getOAuth(null));
            }
            final BuddyIconableList groupsList;
            // The "<mygroups>" literal from loadMyGroups selects this branch by reference; any
            // other first argument is used as a search term.
            if ("<mygroups>" == args[0]) {
                if (InflikrApp.getUser() != null) {
                    // Once loaded, my groups are returned without a new request for the rest of
                    // the process, as long as the same user is signed in.
                    if (myGroupsCache != null && InflikrApp.getUser().getId().equals(myGroupsUserId)) {
                        return myGroupsCache;
                    }
                    groupsList = InflikrApp.getFlickr().getPeopleInterface().getPublicGroups(InflikrApp.getUser().getId());
                    Collections.sort(groupsList, new GroupNameComparator(this));
                } else {
                    groupsList = null;
                }
            } else {
                groupsList = InflikrApp.getFlickr().getGroupsInterface().search(args[0], 500, 0);
            }

            // Stays emptyGroups when groupsList is null, which happens for "my groups" with no
            // signed-in user.
            BuddyIconableList refined = emptyGroups;
            if (groupsList != null) {
                refined = new BuddyIconableList();
                for (Group group : (Iterable<Group>) (Iterable) groupsList) {
                    // Groups with 10 or fewer photos are dropped: a count of 11 is kept and 10 is
                    // not. The page, pages and per-page values still describe the unfiltered
                    // response.
                    if (group.getPhotoCount() > 10) {
                        refined.add(group);
                    }
                }
                refined.setPage(groupsList.getPage());
                refined.setPages(groupsList.getPages());
                refined.setPerPage(groupsList.getPerPage());
            }
            // Only a fetched "my groups" list is cached, even when filtering left it empty. The
            // user id is recorded, so a different user triggers a new request.
            if ("<mygroups>" == args[0] && groupsList != null) {
                myGroupsCache = refined;
                myGroupsUserId = InflikrApp.getUser().getId();
            }
            if (refined != emptyGroups && refined != errorGroups) {
                PhotoCache.getOrCreate(context).saveBuddyIconables(refined);
            }
            return refined;
        } catch (IOException ex) {
            InflikrApp.reportNetworkError(ex);
            return null;
        } catch (Throwable cause) {
            InflikrApp.reportError(cause);
            return errorGroups;
        }
    }

    @Override
    protected void doWork() {
        // Posted after 50 ms; the runnable acts only if the task has not finished by then.
        ViewUtils.getMainHandler().postDelayed(new GroupLoadTimeoutRunnable(this), 50);
    }

    protected void showGroups(BuddyIconableList result) {
        try {
            // Requires context to be an InflikrActivity. Empty results show a warning for "my
            // groups" and an info message for searches. Otherwise the side menu is filled and
            // opened, titled with the localized label or the search term.
            InflikrApp.hideProgress();
            if (result != null) {
                if (args[0] == "<mygroups>") {
                    if (result.size() == 0) {
                        InflikrApp.showMessage(R.string.noGroup, Level.WARNING);
                    } else {
                        DrawerAdapter.loadSideMenu((InflikrActivity) context, context.getString(R.string.mygroups), result);
                        ((InflikrActivity) context).openSideMenu();
                    }
                } else {
                    if (result.size() == 0) {
                        InflikrApp.showMessage(R.string.noGroupFound, Level.INFO);
                    } else {
                        DrawerAdapter.loadSideMenu((InflikrActivity) context, args[0], result);
                        ((InflikrActivity) context).openSideMenu();
                    }
                }
            }
        } finally {
            // Hides the overlay even if showing the result throws.
            InflikrLoadingOverlayView.getInstance(context).hide();
        }
    }

    /**
     * Passes the literal that loadGroups and showGroups compare against.
     */
    public static void loadMyGroups(InflikrActivity inflikrActivity) {
        LoadGroupListTask task = new LoadGroupListTask(inflikrActivity);
        task.execute(new String[] { "<mygroups>" });
    }

}
