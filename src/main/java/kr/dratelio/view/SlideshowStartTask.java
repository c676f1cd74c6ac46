/*
 * Starts a slideshow. It resets the step count, opens the lightbox on the given photo view if it
 * is not already showing, clears the pending tap flag, announces the interval in whole seconds,
 * resets the index and schedules the first slide. For example, a duration of 4500 ms is shown as
 * 4s. Any failure shows an error, cancels the slideshow and is reported.
 */
package kr.dratelio.view;

import java.util.logging.Level;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;

class SlideshowStartTask implements Runnable {

    final InflikrLightboxView lightbox;
    final InflikrSingleImageView photoView;
    
    SlideshowStartTask(InflikrLightboxView lightbox, InflikrSingleImageView photoView) {
        this.lightbox = lightbox;
        this.photoView = photoView;
    }
    
    @Override
    public void run() {
        try {
            lightbox.slideshowStep = 0;
            
            if (!lightbox.isShowing() && photoView != null) {
                lightbox.show2(photoView);
            }
            
            lightbox.slideshowTapPending = false;
            
            // Message the user
            InflikrApp.showMessage(R.string.startingSlideshow, Level.WARNING, InflikrApp.getSlideshowDuration() / 1000 + "s");
            
            lightbox.slideshowIndex = 0;
            
            // Start
            lightbox.scheduleSlideshow();
        }
        catch (Exception e) {
            InflikrApp.showMessage(R.string.unexpectedError, Level.WARNING);
            lightbox.cancelSlideshow();
            InflikrApp.reportError(e);
        }
    }

}
