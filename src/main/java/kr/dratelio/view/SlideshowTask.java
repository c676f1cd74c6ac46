/*
 * Runs one slideshow step. While the slideshow runs, it advances by a simulated leftward fling. It
 * ends the show when there is no current photo, next photo or bounds, after more than 50 steps
 * while roaming, or after more than 250 steps. Whatever happens, finally clears slideshowRunnable
 * under the lightbox lock if it still refers to this task.
 */
package kr.dratelio.view;

import android.graphics.RectF;

import com.googlecode.lantevel.photos.Photo;

import java.util.logging.Level;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.load.CheckConnectionTask;

class SlideshowTask implements Runnable {

    final InflikrLightboxView lightbox;
    
    SlideshowTask(InflikrLightboxView lightbox) {
        this.lightbox = lightbox;
    }
    
    @Override
    public void run() {
        try {
            // A task that runs after the slideshow has stopped does nothing except the cleanup in
            // finally.
            if (lightbox.slideshowRunning) {
                Photo photo = lightbox.currentPhoto;
                RectF bounds = lightbox.centerRect;
                
                // No next photo to show: end the slideshow
                if (photo == null || photo.getNext() == null || bounds == null) {
                    InflikrApp.showMessage(R.string.slideShowEnded, Level.WARNING);
                    AppLogger.logDebug("InflikrLighboxView", "Stopping slideshow 3");
                    lightbox.cancelSlideshow();
                }
                else {
                    // The current left edge is recorded before the swipe moves the content.
                    lightbox.slideshowStartX = bounds.left;
                    lightbox.slideshowStep += 1;
                    // A large leftward fling velocity passes the swap threshold, so the next photo
                    // comes up.
                    lightbox.swipeToNeighbor(0.0F, -7000.0F);
                    
                    // The roaming limit is checked first. While roaming, step 51 stops the show;
                    // otherwise the show stops at step 251.
                    if (lightbox.slideshowStep > 50 && InflikrApp.isRoaming()) {
                        InflikrApp.showMessage(R.string.slideShowRoaming, Level.WARNING);
                        lightbox.cancelSlideshow();
                        AppLogger.logDebug("InflikrLighboxView", "Stopping slideshow 1");
                    }
                    else if (lightbox.slideshowStep > 250) {
                        InflikrApp.showMessage(R.string.slideShowWifi, Level.WARNING);
                        lightbox.cancelSlideshow();
                        AppLogger.logDebug("InflikrLighboxView", "Stopping slideshow 2");
                    }
                    else {
                        // Check network connection
                        new CheckConnectionTask(lightbox.getContext()).execute();
                    }
                }
            }
        }
        finally {
            synchronized (lightbox) {
                // This is an identity check, so a newer task that is already scheduled is not
                // cleared by this one.
                if (lightbox.slideshowRunnable == this) {
                    lightbox.slideshowRunnable = null;
                }
            }
        }
    }

}
