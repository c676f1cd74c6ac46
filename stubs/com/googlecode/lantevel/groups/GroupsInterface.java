// Stand-in for the photo-service client library: the groups.* calls.
package com.googlecode.lantevel.groups;

import com.googlecode.lantevel.Flickr;
import com.googlecode.lantevel.FlickrException;
import com.googlecode.lantevel.util.BuddyIconableList;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsInterface {
    private final Flickr flickr;

    public GroupsInterface(Flickr flickr) {
        this.flickr = flickr;
    }

    public BuddyIconableList search(String text, int perPage, int page) throws FlickrException, IOException, JSONException {
        JSONObject groups = flickr.call(false, "flickr.groups.search", "text", text, "per_page", perPage > 0 ? perPage : null,
                "page", page > 0 ? page : null).getJSONObject("groups");
        BuddyIconableList list = Flickr.paging(new BuddyIconableList(), groups);
        JSONArray items = groups.optJSONArray("group");
        for (int i = 0; items != null && i < items.length(); i++)
            list.add(new Group(items.getJSONObject(i)));
        return list;
    }
}
