// Stand-in for the photo-service client library: one event (fave, comment) on an activity item.
package com.googlecode.lantevel.activity;

import java.util.Date;

public class Event {
    String type, id, user, username, value;
    Date dateadded;

    public String getType() { return type; }

    /** The comment id of a comment event. */
    public String getId() { return id; }

    public String getUser() { return user; }

    public String getUsername() { return username; }

    /** The text of a comment event. */
    public String getValue() { return value; }

    public Date getDateadded() { return dateadded; }
}
