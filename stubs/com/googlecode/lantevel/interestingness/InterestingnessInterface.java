// Stand-in for the photo-service client library: the interestingness.* calls (Explore).
package com.googlecode.lantevel.interestingness;

import com.googlecode.lantevel.Flickr;
import com.googlecode.lantevel.FlickrException;
import com.googlecode.lantevel.PagedList;
import com.googlecode.lantevel.photos.Photo;

import java.io.IOException;
import java.util.Set;

import org.json.JSONException;

public class InterestingnessInterface {
    private final Flickr flickr;

    public InterestingnessInterface(Flickr flickr) {
        this.flickr = flickr;
    }

    /** The interesting photos of a day ("yyyy-MM-dd"; null for the latest). */
    public PagedList<Photo> getList(String date, Set<String> extras, int perPage, int page) throws FlickrException, IOException, JSONException {
        return flickr.photoList("flickr.interestingness.getList", extras, perPage, page, "date", date);
    }
}
