// Stand-in for the photo-service client library: makes photos and photo lists from the service's JSON.
package com.googlecode.lantevel.photos;

import com.googlecode.lantevel.Flickr;
import com.googlecode.lantevel.PagedList;
import com.googlecode.lantevel.REST;
import com.googlecode.lantevel.people.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUtils {
    /** Reads a photo of a list (extras as url_m, width_m...) or of photos.getInfo; keeps the JSON. */
    public static Photo createPhoto(JSONObject json) throws JSONException {
        Photo p = new Photo();
        p.setJsonObject(json);
        p.id = json.getString("id");
        Object owner = json.opt("owner");
        if (owner instanceof JSONObject) {
            p.owner = User.getUser(((JSONObject) owner).getString("nsid")).update((JSONObject) owner);
        } else if (owner != null) {
            p.owner = User.getUser(owner.toString()).update(new JSONObject().putOpt("username", json.opt("ownername"))
                    .putOpt("iconfarm", json.opt("iconfarm")).putOpt("iconserver", json.opt("iconserver")));
        }
        p.secret = json.optString("secret", null);
        p.server = json.optString("server", null);
        p.farm = json.optString("farm", null);
        p.originalSecret = json.optString("originalsecret", null);
        p.originalFormat = json.optString("originalformat", null);
        p.title = Flickr.text(json, "title", null);
        p.description = Flickr.text(json, "description", null);
        p.media = json.optString("media", "photo");
        p.license = json.optString("license", null);
        p.camera = json.optString("camera", null);
        p.views = json.optInt("views", -1);
        p.favorites = json.optInt("count_faves", -1);
        p.comments = json.has("count_comments") ? json.optInt("count_comments") : Integer.parseInt(Flickr.text(json, "comments", "0"));
        p.favorite = Flickr.flag(json, "isfavorite", false);
        JSONObject visibility = json.optJSONObject("visibility");
        p.publicFlag = Flickr.flag(visibility != null ? visibility : json, "ispublic", false);
        JSONObject usage = json.optJSONObject("usage");
        p.canDownload = Flickr.flag(usage != null ? usage : json, "candownload", Flickr.flag(json, "can_download", false));
        JSONObject dates = json.optJSONObject("dates");
        p.dateTaken = Flickr.date(dates != null ? dates.optString("taken") : json.optString("datetaken"));
        p.datePosted = Flickr.epoch(dates != null ? dates.optString("posted") : json.optString("dateupload"));
        p.dateAdded = Flickr.epoch(json.has("date_faved") ? json.optString("date_faved") : json.optString("dateadded"));
        Object tags = json.opt("tags");
        if (tags instanceof JSONObject) {
            JSONArray tagList = ((JSONObject) tags).optJSONArray("tag");
            p.hashtags = new String[tagList == null ? 0 : tagList.length()];
            for (int i = 0; i < p.hashtags.length; i++)
                p.hashtags[i] = tagList.getJSONObject(i).optString("raw", tagList.getJSONObject(i).optString("_content"));
        } else if (tags != null) {
            List<String> words = new ArrayList<String>();
            for (String tag : tags.toString().split(" "))
                if (tag.length() > 0)
                    words.add(tag);
            p.hashtags = words.toArray(new String[words.size()]);
        }
        JSONObject location = json.optJSONObject("location");
        JSONObject geo = location != null ? location : json;
        double latitude = geo.optDouble("latitude", 0), longitude = geo.optDouble("longitude", 0);
        if (latitude != 0 || longitude != 0)
            p.geoData = new GeoData((float) latitude, (float) longitude);
        p.mediumSize = size(json, "m");
        p.smallSize = json.has("url_n") ? size(json, "n") : size(json, "s");
        p.originalSize = size(json, "o");
        p.originalWidth = json.optInt("width_o", json.optInt("o_width"));
        p.originalHeight = json.optInt("height_o", json.optInt("o_height"));
        p.urlh = json.optString("url_h", null);
        p.urlk = json.optString("url_k", null);
        return p;
    }

    private static Size size(JSONObject json, String suffix) {
        if (!json.has("url_" + suffix))
            return null;
        Size size = new Size();
        size.source = json.optString("url_" + suffix);
        size.width = json.optInt("width_" + suffix);
        size.height = json.optInt("height_" + suffix);
        return size;
    }

    /**
     * Reads {"photos": {page, pages, perpage, total, photo: [...]}} or photosets.getPhotos'
     * {"photoset": {owner, ownername, ..., photo: [...]}} into a list made by the request tracker.
     */
    public static PagedList<Photo> createPhotoList(JSONObject root) throws JSONException {
        JSONObject photos = root.has("photos") ? root.getJSONObject("photos") : root.getJSONObject("photoset");
        PagedList<Photo> list = REST.getRequestTracker().newPhotoList();
        list.setPage(photos.optString("page"));
        list.setPages(photos.optString("pages"));
        list.setPerPage(photos.optString("perpage", photos.optString("per_page")));
        list.setTotal(photos.optString("total"));
        JSONArray items = photos.optJSONArray("photo");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!item.has("owner") && photos.has("owner"))
                item.put("owner", photos.get("owner")).putOpt("ownername", photos.opt("ownername"));
            list.add(createPhoto(item));
        }
        return list;
    }
}
