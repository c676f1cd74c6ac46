/*
 * Describes one image to fetch: the URL being loaded, the URL it started from, a cache key, the
 * requested size and quality, and mutable progress and cancellation state. The factory methods
 * build requests for a buddy icon, a photo, a user or a plain URL. When a fetch has to fall back,
 * next steps the size one rung up or down and hasNext says whether such a step remains.
 * ProgressInputStream adds to bytesRead and checks isCancelled on every read, so the caller and
 * the reading thread share one request object.
 */
package kr.dratelio.download;

import com.dropbox.client2.DropboxAPI;
import com.googlecode.lantevel.people.User;
import com.googlecode.lantevel.photos.Photo;
import com.googlecode.lantevel.util.BuddyIconable;

import kr.dratelio.cache2.AppLogger;

/**
 * Image Request object
 */
public class ImageRequest2 {
    /**
     * Set by each factory; in a request built by next it holds the URL of the previous step
     * instead.
     */
    private String cacheKey;
    private BuddyIconable buddyIcon;
    /**
     * Set by cancel and checked by ProgressInputStream before each read or skip.
     */
    private boolean cancelled;
    /**
     * The URL actually fetched; next replaces it, while originalUrl keeps the first one.
     */
    private String m_url;
    private Photo photo;
    private String originalUrl;
    /**
     * Chosen at creation and copied unchanged by next, so isCacheable, isResizable and
     * getDropboxSize judge by it, not by the current size.
     */
    private ImageSize initialSize;
    private ImageSize size;
    private ImageQuality quality;

    private int maxHeight = 2048;
    private int maxWidth = 2048;
    private long totalSize;
    private User user;
    private int sampleSize = 1;
    /**
     * Accumulated through addBytesRead; together with totalSize it drives getProgressPercent.
     */
    private long bytesRead = 0L;

    /**
     * Uses SmallSquare and Exact quality and sets neither photo nor user, so hasNext is false and
     * no fallback size is tried.
     */
    public static ImageRequest2 forBuddyIcon(BuddyIconable buddyIcon) {
        ImageRequest2 request = new ImageRequest2();
        request.buddyIcon = buddyIcon;
        request.initialSize = request.size = ImageSize.SmallSquare;
        request.quality = ImageQuality.Exact;
        request.m_url = request.size.iconUrl(buddyIcon);
        request.originalUrl = request.m_url;
        // Built from the size's string form, the kind and the id, so the same id under another
        // kind or size gets a separate entry.
        request.cacheKey = request.initialSize + "_buddy_" + buddyIcon.getId();
        return request;
    }

    public static ImageRequest2 forPhoto(Photo photo, ImageSize size, ImageQuality quality) {
        ImageRequest2 request = new ImageRequest2();
        request.photo = photo;
        request.size = size;
        request.initialSize = size;
        request.quality = quality;
        request.m_url = request.size.photoUrl(photo);
        request.originalUrl = request.m_url;
        request.cacheKey = request.initialSize + "_photo_" + request.photo.getId();
        return request;
    }

    public static ImageRequest2 forUser(User user, ImageSize size) {
        ImageRequest2 request = new ImageRequest2();
        request.user = user;
        request.size = size;
        request.initialSize = size;
        request.quality = ImageQuality.Lower;
        request.m_url = request.size.buddyIconUrl(user);
        request.originalUrl = request.m_url;
        request.cacheKey = request.initialSize + "_user_" + request.user.getId();
        return request;
    }

    /**
     * Leaves photo, user, size and quality unset, so hasNext is false and isCacheable is true
     * because a null initial size is not Original.
     */
    public static ImageRequest2 forUrl(String url, String cacheKey) {
        ImageRequest2 request = new ImageRequest2();
        request.m_url = url;
        request.originalUrl = url;
        request.cacheKey = cacheKey;
        return request;
    }

    public boolean startsWith(String s) {
        return m_url.startsWith(s);
    }

    public String getKey() {
        // Falls back to the text "(null)" so callers still get a non-null key.
        return originalUrl == null ? "(null)" : originalUrl;
    }

    public String getUrl() {
        return m_url;
    }

