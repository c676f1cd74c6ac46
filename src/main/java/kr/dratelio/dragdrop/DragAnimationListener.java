/*
 * Completes activateDrag. It makes the drop view visible as the fade-in starts and, when the fade
 * ends, hands it the source view, the bitmap, the raw touch position and isUser. If that hand-off
 * returns true, a screen view named after the activity's screen plus "/actions" is sent. If it
 * returns false, an exception naming the view is logged.
 */
package kr.dratelio.dragdrop;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import kr.dratelio.InflikrApp;
import kr.dratelio.activity.InflikrActivity;

class DragAnimationListener implements Animation.AnimationListener {
    final DragAndDropListener dragAndDropListener;
    final View view;
    final Bitmap bitmap;
    final MotionEvent event;
    final boolean isUser ;
    DragAnimationListener(DragAndDropListener dragAndDropListener, View v, Bitmap bitmap, MotionEvent event, boolean user) {

        this.dragAndDropListener = dragAndDropListener;
        this.view = v;
        this.bitmap = bitmap;
        this.event = event;
        this.isUser = user;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        dragAndDropListener.dropView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The raw coordinates are read when the fade ends, 200 ms after the drag was activated.
        if (dragAndDropListener.dropView.setSource(view, bitmap, event.getRawX(), event.getRawY(), isUser)) {
            InflikrApp.sendView(((InflikrActivity)view.getContext()).buildScreenName()+"/actions");
        } else {
            InflikrApp.logException(new NullPointerException("cannot set source on m_dropable using " + view + " isUser="+isUser));
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
