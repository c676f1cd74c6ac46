// Stand-in for the photo-service client library: the activity.* calls.
package com.googlecode.lantevel.activity;

import com.googlecode.lantevel.Flickr;
import com.googlecode.lantevel.FlickrException;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInterface {
    private final Flickr flickr;

    public ActivityInterface(Flickr flickr) {
        this.flickr = flickr;
    }

    /** Recent activity on the signed-in user's photos; timeframe like "500d" or null. */
    public ItemList userPhotos(int perPage, int page, String timeframe) throws FlickrException, IOException, JSONException {
        JSONObject items = flickr.call(false, "flickr.activity.userPhotos", "per_page", perPage > 0 ? perPage : null,
                "page", page > 0 ? page : null, "timeframe", timeframe).getJSONObject("items");
        ItemList list = Flickr.paging(new ItemList(), items);
        JSONArray array = items.optJSONArray("item");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            Item item = new Item();
            item.type = json.optString("type", null);
            item.id = json.optString("id", null);
            item.title = Flickr.text(json, "title", null);
            item.owner = json.optString("owner", null);
            item.secret = json.optString("secret", null);
            item.server = json.optString("server", null);
            item.farm = json.optString("farm", null);
            item.faves = json.optInt("faves");
            item.comments = json.optInt("comments");
            JSONObject activity = json.optJSONObject("activity");
            JSONArray events = activity == null ? null : activity.optJSONArray("event");
            for (int j = 0; events != null && j < events.length(); j++) {
                JSONObject e = events.getJSONObject(j);
                Event event = new Event();
                event.type = e.optString("type", null);
                event.id = e.optString("commentid", null);
                event.user = e.optString("user", null);
                event.username = e.optString("username", null);
                event.value = e.optString("_content", null);
                event.dateadded = Flickr.epoch(e.optString("dateadded"));
                item.events.add(event);
            }
            list.add(item);
        }
        return list;
    }
}
