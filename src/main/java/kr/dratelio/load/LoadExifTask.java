/*
 * Loads EXIF data for a photo in the background, stores it on that Photo, and passes the same
 * Photo to the subclass's onPhotoLoaded through deliverResult. The outcome is read from the photo:
 * a real collection, the shared noExif when Flickr returns null, or the shared deniedExif when
 * access is refused or the photo is gone.
 */
package kr.dratelio.load;

import android.content.Context;

import com.googlecode.lantevel.FlickrException;
import com.googlecode.lantevel.photos.Exif;
import com.googlecode.lantevel.photos.Photo;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

import kr.dratelio.InflikrApp;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.InflikrTask;

public abstract class LoadExifTask extends InflikrTask {

    /**
     * These are two distinct shared sentinels, so a reference check tells refused access apart
     * from absent data.
     */
    public static final Collection<Exif> deniedExif = new LinkedList<Exif>();
    public static final Collection<Exif> noExif = new LinkedList<Exif>();

    private Photo photo;

    @Override
    protected Object runInBackground(Object[] params) {
        return loadExif(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    protected abstract void onPhotoLoaded(Photo p);

    @Override
    protected void deliverResult(Object result) {
        deliverPhoto((Photo) result);
    }

    @Override
    protected String getName() {
        return "InflikrLoadExifTask";
    }

    public LoadExifTask(Photo photo, Context context) {
        super(context);
        this.photo = photo;
    }

    protected Photo loadExif(String... params) {
        try {
            Collection<Exif> exifs = InflikrApp.getFlickr().getPhotosInterface().getExif(photo.getId(), photo.getSecret());
            exifs = exifs == null ? noExif : exifs;
            photo.setExif(exifs);
        } catch (FlickrException ex) {
            // Permission or not-found errors are expected: the photo gets deniedExif, and its
            // owner, if any, is flagged with setExitPrivate(true). Other Flickr errors are
            // reported and leave the photo's exif as it was.
            if (ex.getMessage() != null && (ex.getMessage().contains("Permission denied") || ex.getMessage().contains("Photo not found"))) {
                AppLogger.logDebug(getName(), "Exif not available : " + ex.getMessage());
                photo.setExif(deniedExif);
                if (photo.getOwner() != null) {
                    photo.getOwner().setExitPrivate(true);
                }
            } else {
                AppLogger.logDebug(getName(), "Exif error : " + ex.getMessage());
                InflikrApp.reportError(ex);
            }
        } catch (IOException ex) {
            InflikrApp.reportNetworkError(ex);
        } catch (Throwable ex) {
            InflikrApp.reportError(ex);
        }
        // The photo is returned even after an error, so onPhotoLoaded always runs with it.
        return photo;
    }

    protected final void deliverPhoto(Photo result) {
        onPhotoLoaded(result);
    }
}
