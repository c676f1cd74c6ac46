// Stand-in for the photo-service client library: a photo (or set) with recent activity.
package com.googlecode.lantevel.activity;

import java.util.ArrayList;
import java.util.List;

public class Item {
    String type, id, title, owner, secret, server, farm;
    int faves, comments;
    final List<Event> events = new ArrayList<Event>();

    public String getType() { return type; }

    public String getId() { return id; }

    public String getTitle() { return title; }

    public String getOwner() { return owner; }

    public String getSecret() { return secret; }

    public String getServer() { return server; }

    public String getFarm() { return farm; }

    public int getFaves() { return faves; }

    public int getComments() { return comments; }

    public List<Event> getEvents() { return events; }
}
