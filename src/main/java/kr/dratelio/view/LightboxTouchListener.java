/*
 * Each event first feeds a velocity tracker, then the scale and gesture detectors, then a small
 * state machine. Down resets the per-gesture flags and anchors, the first move past the touch slop
 * fixes a mode, later moves apply deltas in that mode, and up or cancel releases with the measured
 * velocity. The mode and the anchors are shared across these calls and are only reset on down and
 * up.
 */
package kr.dratelio.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch routing of the lightbox. Taps, double taps, long presses and pinches go to the lightbox's
 * own gesture callbacks. A one-finger drag is decided by its first direction: sideways swipes to a
 * neighbour, down closes (details collapsed, scale 1), otherwise it moves the details panel; a
 * zoomed photo is panned instead.
 */
class LightboxTouchListener implements View.OnTouchListener {

    /**
     * A mode is chosen at most once per gesture and kept until up or cancel.
     */
    private static final int NONE = 0, SWIPE = 1, CLOSE = 2, DETAILS = 3, PAN = 4;

    final InflikrLightboxView lightbox;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final VelocityTracker velocityTracker = VelocityTracker.obtain();
    private final int touchSlop;
    private int mode = NONE;
    private boolean doubleTap;
    private boolean pinched;
    private long lastTapTime;
    /**
     * The lightbox's Y when CLOSE began; CLOSE places it at this value plus the total drag, not by
     * adding up steps.
     */
    private float downX, downY, lastX, lastY, closeFrom;

    LightboxTouchListener(InflikrLightboxView lightbox) {
        this.lightbox = lightbox;
        gestureDetector = new GestureDetector(lightbox.getContext(), lightbox);
        gestureDetector.setOnDoubleTapListener(lightbox);
        scaleDetector = new ScaleGestureDetector(lightbox.getContext(), lightbox);
        touchSlop = ViewConfiguration.get(lightbox.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Raw coordinates, since the lightbox itself moves while it is dragged down.
        float x = event.getRawX(), y = event.getRawY();
        // The tracker gets a copy moved to raw coordinates, so velocities stay in screen space;
        // the detectors still get the original event.
        MotionEvent raw = MotionEvent.obtain(event);
        raw.setLocation(x, y);
        velocityTracker.addMovement(raw);
        raw.recycle();

        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A drag on the second tap of a double tap is the lightbox's zoom drag.
                doubleTap = event.getEventTime() - lastTapTime < ViewConfiguration.getDoubleTapTimeout();
                pinched = false;
                mode = NONE;
                downX = lastX = x;
                downY = lastY = y;
                lightbox.handleSlideshowTap();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pinched = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // These flags are only cleared on down, so a second finger or a double-tap drag
                // stops dragging for the rest of the gesture.
                if (pinched || doubleTap || lightbox.isScaling || scaleDetector.isInProgress())
                    break;
                if (mode == NONE)
                    mode = startMode(x - downX, y - downY);
                // Step and total since down: from a down at y=100, moves to 130 then 150 pass dy
                // 30 then 20 and totalDy 30 then 50.
                drag(x - lastX, y - lastY, y - downY);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                release(velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
                // Only a plain tap is remembered, so a quick next down counts as a double tap; any
                // other gesture stores 0 and cannot chain.
                lastTapTime = mode == NONE && !doubleTap && !pinched ? event.getEventTime() : 0;
                mode = NONE;
                velocityTracker.clear();
                break;
        }
        return true;
    }

    private int startMode(float dx, float dy) {
        // Still within the slop, so the mode stays NONE and is tried again on the next move.
        if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop)
            return NONE;
        // Any zoom other than 1 pans, whatever the direction.
        if (lightbox.getCurrentScale() != 1)
            return PAN;
        // Equal dx and dy count as vertical.
        if (Math.abs(dx) > Math.abs(dy)) {
            lightbox.settleContentX();
            return SWIPE;
        }
        // Downward with the details fully collapsed closes; any other vertical drag moves the
        // details.
        if (dy > 0 && lightbox.getAddDetailsContentY() == 0) {
            lightbox.settleContentY();
            closeFrom = lightbox.getY();
            return CLOSE;
        }
        return DETAILS;
    }

    private void drag(float dx, float dy, float totalDy) {
        switch (mode) {
            case SWIPE:
                lightbox.setContentX(lightbox.getContentX() + dx);
                break;
            case CLOSE:
                lightbox.setContentY(closeFrom + totalDy);
                break;
            case DETAILS:
                lightbox.moveDetails(dy);
                break;
            case PAN:
                lightbox.panImage(-dx, -dy);
                break;
        }
    }

    /**
     * Velocities are in pixels per second; PAN and NONE end without a fling.
     */
    private void release(float velocityX, float velocityY) {
        switch (mode) {
            case SWIPE:
                lightbox.swipeToNeighbor(lightbox.getContentX(), velocityX);
                break;
            case CLOSE:
                lightbox.handleSwipe(lightbox.getContentY(), velocityY);
                break;
            case DETAILS:
                lightbox.scrollDetails(lightbox.getAddDetailsContentY(), velocityY);
                break;
        }
    }
}
