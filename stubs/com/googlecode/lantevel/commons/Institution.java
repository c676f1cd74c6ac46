// Stand-in for the photo-service client library: a member institution of the Commons.
package com.googlecode.lantevel.commons;

import com.googlecode.lantevel.util.BuddyIconable;
import com.googlecode.lantevel.util.UrlUtilities;

public class Institution implements BuddyIconable {
    String id, name;

    public String getId() { return id; }

    public String getName() { return name; }

    public int getIconFarm() { return 0; }

    public int getIconServer() { return 0; }

    public String getBuddyIconUrl() { return UrlUtilities.buddyIconUrl(0, 0, id); }
}
