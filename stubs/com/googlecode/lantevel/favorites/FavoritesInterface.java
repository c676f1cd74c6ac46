// Stand-in for the photo-service client library: the favorites.* calls.
package com.googlecode.lantevel.favorites;

import com.googlecode.lantevel.Flickr;
import com.googlecode.lantevel.FlickrException;
import com.googlecode.lantevel.PagedList;
import com.googlecode.lantevel.photos.Photo;

import java.io.IOException;
import java.util.Set;

import org.json.JSONException;

public class FavoritesInterface {
    private final Flickr flickr;

    public FavoritesInterface(Flickr flickr) {
        this.flickr = flickr;
    }

    public void add(String photoId) throws FlickrException, IOException, JSONException {
        flickr.call(true, "flickr.favorites.add", "photo_id", photoId);
    }

    public void remove(String photoId) throws FlickrException, IOException, JSONException {
        flickr.call(true, "flickr.favorites.remove", "photo_id", photoId);
    }

    /** The favourites of a user, or of the signed-in user when userId is null. */
    public PagedList<Photo> getList(String userId, Set<String> extras, int perPage, int page) throws FlickrException, IOException, JSONException {
        return flickr.photoList("flickr.favorites.getList", extras, perPage, page, "user_id", userId);
    }
}
