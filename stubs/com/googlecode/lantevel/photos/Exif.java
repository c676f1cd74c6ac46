// Stand-in for the photo-service client library: one EXIF tag of a photo.
package com.googlecode.lantevel.photos;

public class Exif {
    String tag, raw;

    public String getTag() { return tag; }

    public String getRaw() { return raw; }
}
