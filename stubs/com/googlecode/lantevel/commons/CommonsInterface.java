// Stand-in for the photo-service client library: the commons.* calls.
package com.googlecode.lantevel.commons;

import com.googlecode.lantevel.Flickr;
import com.googlecode.lantevel.FlickrException;
import com.googlecode.lantevel.util.BuddyIconableList;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonsInterface {
    private final Flickr flickr;

    public CommonsInterface(Flickr flickr) {
        this.flickr = flickr;
    }

    public BuddyIconableList getInstitutions() throws FlickrException, IOException, JSONException {
        JSONObject institutions = flickr.call(false, "flickr.commons.getInstitutions").getJSONObject("institutions");
        BuddyIconableList list = Flickr.paging(new BuddyIconableList(), institutions);
        JSONArray items = institutions.optJSONArray("institution");
        for (int i = 0; items != null && i < items.length(); i++) {
            Institution institution = new Institution();
            institution.id = items.getJSONObject(i).getString("nsid");
            institution.name = Flickr.text(items.getJSONObject(i), "name", institution.id);
            list.add(institution);
        }
        return list;
    }
}
