/*
 * Resets the lightbox's zoom state when an animation ends: the content scale returns to 1, the
 * animator set and transition spring are dropped, zooming is cleared, details visibility is
 * recomputed and a redraw is requested.
 */
package kr.dratelio.view;

import android.animation.Animator;

class AnimationEndListener implements Animator.AnimatorListener {

    final InflikrLightboxView lightbox;
    final Runnable endAction;
    
    AnimationEndListener(InflikrLightboxView lightbox, Runnable finishAction) {
        this.lightbox = lightbox;
        endAction = finishAction;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        lightbox.contentScale = 1;
        lightbox.animatorSet = null;
        lightbox.zooming = false;
        lightbox.transitionSpring = null;
        lightbox.updateDetailsVisibility();
        lightbox.invalidate();
        
        // The end action is optional and runs only after the lightbox state above has been reset.
        if (endAction != null) {
            endAction.run();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

}
