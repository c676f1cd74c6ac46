// Stand-in for the photo-service client library: a set (album) of a user's photos.
package com.googlecode.lantevel.photosets;

import com.googlecode.lantevel.people.User;
import com.googlecode.lantevel.photos.Photo;
import com.googlecode.lantevel.util.BuddyIconable;

import java.util.Date;

public class Photoset implements BuddyIconable {
    String id, name;
    User owner;
    int photoCount, flickrOrder, iconFarm, iconServer;
    Date dateCreated, dateUpdated;
    Photo primaryPhoto;

    public String getId() { return id; }

    public String getName() { return name; }

    public User getOwner() { return owner; }

    public int getPhotoCount() { return photoCount; }

    /** The place of the set in the service's own order. */
    public int getFlickrOrder() { return flickrOrder; }

    public Date getDateCreated() { return dateCreated; }

    public Date getDateUpdated() { return dateUpdated; }

    public Photo getPrimaryPhoto() { return primaryPhoto; }

    public int getIconFarm() { return iconFarm; }

    public int getIconServer() { return iconServer; }

    /** The primary photo's 75 px square. */
    public String getBuddyIconUrl() {
        return "http://farm" + primaryPhoto.getFarm() + ".staticflickr.com/" + primaryPhoto.getServer() + "/" + primaryPhoto.getId() + "_"
                + primaryPhoto.getSecret() + "_s.jpg";
    }
}
