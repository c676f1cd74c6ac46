/*
 * Turns a held press on a photo, the lightbox or a list header into a drag onto the drop view. A
 * down event records its position and history size and posts DelayedDragStart for 200 ms later. A
 * move that stays within slop after those 200 ms can start the drag sooner, while any other event
 * cancels the pending start by setting pendingHistory to -1. Once the drag is active, every event
 * goes straight to dropView. activateDrag fades the drop view in, and DragAnimationListener hands
 * it the source when the fade ends. The package-visible fields form state that DelayedDragStart
 * reads on the main handler.
 */
package kr.dratelio.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.view.InflikrDraggableActionView;
import kr.dratelio.view.InflikrLightboxView;
import kr.dratelio.view.InflikrListHeaderView;
import kr.dratelio.view.InflikrSingleImageView;

public class DragAndDropListener implements View.OnTouchListener {
    /**
     * Looked up in activateDrag, and null until the first drag.
     */
    InflikrDraggableActionView dropView;
    boolean multiTouch = false;
    /**
     * history size at the last down event, -1 once the gesture can no longer start a drag
     */
    int pendingHistory;
    /**
     * set once a drag has been activated
     */
    private boolean dragActive;
    /**
     * set when the pointer is lifted
     */
    boolean released;
    private float downX, downY;

