package kr.dratelio.view;

import com.googlecode.lantevel.photos.Photo;

import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.analytics.InflikrAnalytics;
import kr.dratelio.analytics.TrackerEvent;
import kr.dratelio.storage.DropboxManager;

/**
 * Uploads a photo dropped on the Dropbox action, off the main thread; the manager reports
 * progress and errors itself.
 */
class DropboxUploadRunnable implements Runnable {

    final InflikrActivity activity;
    final Photo photo;

    DropboxUploadRunnable(InflikrActivity activity, Photo photo) {
        this.activity = activity;
        this.photo = photo;
    }

    @Override
    public void run() {
        // Blocks for the upload, so run it only off the main thread. Only a reported success is
        // tracked as a share; failed uploads are not counted.
        if (DropboxManager.getInstance().uploadPhoto(activity, photo)) {
            InflikrAnalytics.getInstance().trackPhotoAction(photo, TrackerEvent.Share);
        }
    }
}
