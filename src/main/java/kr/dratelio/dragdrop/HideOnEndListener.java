/*
 * Sets the view it is given to GONE when its animation ends, so the overlay that DelayedDragStart
 * faded out leaves the layout. The start, cancel and repeat callbacks do nothing.
 */
package kr.dratelio.dragdrop;

import android.animation.Animator;
import android.view.View;

class HideOnEndListener implements Animator.AnimatorListener {
    final DelayedDragStart delayedDragStart;
    final View view;

    HideOnEndListener(DelayedDragStart delayedDragStart, View focusView) {
        this.delayedDragStart = delayedDragStart;
        this.view = focusView;
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        view.setVisibility(View.GONE);

    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