    /**
     * Builds the fallback request one size up for Greater quality and one size down otherwise,
     * keeping photo, user, initial size, original URL and quality. Call it only when hasNext is
     * true: at either end of ImageSize the index would leave the array.
     */
    public ImageRequest2 next() {
        ImageRequest2 next = new ImageRequest2();

        next.photo = photo;
        next.initialSize = initialSize;
        next.originalUrl = originalUrl;
        next.quality = quality;
        next.user = user;
        // The new cache key is the URL being replaced, not a size-based key.
        next.cacheKey = m_url;
        // A request with Lower quality gets the ImageSize constant whose ordinal is one less;
        // Greater gets the one whose ordinal is one more.
        next.size = quality == ImageQuality.Greater ?
                ImageSize.values()[size.ordinal() + 1] :
                ImageSize.values()[size.ordinal() - 1];

        // With neither a photo nor a user, m_url stays null.
        if (photo != null) {
            next.m_url = next.size.photoUrl(photo);
        } else if (user != null) {
            next.m_url = next.size.buddyIconUrl(user);
        }
        AppLogger.logDebug("InflikrUrl", "Next is " + next.size + ": " + next.m_url);
        return next;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    /**
     * Do we have a lower or greater quality ?
     */
    public boolean hasNext() {
        AppLogger.logDebug("InflikrUrl", "Does " + size + " has " + quality + " next ?");
        // Needs a photo or a user and a size; Greater may climb while below Large, Lower may
        // descend while above SmallSquare, and any other quality, such as Exact, never continues.
        return (photo != null || user != null) && size != null && (
                (size.ordinal() < ImageSize.Large.ordinal() && quality == ImageQuality.Greater) ||
                        (size.ordinal() > ImageSize.SmallSquare.ordinal() && quality == ImageQuality.Lower));
    }

    @Override
    public String toString() {
        return m_url;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public boolean isResizable() {
        // True for any URL containing "buddyicons", or when an initial size is set and is not
        // Original.
        return m_url.contains("buddyicons") ||
                (initialSize != null && initialSize.ordinal() != ImageSize.Original.ordinal());
    }

    public boolean isCacheable() {
        // Original size images are never kept in memory.
        return initialSize != ImageSize.Original;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public ImageSize getInitialSize() {
        return initialSize;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    public void addBytesRead(int bytesRead) {
        this.bytesRead += bytesRead;
    }

    public void setBytesRead(long bytesRead) {
        this.bytesRead = bytesRead;
    }

    public Photo getPhoto() {
        return photo;
    }

    public int getProgressPercent() {
        // Divides 100 by the total first, in float: with totalSize 2000 and bytesRead 500, 100 /
        // 2000 = 0.05, times 500 gives 25. A zero total returns 0 instead of dividing by zero.
        return totalSize == 0 ? 0 : (int) (100f / totalSize * bytesRead);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        // Only sets the flag; the next read or skip on a ProgressInputStream for this request
        // throws CancelledException.
        cancelled = true;
    }

    /**
     * Returns Dropbox equivalent flag, or null if none
     */
    public DropboxAPI.ThumbSize getDropboxSize() {
        DropboxAPI.ThumbSize thumbSize;
        // Maps each size to the nearest listed thumbnail: SmallSquare, LargeSquare and Thumbnail
        // share the 256 icon, and Large through Original all get the 1024x768 best fit.
        switch (initialSize) {
            case SmallSquare:
            case LargeSquare:
            case Thumbnail:
                thumbSize = DropboxAPI.ThumbSize.ICON_256x256;
                break;
            case Small:
                thumbSize = DropboxAPI.ThumbSize.BESTFIT_320x240;
                break;
            case Small2:
                thumbSize = DropboxAPI.ThumbSize.BESTFIT_480x320;
                break;
            case Medium:
                thumbSize = DropboxAPI.ThumbSize.BESTFIT_640x480;
                break;
            case Medium2:
            case Medium3:
                thumbSize = DropboxAPI.ThumbSize.BESTFIT_960x640;
                break;
            case Large:
            case Large2:
            case Large3:
            case Original:
                thumbSize = DropboxAPI.ThumbSize.BESTFIT_1024x768;
                break;
            default:
                // Any ImageSize constant not listed above yields null.
                thumbSize = null;
                break;
        }
        return thumbSize;
    }

}
