// Stand-in for the photo-service client library: the API root that sends the service's REST calls.
package com.googlecode.lantevel;

import com.googlecode.lantevel.activity.ActivityInterface;
import com.googlecode.lantevel.commons.CommonsInterface;
import com.googlecode.lantevel.contacts.ContactsInterface;
import com.googlecode.lantevel.favorites.FavoritesInterface;
import com.googlecode.lantevel.groups.GroupsInterface;
import com.googlecode.lantevel.groups.pools.PoolsInterface;
import com.googlecode.lantevel.interestingness.InterestingnessInterface;
import com.googlecode.lantevel.oauth.OAuth;
import com.googlecode.lantevel.oauth.OAuthInterface;
import com.googlecode.lantevel.people.PeopleInterface;
import com.googlecode.lantevel.photos.Photo;
import com.googlecode.lantevel.photos.PhotoUtils;
import com.googlecode.lantevel.photos.PhotosInterface;
import com.googlecode.lantevel.photos.comments.CommentsInterface;
import com.googlecode.lantevel.photosets.PhotosetsInterface;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Flickr {
    public static final String PATH = "/services/rest/";
    private final String apiKey;
    private final String sharedSecret;
    private final REST transport;
    private final PhotosInterface photos = new PhotosInterface(this);
    private final InterestingnessInterface interestingness = new InterestingnessInterface(this);
    private final PoolsInterface pools = new PoolsInterface(this);
    private final PeopleInterface people = new PeopleInterface(this);
    private final GroupsInterface groups = new GroupsInterface(this);
    private final ContactsInterface contacts = new ContactsInterface(this);
    private final FavoritesInterface favorites = new FavoritesInterface(this);
    private final CommentsInterface comments = new CommentsInterface(this);
    private final PhotosetsInterface photosets = new PhotosetsInterface(this);
    private final ActivityInterface activity = new ActivityInterface(this);
    private final CommonsInterface commons = new CommonsInterface(this);
    private final OAuthInterface oauth = new OAuthInterface(this);

    public Flickr(String apiKey, String sharedSecret, REST transport) {
        this.apiKey = apiKey;
        this.sharedSecret = sharedSecret;
        this.transport = transport;
    }

    public String getApiKey() { return apiKey; }

    public String getSharedSecret() { return sharedSecret; }

    public REST getTransport() { return transport; }

    public PhotosInterface getPhotosInterface() { return photos; }

    public InterestingnessInterface getInterestingnessInterface() { return interestingness; }

    public PoolsInterface getPoolsInterface() { return pools; }

    public PeopleInterface getPeopleInterface() { return people; }

    public GroupsInterface getGroupsInterface() { return groups; }

    public ContactsInterface getContactsInterface() { return contacts; }

    public FavoritesInterface getFavoritesInterface() { return favorites; }

    public CommentsInterface getCommentsInterface() { return comments; }

    public PhotosetsInterface getPhotosetsInterface() { return photosets; }

    public ActivityInterface getActivityInterface() { return activity; }

    public CommonsInterface getCommonsInterface() { return commons; }

    public OAuthInterface getOAuthInterface() { return oauth; }

    /**
     * Calls a REST method with name/value pairs (null values are left out), signed when the
     * thread's RequestContext holds an OAuth. Writes go by POST and ask for plain JSON themselves.
     */
    public JSONObject call(boolean post, String method, Object... args) throws FlickrException, IOException, JSONException {
        List<Parameter> params = new ArrayList<Parameter>();
        params.add(new Parameter("method", method));
        params.add(new Parameter("api_key", apiKey));
        for (int i = 0; i < args.length; i += 2) {
            if (args[i + 1] != null)
                params.add(new Parameter((String) args[i], args[i + 1]));
        }
        if (post) {
            params.add(new Parameter("format", "json"));
            params.add(new Parameter("nojsoncallback", "1"));
        }
        OAuth auth = RequestContext.getRequestContext().getOAuth();
        if (auth != null)
            oauth.sign(post, PATH, params, auth.getToken());
        return send(post, PATH, params);
    }

    public JSONObject send(boolean post, String path, List<Parameter> params) throws FlickrException, IOException, JSONException {
        Response response = post ? transport.post(path, params) : transport.get(path, params);
        if (response.isError())
            throw new FlickrException(response.getErrorCode(), response.getErrorMessage());
        RequestTracker tracker = REST.getRequestTracker();
        if (tracker != null && tracker.needPersist())
            tracker.persist(response.getData());
        return response.getData();
    }

    /** A photo-list call: extras joined by commas, zero paging values left out. */
    public PagedList<Photo> photoList(String method, Set<String> extras, int perPage, int page, Object... args) throws FlickrException, IOException, JSONException {
        Object[] all = new Object[args.length + 6];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "extras";
        all[args.length + 1] = extras == null ? null : String.join(",", extras);
        all[args.length + 2] = "per_page";
        all[args.length + 3] = perPage > 0 ? perPage : null;
        all[args.length + 4] = "page";
        all[args.length + 5] = page > 0 ? page : null;
        return PhotoUtils.createPhotoList(call(false, method, all));
    }

    public static <T extends SearchResultList<?>> T paging(T list, JSONObject json) {
        list.setPage(json.optString("page"));
        list.setPages(json.optString("pages"));
        list.setPerPage(json.optString("perpage", json.optString("per_page")));
        list.setTotal(json.optString("total"));
        return list;
    }

    /** A text value, given plain or as {"_content": ...}. */
    public static String text(JSONObject json, String key, String fallback) {
        Object value = json.opt(key);
        if (value instanceof JSONObject)
            return ((JSONObject) value).optString("_content", fallback);
        return value == null || value == JSONObject.NULL ? fallback : value.toString();
    }

    /** A flag given as 0/1, "0"/"1" or a boolean. */
    public static boolean flag(JSONObject json, String key, boolean fallback) {
        Object value = json.opt(key);
        if (value instanceof Boolean)
            return (Boolean) value;
        return value == null ? fallback : "1".equals(value.toString());
    }

    /** A date given in epoch seconds. */
    public static Date epoch(String seconds) {
        return seconds == null || seconds.length() == 0 ? null : new Date(Long.parseLong(seconds) * 1000L);
    }

    /** A date given as "yyyy-MM-dd HH:mm:ss". */
    public static Date date(String value) {
        try {
            return value == null || value.length() == 0 ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
