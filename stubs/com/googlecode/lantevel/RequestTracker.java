// Stand-in for the photo-service client library: hooks the app sets to watch requests and make photo lists.
package com.googlecode.lantevel;

import com.googlecode.lantevel.photos.Photo;

import org.json.JSONObject;

public interface RequestTracker {
    void onSend(String path, String params);

    void persist(JSONObject response);

    void persistNext(String key, String[] args);

    boolean needPersist();

    PagedList<Photo> newPhotoList();
}
