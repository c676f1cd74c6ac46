// Stand-in for the photo-service client library: the photos.* calls and the photo streams.
package com.googlecode.lantevel.photos;

import com.googlecode.lantevel.Flickr;
import com.googlecode.lantevel.FlickrException;
import com.googlecode.lantevel.PagedList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotosInterface {
    private final Flickr flickr;

    public PhotosInterface(Flickr flickr) {
        this.flickr = flickr;
    }

    public Photo getInfo(String photoId, String secret) throws FlickrException, IOException, JSONException {
        return PhotoUtils.createPhoto(flickr.call(false, "flickr.photos.getInfo", "photo_id", photoId, "secret", secret).getJSONObject("photo"));
    }

    public Collection<Size> getSizes(String photoId) throws FlickrException, IOException, JSONException {
        JSONArray items = flickr.call(false, "flickr.photos.getSizes", "photo_id", photoId).getJSONObject("sizes").getJSONArray("size");
        List<Size> sizes = new ArrayList<Size>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Size size = new Size();
            size.label = item.optString("label", null);
            size.source = item.optString("source", null);
            size.width = item.optInt("width");
            size.height = item.optInt("height");
            sizes.add(size);
        }
        return sizes;
    }

    public Collection<Exif> getExif(String photoId, String secret) throws FlickrException, IOException, JSONException {
        JSONArray items = flickr.call(false, "flickr.photos.getExif", "photo_id", photoId, "secret", secret).getJSONObject("photo").optJSONArray("exif");
        List<Exif> exifs = new ArrayList<Exif>();
        for (int i = 0; items != null && i < items.length(); i++) {
            Exif exif = new Exif();
            exif.tag = items.getJSONObject(i).optString("tag", null);
            exif.raw = Flickr.text(items.getJSONObject(i), "raw", null);
            exifs.add(exif);
        }
        return exifs;
    }

    /** photos.search with the service's own argument names (text, tags, media, user_id, sort, lat, lon, radius...). */
    public PagedList<Photo> search(Map<String, String> params, Set<String> extras, int perPage, int page) throws FlickrException, IOException, JSONException {
        List<Object> args = new ArrayList<Object>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            args.add(e.getKey());
            args.add(e.getValue());
        }
        return flickr.photoList("flickr.photos.search", extras, perPage, page, args.toArray());
    }

    public PagedList<Photo> getRecent(Set<String> extras, int perPage, int page) throws FlickrException, IOException, JSONException {
        return flickr.photoList("flickr.photos.getRecent", extras, perPage, page);
    }

    /** The latest photos of the signed-in user's contacts (count at most 50; no paging). */
    public PagedList<Photo> getContactsPhotos(int count, Set<String> extras) throws FlickrException, IOException, JSONException {
        // Only count is passed here (null when it is 0 or less); the service's just_friends,
        // single_photo and include_self options of flickr.photos.getContactsPhotos are never
        // passed.
        return flickr.photoList("flickr.photos.getContactsPhotos", extras, 0, 0, "count", count > 0 ? count : null);
    }
}
