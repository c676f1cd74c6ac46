// Stand-in for the photo-service client library: where a photo was taken.
package com.googlecode.lantevel.photos;

public class GeoData {
    private final float latitude, longitude;

    public GeoData(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public float getLatitude() { return latitude; }

    public float getLongitude() { return longitude; }
}
