// Stand-in for the photo-service client library: anything shown with a buddy icon (user, group, set...).
package com.googlecode.lantevel.util;

public interface BuddyIconable {
    String getId();

    String getName();

    int getIconFarm();

    int getIconServer();

    String getBuddyIconUrl();
}
