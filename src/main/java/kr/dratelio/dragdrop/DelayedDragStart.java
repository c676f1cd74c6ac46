/*
 * Runs 200 ms after a down event, posted by DragAndDropListener, and starts the drag only if the
 * press is still a single untouched-off pointer that has stayed within slop. When the gesture
 * began on the overlay, it also fades that overlay out, and HideOnEndListener sets it to GONE once
 * the fade ends.
 */
package kr.dratelio.dragdrop;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache2.AppLogger;

class DelayedDragStart implements Runnable {
    final DragAndDropListener dragAndDropListener;
    final int historySize;
    final MotionEvent event;
    final View view;
    final boolean isUser ;
    final Bitmap bitmap;
    DelayedDragStart(DragAndDropListener dragAndDropListener, int historySize, MotionEvent event, View v, boolean user, Bitmap bitmap) {

        this.dragAndDropListener = dragAndDropListener;
        this.historySize = historySize;
        this.event = event;
        this.view = v;
        this.isUser = user;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // historySize equal to pendingHistory means no later event, such as a move out of slop, has
        // cancelled this gesture; event is a copy of the down event, which the framework recycles.
        if (!dragAndDropListener.released && historySize == dragAndDropListener.pendingHistory && dragAndDropListener.isWithinTapSlop(event, view, isUser) && !dragAndDropListener.multiTouch && event.getPointerCount() == 1) {
            AppLogger.logDebug("InflikrDragAndDropListener", "Sharing activated after 200ms");
            if(dragAndDropListener.startedOnTarget){
                InflikrApp.onHelperDragStarted();
                // The cast requires the view's context to be an InflikrActivity.
                View focusView = ((InflikrActivity)view.getContext()).findViewById(R.id.toucheContainer);
                if(focusView != null) {

                    InflikrApp.sendEvent("inflikr","button","dndHelper",null);
                    // Fades the overlay from opaque to clear over 200 ms.
                    ObjectAnimator animation = ObjectAnimator.ofFloat(focusView, "alpha", 1f, 0f).setDuration(200);
                    animation.addListener(new HideOnEndListener(this,focusView));
                    animation.start();
                }
            }
            // The drag starts whether or not the overlay view was found.
            dragAndDropListener.activateDrag(view, event, isUser, bitmap);}
    }
}
