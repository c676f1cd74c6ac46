// Stand-in for the photo-service client library: the people.* calls.
package com.googlecode.lantevel.people;

import com.googlecode.lantevel.Flickr;
import com.googlecode.lantevel.FlickrException;
import com.googlecode.lantevel.PagedList;
import com.googlecode.lantevel.groups.Group;
import com.googlecode.lantevel.photos.Photo;
import com.googlecode.lantevel.util.BuddyIconableList;

import java.io.IOException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleInterface {
    private final Flickr flickr;

    public PeopleInterface(Flickr flickr) {
        this.flickr = flickr;
    }

    public User getInfo(String userId) throws FlickrException, IOException, JSONException {
        JSONObject person = flickr.call(false, "flickr.people.getInfo", "user_id", userId).getJSONObject("person");
        return User.getUser(person.optString("nsid", person.optString("id"))).update(person);
    }

    public BuddyIconableList getPublicGroups(String userId) throws FlickrException, IOException, JSONException {
        JSONObject groups = flickr.call(false, "flickr.people.getPublicGroups", "user_id", userId).getJSONObject("groups");
        BuddyIconableList list = Flickr.paging(new BuddyIconableList(), groups);
        JSONArray items = groups.optJSONArray("group");
        for (int i = 0; items != null && i < items.length(); i++)
            list.add(new Group(items.getJSONObject(i)));
        return list;
    }

    public PagedList<Photo> getPhotos(User user, Set<String> extras, int perPage, int page) throws FlickrException, IOException, JSONException {
        return flickr.photoList("flickr.people.getPhotos", extras, perPage, page, "user_id", user.getId());
    }

    public PagedList<Photo> getPhotosOf(User user, Set<String> extras, int perPage, int page) throws FlickrException, IOException, JSONException {
        return flickr.photoList("flickr.people.getPhotosOf", extras, perPage, page, "user_id", user.getId());
    }
}
