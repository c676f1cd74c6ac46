// Stand-in for the photo-service client library: a member of the service, one instance per id.
package com.googlecode.lantevel.people;

import com.googlecode.lantevel.Flickr;
import com.googlecode.lantevel.util.BuddyIconable;
import com.googlecode.lantevel.util.UrlUtilities;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class User implements BuddyIconable {
    private static final Map<String, User> users = new HashMap<String, User>();
    private final String id;
    private String username, realName, description, location, timezone;
    private int photosCount, iconFarm, iconServer;
    private boolean pro, revContact, revFriend, revFamily, exitPrivate;

    protected User(String id) {
        this.id = id;
    }

    public static synchronized User getUser(String id) {
        User user = users.get(id);
        if (user == null) {
            user = new User(id);
            users.put(id, user);
        }
        return user;
    }

    /** Takes the user fields present in the JSON (people.getInfo's person, an owner, a contact). */
    public User update(JSONObject json) {
        username = Flickr.text(json, "username", username);
        realName = Flickr.text(json, "realname", realName);
        location = Flickr.text(json, "location", location);
        description = Flickr.text(json, "description", description);
        JSONObject zone = json.optJSONObject("timezone");
        if (zone != null)
            timezone = zone.optString("label", timezone);
        iconFarm = json.optInt("iconfarm", iconFarm);
        iconServer = json.optInt("iconserver", iconServer);
        pro = Flickr.flag(json, "ispro", pro);
        revContact = Flickr.flag(json, "revcontact", revContact);
        revFriend = Flickr.flag(json, "revfriend", revFriend);
        revFamily = Flickr.flag(json, "revfamily", revFamily);
        JSONObject photos = json.optJSONObject("photos");
        if (photos != null)
            photosCount = Integer.parseInt(Flickr.text(photos, "count", "0"));
        return this;
    }

    public String getId() { return id; }

    public String getName() { return username != null ? username : id; }

    public String getUsername() { return username; }

    public void setUsername(String username) { this.username = username; }

    public String getRealName() { return realName; }

    public String getDescription() { return description; }

    public String getLocation() { return location; }

    public String getTimezone() { return timezone; }

    public int getPhotosCount() { return photosCount; }

    public boolean isPro() { return pro; }

    public int getIconFarm() { return iconFarm; }

    public int getIconServer() { return iconServer; }

    public String getBuddyIconUrl() { return UrlUtilities.buddyIconUrl(iconFarm, iconServer, id); }

    public boolean isRevContact() { return revContact; }

    public void setRevContact(boolean revContact) { this.revContact = revContact; }

    public boolean isRevFriend() { return revFriend; }

    public void setRevFriend(boolean revFriend) { this.revFriend = revFriend; }

    public boolean isRevFamily() { return revFamily; }

    public void setRevFamily(boolean revFamily) { this.revFamily = revFamily; }

    public boolean isExitPrivate() { return exitPrivate; }

    public void setExitPrivate(boolean exitPrivate) { this.exitPrivate = exitPrivate; }
}
