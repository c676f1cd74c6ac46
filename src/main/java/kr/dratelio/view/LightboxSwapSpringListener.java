/*
 * Animates a swipe between neighbouring photos. Each spring update moves the lightbox content
 * horizontally, and activation cancels any running animator set and marks the lightbox as swiping.
 * At rest it loads the medium image of the current photo and of the neighbour on the swipe's side,
 * checks the connection, refreshes metadata, clears the cache, zeroes the drag offset and records
 * the swap. The swiping flag is cleared both before that work and in finally, so it ends false
 * even if a step throws.
 */
package kr.dratelio.view;

import android.view.View;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;

import kr.dratelio.InflikrApp;
import kr.dratelio.analytics.InflikrAnalytics;
import kr.dratelio.analytics.TrackerEvent;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.load.CheckConnectionTask;

class LightboxSwapSpringListener implements SpringListener {

    final InflikrLightboxView lightbox;
    /**
     * A direction of -1 prepares the previous photo and 1 prepares the next; any other value loads
     * only the current photo.
     */
    final int direction;
    
    /**
     * Becomes true the first time the spring's value drops below 10, and stays true for the life
     * of this listener.
     */
    boolean reachedEdge;
    
    LightboxSwapSpringListener(InflikrLightboxView lightbox, int direction) {
        this.lightbox = lightbox;
        this.direction = direction;
        reachedEdge = false;
    }

    @Override
    public void onSpringUpdate(Spring spring) {
        lightbox.setContentX((float) spring.getCurrentValue());
        
        if (spring.getCurrentValue() < 10 && !reachedEdge) {
            reachedEdge = true;
        }
    }

    @Override
    public void onSpringAtRest(Spring spring) {
        lightbox.swiping = false;
        
        AppLogger.logDebug("InflikrLighboxView", "Swap at rest " + spring.getCurrentValue() + " " + 0.0F);
        
        try {
            // Display current photo
            lightbox.loadMedium(lightbox.currentPhoto);        
            
            // Both branches hide the panel that slid out before showing the prepared neighbour,
            // so that neighbour is drawn on a cleared view. swipeToNeighbor already swapped them.
            if (direction == -1) {
                lightbox.alternateDetailView.setVisibility(View.INVISIBLE);
                
                // Display prepared previous photo
                if (lightbox.prevPhoto != null) {
                    lightbox.loadMedium(lightbox.prevPhoto);
                }
            } else if (direction == 1) {
                lightbox.alternateDetailView.setVisibility(View.INVISIBLE);
                
                // Display prepared next photo
                if (lightbox.nextPhoto != null) {
                    lightbox.loadMedium(lightbox.nextPhoto);
                }
            }
            
            // Check if we still have a connection
            new CheckConnectionTask(lightbox.getContext()).execute();
    
            // Refresh metadata
            lightbox.refresh();
            
            lightbox.clearCache();
            
            // The drag offset returns to zero so the next drag starts from the settled position.
            lightbox.dragX = 0;
            
            // Track event
            InflikrAnalytics.getInstance().trackPhotoAction(lightbox.currentPhoto, TrackerEvent.LightboxSwap);
        }
        catch (Exception e) {
            InflikrApp.reportError(e);
        }
        finally {
            lightbox.swiping = false;
        }
    }

    @Override
    public void onSpringActivate(Spring spring) {
        try {
            if (lightbox.animatorSet != null) {
                lightbox.animatorSet.cancel();
            }
            
            lightbox.swiping = true;
        }
        catch (Exception e) {
            InflikrApp.reportError(e);
        }
    }

    @Override
    public void onSpringEndStateChange(Spring spring) {
        
    }

}
