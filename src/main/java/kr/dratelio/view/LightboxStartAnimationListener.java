/*
 * Listens to the lightbox opening animation. At start it hides the media controller and may begin
 * loading the current photo's original. At end it clears the animator set, the zooming flag and
 * the transition spring, and sets the content scale to endProgress.
 */
package kr.dratelio.view;

import android.animation.Animator;

import kr.dratelio.InflikrApp;
import kr.dratelio.activity.InflikrActivity;

class LightboxStartAnimationListener implements Animator.AnimatorListener {

    final InflikrLightboxView lightbox;
    final float endProgress;
    
    LightboxStartAnimationListener(InflikrLightboxView lightbox, float endProgress) {
        this.lightbox = lightbox;
        this.endProgress = endProgress;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        lightbox.mediaController.hide();
        
        try {
            // The original is loaded here only when none is in flight and the activity is
            // ready, which avoids a second request for the same photo.
            if (!lightbox.originalLoading && InflikrApp.isReady((InflikrActivity) lightbox.getContext())) {
                lightbox.loadOriginalIfAllowed(lightbox.currentPhoto);
            }
        }
        catch (Exception e) {
            // A failure while starting the original load is reported instead of thrown, so the
            // animation still proceeds.
            InflikrApp.reportError(e);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        lightbox.animatorSet = null;
        lightbox.zooming = false;
        lightbox.contentScale = endProgress;
        lightbox.transitionSpring = null;
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

}
