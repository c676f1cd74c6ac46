package kr.dratelio.view;

import android.animation.Animator;

/**
 * Ends the animation of animateToCenter: the photo is back at scale 1 in its fitted rect, so the
 * zoom state it set up is cleared, as finishZoom does.
 */
class ResetAnimatorListener implements Animator.AnimatorListener {

    final InflikrLightboxView lightbox;

    ResetAnimatorListener(InflikrLightboxView lightbox) {
        this.lightbox = lightbox;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The animator drives setContentScale, which does not store the scale.
        lightbox.contentScale = 1f;
        // LightboxTouchListener ignores moves while isScaling is set. Clearing it lets drags work
        // again.
        lightbox.scaleFocusRect = null;
        lightbox.isScaling = false;
        lightbox.invalidate();
    }

    /**
     * A cancelled reset leaves contentScale, scaleFocusRect and isScaling as they were.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
    }
}
