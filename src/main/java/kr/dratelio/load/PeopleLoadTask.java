/*
 * Fetches one Flickr user's info by the id given as the first parameter, setting the OAuth
 * credentials first when the app is logged in. runInBackground copies the parameters into a String
 * array for loadPerson, which returns the User or null.
 */
package kr.dratelio.load;

import android.content.Context;

import com.googlecode.lantevel.RequestContext;
import com.googlecode.lantevel.people.User;
import com.googlecode.lantevel.util.BuddyIconable;

import kr.dratelio.InflikrApp;
import kr.dratelio.cache2.InflikrTask;

/**
 * Inflikr task to load a single Flickr user
 */
public abstract class PeopleLoadTask extends InflikrTask {
    
    public PeopleLoadTask(Context ctx) {
        super(ctx);
    }
    
    @Override
    protected String getName() {
        return "InflikrLoadPeopleTask";
    }
    
    protected BuddyIconable loadPerson(String... args) {
        User person = null;
        // Without a context, no request is made and null is returned.
        if (context != null) {
            try {
                if (InflikrApp.isLoggedIn()) {
                    RequestContext.getRequestContext().setOAuth(InflikrApp.getOAuth(null));
                }
                person = InflikrApp.getFlickr().getPeopleInterface().getInfo(args[0]);
            } catch (Exception e) {
                // Any Exception is reported and null is returned, the same result as a missing
                // context.
                InflikrApp.reportError(e);
            }
        }
        return person;
    }
    @Override
    protected Object runInBackground(Object[] params) {
        return loadPerson(java.util.Arrays.copyOf(params, params.length, String[].class));
    }
    @Override
    protected boolean requiresConnection() {
        return true;
    }
    @Override
    public boolean needsConnection() {
        return false;
    }
    
}
