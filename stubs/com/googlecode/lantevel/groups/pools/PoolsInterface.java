// Stand-in for the photo-service client library: the groups.pools.* calls.
package com.googlecode.lantevel.groups.pools;

import com.googlecode.lantevel.Flickr;
import com.googlecode.lantevel.FlickrException;
import com.googlecode.lantevel.PagedList;
import com.googlecode.lantevel.photos.Photo;

import java.io.IOException;
import java.util.Set;

import org.json.JSONException;

public class PoolsInterface {
    private final Flickr flickr;

    public PoolsInterface(Flickr flickr) {
        this.flickr = flickr;
    }

    public PagedList<Photo> getPhotos(String groupId, Set<String> extras, int perPage, int page) throws FlickrException, IOException, JSONException {
        return flickr.photoList("flickr.groups.pools.getPhotos", extras, perPage, page, "group_id", groupId);
    }
}
