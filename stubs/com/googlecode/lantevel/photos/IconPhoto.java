// Stand-in for the photo-service client library: a photo that stands for an icon.
package com.googlecode.lantevel.photos;

public class IconPhoto extends Photo {
}
