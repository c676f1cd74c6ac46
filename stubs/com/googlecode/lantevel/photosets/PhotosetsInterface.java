// Stand-in for the photo-service client library: the photosets.* calls.
package com.googlecode.lantevel.photosets;

import com.googlecode.lantevel.Flickr;
import com.googlecode.lantevel.FlickrException;
import com.googlecode.lantevel.PagedList;
import com.googlecode.lantevel.people.User;
import com.googlecode.lantevel.photos.Photo;
import com.googlecode.lantevel.util.BuddyIconableList;

import java.io.IOException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotosetsInterface {
    private final Flickr flickr;

    public PhotosetsInterface(Flickr flickr) {
        this.flickr = flickr;
    }

    public BuddyIconableList getList(User user) throws FlickrException, IOException, JSONException {
        JSONObject sets = flickr.call(false, "flickr.photosets.getList", "user_id", user.getId()).getJSONObject("photosets");
        BuddyIconableList list = Flickr.paging(new BuddyIconableList(), sets);
        JSONArray items = sets.optJSONArray("photoset");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Photoset set = new Photoset();
            set.id = item.getString("id");
            set.name = Flickr.text(item, "title", "");
            set.owner = user;
            set.photoCount = item.optInt("photos") + item.optInt("videos");
            set.flickrOrder = i;
            set.dateCreated = Flickr.epoch(item.optString("date_create"));
            set.dateUpdated = Flickr.epoch(item.optString("date_update"));
            set.primaryPhoto = new Photo();
            set.primaryPhoto.setId(item.optString("primary"));
            set.primaryPhoto.setSecret(item.optString("secret"));
            set.primaryPhoto.setServer(item.optString("server"));
            set.primaryPhoto.setFarm(item.optString("farm"));
            set.primaryPhoto.setOwner(user);
            set.iconFarm = item.optInt("farm");
            set.iconServer = item.optInt("server");
            list.add(set);
        }
        return list;
    }

    public PagedList<Photo> getPhotos(String photosetId, Set<String> extras, int perPage, int page) throws FlickrException, IOException, JSONException {
        return flickr.photoList("flickr.photosets.getPhotos", extras, perPage, page, "photoset_id", photosetId);
    }
}
