// Stand-in for the photo-service client library: a group with a photo pool.
package com.googlecode.lantevel.groups;

import com.googlecode.lantevel.Flickr;
import com.googlecode.lantevel.util.BuddyIconable;
import com.googlecode.lantevel.util.UrlUtilities;

import org.json.JSONObject;

public class Group implements BuddyIconable {
    private final String id, name;
    private final int photoCount, iconFarm, iconServer;

    public Group(JSONObject json) {
        id = json.optString("nsid", json.optString("id"));
        name = Flickr.text(json, "name", id);
        photoCount = Integer.parseInt(Flickr.text(json, "pool_count", Flickr.text(json, "photos", "0")));
        iconFarm = json.optInt("iconfarm");
        iconServer = json.optInt("iconserver");
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public int getPhotoCount() { return photoCount; }

    public int getIconFarm() { return iconFarm; }

    public int getIconServer() { return iconServer; }

    public String getBuddyIconUrl() { return UrlUtilities.buddyIconUrl(iconFarm, iconServer, id); }
}