    /**
     * True when the last down landed on the R.id.touche overlay. While set, the slop check always
     * passes and onTouch returns true.
     */
    boolean startedOnTarget = false;
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        View view;
        if(v.getId()== R.id.touche){
            // touches on the overlay act on the lightbox
            view = InflikrLightboxView.getInstance();
        }else{
            view = v;
        }
        AppLogger.logDebug("InflikrDragAndDropListener", "DnD Got pointer  "
                + event.getAction() + " " + event.getPointerCount());
        if (dragActive && dropView != null && dropView.getVisibility() == View.VISIBLE) {
            // The rest of a drag begun in another window (the profile popup) stays with that window
            // instead of reaching the activity: it goes on to the drop view from here.
            return dropView.onTouchEvent(event);
        }
        // Recomputed on every event, and reset to false again on a down that has a bitmap to drag.
        this.multiTouch = event.getPointerCount() > 1;

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            startedOnTarget = v.getId() == R.id.touche;
        }
        if(event.getAction() == MotionEvent.ACTION_UP){
            released = true;
            // A lift does not touch pendingHistory. DelayedDragStart sees released and does
            // nothing.
            return false;
        }else if (!(view instanceof InflikrSingleImageView)
                && !(view instanceof InflikrLightboxView)
                && !(view instanceof InflikrListHeaderView)
                || event.getPointerCount() != 1) {
            // A view of another type, or more than one pointer, cancels the pending start.
            pendingHistory = -1;
        } else {
            // isUser tells whether the touch hit the user picture. It decides which bitmap is
            // dragged and which slop applies.
            boolean isUser = hasDragContent(view, event);
            Bitmap bitmap = getDragBitmap(view, event);
            if (bitmap != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    released = false;
                    multiTouch = false;
                    dragActive = false;
                    downX = event.getRawX();
                    downY = event.getRawY();
                    pendingHistory = event.getHistorySize();
                    final int historySize = event.getHistorySize();
                    // The start is posted to the main handler with a 200 ms delay.
                    ViewUtils.getMainHandler().postDelayed(new DelayedDragStart(this,historySize,MotionEvent.obtain(event),view,isUser,bitmap), 200);
                    // Returning true on down keeps the rest of the gesture for the overlay and
                    // list headers.
                    return startedOnTarget ||view instanceof InflikrListHeaderView;
                } else {
                    // Example: a move 250 ms after down, 5 px from the down point, carrying 2
                    // history samples and one pointer, starts the drag at once. If it carried 3 or
                    // more samples, it would leave the start to DelayedDragStart.
                    if (!dragActive && isWithinTapSlop(event, view, isUser) && event.getAction() == MotionEvent.ACTION_MOVE && event.getHistorySize() < 3 && event.getEventTime() - event.getDownTime() > 200 && !multiTouch ) {
                        AppLogger.logDebug("InflikrDragAndDropListener", "Sharing activated on move");
                        if(startedOnTarget){
                            InflikrApp.onHelperDragStarted();
                        }
                        activateDrag(view, event, isUser, bitmap);
                        return true;
                    }else  if (event.getAction() != MotionEvent.ACTION_MOVE || !isWithinTapSlop(event, view, isUser)){
                        // Any event other than a move within slop, such as cancel, drops the pending start.
                        pendingHistory = -1;
                    }
                    return startedOnTarget;
                }
            }else{
                pendingHistory = -1;
            }
        }

        return startedOnTarget;
    }

    private boolean hasDragContent(View view, MotionEvent event) {
        // True only when the touch hits the user picture: inside the photo of a single image,
        // within the lightbox touch area, or on a header that has a tag and a user image.
        return view instanceof InflikrSingleImageView ? ((InflikrSingleImageView)view).isTouchInPhoto(event) :
                view instanceof InflikrLightboxView ? ((InflikrLightboxView)view).containsTouch(event)
                        : view instanceof InflikrListHeaderView && view.getTag() != null && ((InflikrListHeaderView)view).getUserImage()!=null;
    }

    private Bitmap getDragBitmap(View view, MotionEvent event) {
        // Returns the user bitmap when the touch hits the user picture. Otherwise it returns the
        // main or center image, or null for a header without a user image, and null means there is
        // nothing to drag.
        return view instanceof InflikrSingleImageView ? (((InflikrSingleImageView)view).isTouchInPhoto(event) ? ((InflikrSingleImageView)view).getUserBitmap() : ((InflikrSingleImageView)view).getBitmap()) :
                view instanceof InflikrLightboxView ? (((InflikrLightboxView)view).containsTouch(event) ? ((InflikrLightboxView)view).getUserBitmap()
                        : ((InflikrLightboxView)view).getCenterBitmap())
                        : view instanceof InflikrListHeaderView && view.getTag() != null && ((InflikrListHeaderView)view).getUserImage()!=null ? ((InflikrListHeaderView)view).getUserImage()
                        :null;
    }

    /**
     * True when the pointer stayed near its down position, always true when the
     * gesture started on the overlay.
     */
    final boolean isWithinTapSlop(MotionEvent event, View view,boolean isUser) {
        // The lightbox center image uses a 3 px raw box and everything else uses 10 px. From a
        // down at (100,100), a pointer at (104,100) passes for a photo but fails for the lightbox
        // center image.
        return this.startedOnTarget || ((view instanceof InflikrLightboxView && !isUser) ? Math.abs(downX - event.getRawX()) < 3
                && Math.abs(downY - event.getRawY()) < 3 : Math.abs(downX - event.getRawX()) < 10
                && Math.abs(downY - event.getRawY()) < 10);
    }

    /**
     * Starts a drag at once, with no delay, slop or history checks, as long as the touch has a
     * bitmap to drag.
     */
    public void startDrag(View view, MotionEvent event) {
        boolean isUser = hasDragContent(view, event);
        Bitmap bitmap = getDragBitmap(view, event);
        if (bitmap != null) {
            activateDrag(view, event, isUser, bitmap);
        }
    }

    final void activateDrag(View view, MotionEvent event, boolean isUser, Bitmap bitmap) {
        AppLogger.logDebug("InflikrDragAndDropListener", "DnD activate because Got pointer  "
                + event.getAction() + " " + event.getPointerCount());

        dragActive = true;
        InputMethodManager inputMethodManager = (InputMethodManager) InflikrApp.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard before the drop view appears.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Requires the view's context to be an InflikrActivity whose layout contains
        // R.id.dropable.
        dropView = (InflikrDraggableActionView) ((InflikrActivity) view.getContext()).findViewById(R.id.dropable);

        AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
        alphaAnim.setDuration(200);
        alphaAnim.setFillEnabled(true);
        // Fill-after keeps the drop view fully opaque once the fade ends.
        alphaAnim.setFillAfter(true);
        alphaAnim.setAnimationListener(new DragAnimationListener(this,view,bitmap,event,isUser));
        dropView.startAnimation(alphaAnim);
    }
}
