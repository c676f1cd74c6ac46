// Stand-in for the photo-service client library: the contacts.* calls.
package com.googlecode.lantevel.contacts;

import com.googlecode.lantevel.Flickr;
import com.googlecode.lantevel.FlickrException;
import com.googlecode.lantevel.people.User;
import com.googlecode.lantevel.util.BuddyIconableList;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsInterface {
    private final Flickr flickr;

    public ContactsInterface(Flickr flickr) {
        this.flickr = flickr;
    }

    /** An empty contact list has no "contact" key: that JSONException ("No value for contact") reaches the caller. */
    public BuddyIconableList getList() throws FlickrException, IOException, JSONException {
        JSONObject contacts = flickr.call(false, "flickr.contacts.getList").getJSONObject("contacts");
        JSONArray items = contacts.getJSONArray("contact");
        BuddyIconableList list = Flickr.paging(new BuddyIconableList(), contacts);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Contact contact = new Contact(item.getString("nsid"));
            contact.update(item);
            contact.friend = Flickr.flag(item, "friend", false);
            contact.family = Flickr.flag(item, "family", false);
            list.add(contact);
        }
        return list;
    }

    public JSONObject add(User contact, boolean family, boolean friend) throws FlickrException, IOException, JSONException {
        return flickr.call(true, "flickr.contacts.add", "user_id", contact.getId(), "family", family ? 1 : 0, "friend", friend ? 1 : 0);
    }

    public JSONObject edit(User contact, boolean family, boolean friend) throws FlickrException, IOException, JSONException {
        return flickr.call(true, "flickr.contacts.edit", "user_id", contact.getId(), "family", family ? 1 : 0, "friend", friend ? 1 : 0);
    }

    public JSONObject remove(User contact) throws FlickrException, IOException, JSONException {
        return flickr.call(true, "flickr.contacts.remove", "user_id", contact.getId());
    }
}
