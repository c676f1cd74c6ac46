/*
 * Loads the user's contacts or The Commons institutions in the background, sorts them by name and
 * puts them in the side menu. The first argument selects the mode and is kept in args for the menu
 * title. Results are cached statically: contacts per user id, and commons once per process. doWork
 * schedules a 50 ms check that warns if loading is still running. A user without contacts gets the
 * noContactsList sentinel and a warning instead of a menu.
 */
package kr.dratelio.load;

import android.annotation.SuppressLint;
import android.content.Context;

import com.googlecode.lantevel.RequestContext;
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

import org.json.JSONException;

/**
 * to call when loading contacts or The Commons institutions.
 */
public class LoadPeopleListTask extends InflikrTask {

    /**
     * Returned for an unknown mode or for "my contacts" with no signed-in user; it shows as an
     * empty menu.
     */
    private static final BuddyIconableList emptyContacts = new BuddyIconableList();
    /**
     * Identified by reference as "no contacts". It is not cached, so the next request asks again.
     */
    private static final BuddyIconableList noContactsList = new BuddyIconableList();
    /**
     * Returned after a non-I/O failure and shown as an empty menu, not as a message.
     */
    private static final BuddyIconableList errorContacts = new BuddyIconableList();

    // contacts (for the user they were loaded for) and commons are kept once they have been loaded
    private static BuddyIconableList myContactsCache = null;
    private static String myContactsUserId = null;
    /**
     * Not tied to a user; once loaded, it is served for the rest of the process.
     */
    private static BuddyIconableList commonsCache = null;

    private String[] args;

    @Override
    protected Object runInBackground(Object[] params) {
        return loadContacts(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void deliverResult(Object result) {
        showContacts((BuddyIconableList) result);
    }

    @Override
    protected String getName() {
        return "InflikrLoadPeopleListTask";
    }

    @Override
    protected int getTimingSampleRate() {
        return 1;
    }

    public LoadPeopleListTask(Context context) {
        super(context);
    }

    @SuppressLint("DefaultLocale")
    protected BuddyIconableList loadContacts(String... args) {
        this.args = args;
        try {
            BuddyIconableList contactList;
            if (InflikrApp.isAuthenticated()) {
                RequestContext.getRequestContext().setOAuth(InflikrApp.getOAuth(null));
            }
            // The mode literals from loadMyContacts and loadCommons are matched by reference.
            if ("<mycontacts>" == args[0]) {
                if (InflikrApp.getUser() != null) {
                    // A cache hit needs the same signed-in user; a different user id triggers a
                    // new request.
                    if (myContactsCache != null && InflikrApp.getUser().getId().equals(myContactsUserId)) {
                        return myContactsCache;
                    }
                    try {
                        contactList = InflikrApp.getFlickr().getContactsInterface().getList();
                        Collections.sort(contactList, new ContactNameComparator(this));
                    } catch (JSONException jsonexc) {
                        // A JSON error naming a missing contact value means the user has no
                        // contacts. Any other JSON error is rethrown, reaches the Throwable
                        // handler and becomes errorContacts.
                        if (jsonexc.getMessage().contains("No value for contact")) {
                            return noContactsList;
                        } else {
                            throw jsonexc;
                        }
                    }
                } else {
                    contactList = null;
                }
            } else if ("<thecommons>" == args[0]) {
                // Commons are fetched once and then served from commonsCache.
                if (commonsCache != null)
                    return commonsCache;
                contactList = InflikrApp.getFlickr().getCommonsInterface().getInstitutions();
                Collections.sort(contactList, new InstitutionNameComparator(this));
            } else {
                // Any other argument yields an empty list, which still opens an empty menu titled
                // with that argument.
                contactList = emptyContacts;
            }

            // page infos
            BuddyIconableList rContactList = emptyContacts;
            // The fetched list itself is returned and cached, so its page fields keep their own
            // values.
            if (contactList != null) {
                rContactList = contactList;
                rContactList.setPage(contactList.getPage());
                rContactList.setPages(contactList.getPages());
                rContactList.setPerPage(contactList.getPerPage());
            }
            // Caching happens only after a fetch: contacts together with the user id, and commons
            // unconditionally.
            if ("<mycontacts>" == args[0] && contactList != null) {
                myContactsCache = rContactList;
                myContactsUserId = InflikrApp.getUser().getId();
            } else if ("<thecommons>" == args[0]) {
                commonsCache = rContactList;
            }
            if (rContactList != emptyContacts && rContactList != errorContacts) {
                PhotoCache.getOrCreate(context).saveBuddyIconables(rContactList);
            }
            return rContactList;
        } catch (IOException ex) {
            InflikrApp.reportNetworkError(ex);
            return null;
        } catch (Throwable cause) {
            InflikrApp.reportError(cause);
            return errorContacts;
        }
    }

    @Override
    protected void doWork() {
        // Posted after 50 ms; unlike the group check, the runnable only shows a message and does
        // not show the overlay.
        ViewUtils.getMainHandler().postDelayed(new ContactLoadTimeoutRunnable(this), 50);
    }

    /**
     * Requires context to be an InflikrActivity. The menu title is the localized "my contacts"
     * label or the first argument as-is.
     */
    protected void showContacts(BuddyIconableList result) {
        try {
            InflikrApp.hideProgress();
            if (result != null) {
                if (result == noContactsList) {
                    InflikrApp.showMessage(R.string.noContact, Level.WARNING);
                } else {
                    String actionLabel;
                    if (args[0] == "<mycontacts>") {
                        actionLabel = context.getString(R.string.mycontacts);
                    } else {
                        actionLabel = args[0];
                    }                    
                    DrawerAdapter.loadSideMenu((InflikrActivity) context, actionLabel, result);
                    ((InflikrActivity) context).openSideMenu();
                }
            }
        } finally {
        }
    }

    public static void loadCommons(InflikrActivity inflikrActivity) {
        LoadPeopleListTask task = new LoadPeopleListTask(inflikrActivity);
        task.execute(new String[] { "<thecommons>" });
    }

    public static void loadMyContacts(InflikrActivity inflikrActivity) {
        LoadPeopleListTask task = new LoadPeopleListTask(inflikrActivity);
        task.execute(new String[] { "<mycontacts>" });
    }
}
