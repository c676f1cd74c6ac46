// Stand-in for the photo-service client library: one size of a photo (label, source URL, pixels).
package com.googlecode.lantevel.photos;

public class Size {
    String label, source;
    int width, height;

    public Size() {
    }

    public String getLabel() { return label; }

    public String getSource() { return source; }

    public int getWidth() { return width; }

    public void setWidth(int width) { this.width = width; }

    public int getHeight() { return height; }

    public void setHeight(int height) { this.height = height; }
}
