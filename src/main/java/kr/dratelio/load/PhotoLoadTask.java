/*
 * Adds a video URL to a Photo by requesting the photo's available sizes from Flickr and picking a
 * playback source, then returns the same Photo object. loadPhoto turns failures into results: null
 * for a missing photo or a network error, and the shared ERROR_PHOTO sentinel for anything else.
 * runInBackground converts the task parameters to strings, but loadPhoto reads only the photo
 * given to the constructor.
 */
package kr.dratelio.load;

import android.content.Context;

import com.googlecode.lantevel.FlickrException;
import com.googlecode.lantevel.RequestContext;
import com.googlecode.lantevel.photos.Photo;
import com.googlecode.lantevel.photos.Size;

import java.io.IOException;
import java.util.Iterator;

import kr.dratelio.InflikrApp;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.InflikrTask;

/**
 * Inflikr task to load a single Photo
 */
public abstract class PhotoLoadTask extends InflikrTask {

    /**
     * Four distinct shared instances, so a result can be recognized by reference; of these,
     * loadPhoto returns only ERROR_PHOTO.
     */
    public static final Photo PLACEHOLDER_PHOTO = new Photo();
    public static final Photo LOADING_PHOTO = new Photo();
    public static final Photo ERROR_PHOTO = new Photo();
    public static final Photo EMPTY_PHOTO = new Photo();

    private Photo photo;

    public PhotoLoadTask(Context ctx, Photo photo) {
        super(ctx);
        this.photo = photo;

    }
    @Override
    protected String getName() {
        return "InflikrLoadPhotoTask";
    }

    @Override
    protected void doWork() {
    }

    @Override
    protected int getTimingSampleRate() {
        return 10;
    }

    protected Photo loadPhoto(String... args) {
        Photo ans = null;
        try {
            try {
                if (InflikrApp.isLoggedIn()) {
                    RequestContext.getRequestContext().setOAuth(InflikrApp.getOAuth(null));
                }
                // A null photo skips the request and is returned as null.
                if (photo != null) {
                    Iterator<Size> i = InflikrApp.getFlickr().getPhotosInterface().getSizes(photo.getId()).iterator();
                    while (i.hasNext()) {
                        Size size = i.next();
                        AppLogger.logDebug("InflikrLoadPhotoTask",
                                "Prepare for video, got size : " + size.getLabel() + ":" + size.getSource());
                        // In mobile mode, the first source containing "play/mobile" is taken and
                        // the loop stops. Otherwise, each "play/site" source overwrites the URL
                        // until a "play/hd" source is set and ends the loop, so HD wins whenever
                        // it is present. Example: site then hd gives hd, site alone gives site,
                        // and no match leaves the URL unchanged.
                        if (InflikrApp.useMobileVideo()) {
                            if (size.getSource() != null && size.getSource().contains("play/mobile")) {
                                AppLogger.logDebug("InflikrLoadPhotoTask",
                                        "Prepare for video, GO size : " + size.getLabel() + ":" + size.getSource());
                                photo.setVideoUrl(size.getSource());
                                break;
                            }
                        }
                        else {
                            if (size.getSource() != null && size.getSource().contains("play/site")) {
                                AppLogger.logDebug("InflikrLoadPhotoTask",
                                        "Prepare for video, GO size : " + size.getLabel() + ":" + size.getSource());
                                photo.setVideoUrl(size.getSource());
                            }
                            if (size.getSource() != null && size.getSource().contains("play/hd")) {
                                AppLogger.logDebug("InflikrLoadPhotoTask",
                                        "Prepare for video, GO size : " + size.getLabel() + ":" + size.getSource());
                                photo.setVideoUrl(size.getSource());
                                break;
                            }
                        }
                    }
                }
                // Reached only when the size request succeeds; the result is the constructor's
                // photo, now possibly with a video URL.
                ans = photo;
            } catch (FlickrException e) {
                // A "Photo not found" message leaves ans null instead of reporting an error.
                if (e.getErrorMessage() != null && e.getErrorMessage().contains("Photo not found")) {
                    // photo not found: no result
                }
                else {
                    AppLogger.logThrowable("InflikrLoadPhotoTask", e);
                    InflikrApp.reportError(e);
                    ans = ERROR_PHOTO;
                }
            } catch (IOException e) {
                // A network error is reported separately and also returns null.
                InflikrApp.reportNetworkError(e);
            } catch (Exception t) {
                AppLogger.logThrowable("InflikrLoadPhotoTask", t);
                InflikrApp.reportError(t);
                ans = ERROR_PHOTO;
            }
        } catch (Throwable t) {
            // Catches Errors and anything else the inner catches do not, and returns ERROR_PHOTO.
            InflikrApp.reportError(t);
            ans = ERROR_PHOTO;
        }
        return ans;
    }

    @Override
    protected Object runInBackground(Object[] params) {
        return loadPhoto(java.util.Arrays.copyOf(params, params.length, String[].class));
    }
}
