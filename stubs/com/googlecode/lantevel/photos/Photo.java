// Stand-in for the photo-service client library: a photo as the service describes it, plus the app's layout state.
package com.googlecode.lantevel.photos;

import com.googlecode.lantevel.people.User;

import java.util.Collection;
import java.util.Date;

import org.json.JSONObject;

public class Photo {
    String id, secret, server, farm, originalSecret, originalFormat, urlh, urlk, url, title, description, media, license, camera;
    User owner;
    int comments, favorites = -1, views = -1, originalWidth, originalHeight;
    boolean favorite, publicFlag, canDownload;
    Date dateTaken, datePosted, dateAdded;
    String[] hashtags;
    GeoData geoData;
    Size mediumSize, smallSize, originalSize;
    private Collection<Exif> exif;
    private JSONObject jsonObject;
    private String videoUrl;
    private boolean dropbox;
    private int position;
    private Photo next, prev;
    private final Photo[] left = new Photo[3], right = new Photo[3];
    private final float[] width = new float[3], height = new float[3], computedWith = new float[3];

    public Photo() {
    }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public User getOwner() { return owner; }

    public void setOwner(User owner) { this.owner = owner; }

    public String getSecret() { return secret; }

    public void setSecret(String secret) { this.secret = secret; }

    public String getServer() { return server; }

    public void setServer(String server) { this.server = server; }

    public String getFarm() { return farm; }

    public void setFarm(String farm) { this.farm = farm; }

    public String getOriginalSecret() { return originalSecret; }

    public String getOriginalFormat() { return originalFormat; }

    public String getUrlh() { return urlh; }

    public String getUrlk() { return urlk; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }

    public String getMedia() { return media; }

    public int getComments() { return comments; }

    public void setComments(int comments) { this.comments = comments; }

    public int getFavorites() { return favorites; }

    public void setFavorites(int favorites) { this.favorites = favorites; }

    public int getViews() { return views; }

    public boolean isFavorite() { return favorite; }

    public void setFavorite(boolean favorite) { this.favorite = favorite; }

    public boolean isPublicFlag() { return publicFlag; }

    public boolean canDownload() { return canDownload; }

    public Date getDateTaken() { return dateTaken; }

    public void setDateTaken(Date dateTaken) { this.dateTaken = dateTaken; }

    public Date getDatePosted() { return datePosted; }

    public Date getDateAdded() { return dateAdded; }

    public String getLicense() { return license; }

    public String[] getHashtags() { return hashtags; }

    public String getCamera() { return camera; }

    public GeoData getGeoData() { return geoData; }

    public Collection<Exif> getExif() { return exif; }

    public void setExif(Collection<Exif> exif) { this.exif = exif; }

    public Size getMediumSize() { return mediumSize; }

    public void setMediumSize(Size mediumSize) { this.mediumSize = mediumSize; }

    public Size getSmallSize() { return smallSize; }

    public Size getOriginalSize() { return originalSize; }

    public int getOriginalWidth() { return originalWidth; }

    public int getOriginalHeight() { return originalHeight; }

    /** The service's JSON this photo was made from; PhotoUtils.createPhoto makes it again. */
    public JSONObject getJsonObject() { return jsonObject; }

    public void setJsonObject(JSONObject jsonObject) { this.jsonObject = jsonObject; }

    public String getVideoUrl() { return videoUrl; }

    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }

    public boolean isDropbox() { return dropbox; }

    public void setDropbox(boolean dropbox) { this.dropbox = dropbox; }

    public Photo getNext() { return next; }

    public void setNext(Photo next) { this.next = next; }

    public Photo getPrev() { return prev; }

    public void setPrev(Photo prev) { this.prev = prev; }

    public Photo getLeft(int orientation) { return left[orientation]; }

    public void setLeft(int orientation, Photo photo) { left[orientation] = photo; }

    public Photo getRight(int orientation) { return right[orientation]; }

    public void setRight(int orientation, Photo photo) { right[orientation] = photo; }

    public int getPosition() { return position; }

    public void setPosition(int position) { this.position = position; }

    /** Records the row size the layout of this orientation is computed with. */
    public void setComputedWith(int orientation, float rowSize) { computedWith[orientation] = rowSize; }

    /** The laid-out width, scaled from the row size it was computed with to the given reference width. */
    public float getWidth(int orientation, float reference) { return scaled(width[orientation], orientation, reference); }

    public void setWidth(int orientation, float value) { width[orientation] = value; }

    public float getHeight(int orientation, float reference) { return scaled(height[orientation], orientation, reference); }

    public void setHeight(int orientation, float value) { height[orientation] = value; }

    private float scaled(float value, int orientation, float reference) {
        return computedWith[orientation] > 0 && reference > 0 ? value * reference / computedWith[orientation] : value;
    }
}
