package kr.dratelio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List view that hands vertical swipes over to the lightbox when the list
 * is already scrolled to its top or bottom edge.
 */
public class InflikrNoScrollOnEdgeListView extends ListView {

    /**
     * Copy of the last ACTION_DOWN, kept so it can be replayed to the lightbox once a drag turns
     * out to leave the list at an edge. It is recycled on the next down, up or cancel.
     */
    private MotionEvent downEvent;
    private boolean atTop = false;
    private boolean atBottom = false;
    private boolean downPending;
    /**
     * While set, every event of the current gesture stays with the list. It is cleared when the
     * gesture ends.
     */
    boolean blocked = false;

    public InflikrNoScrollOnEdgeListView(final Context context) {
        super(context);
        init();
    }

    public InflikrNoScrollOnEdgeListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InflikrNoScrollOnEdgeListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnScrollListener(new EdgeScrollListener(this));
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (downEvent != null) {
                    downEvent.recycle();
                    downEvent = null;
                }
                // The framework may recycle the dispatched event, so a private copy is stored.
                downEvent = MotionEvent.obtain(event);
                downPending = true;

                final View lastChild = getChildAt(getChildCount() - 1);
                final View firstChild = getChildAt(0);
                final ListAdapter adapter = getAdapter();
                if (firstChild == null || lastChild == null || adapter == null) {
                    atTop = false;
                    atBottom = false;
                    return super.onTouchEvent(event);
                }
                // Bottom edge only when the last adapter item is visible and its bottom lies
                // within the view's height.
                atBottom = (getLastVisiblePosition() == getAdapter().getCount() - 1) && lastChild.getY() + lastChild.getMeasuredHeight() <= getMeasuredHeight();
                atTop = getFirstVisiblePosition() == 0 && firstChild.getY() == 0;

                return super.onTouchEvent(event);
            }

            if (downEvent == null || getAdapter() == null || getChildCount() <= 0 || blocked) {
                return super.onTouchEvent(event);
            }

            // Raw coordinates are used because scrolling the list would shift view-relative Y.
            // Here the finger moved up at the bottom edge. The stored down is sent once first so
            // the lightbox sees a whole gesture, and the list, which had that down, gets a cancel.
            if (downEvent.getRawY() > event.getRawY() && atBottom) {
                if (downPending) {
                    InflikrLightboxView.getInstance().forwardTouch(InflikrLightboxView.getInstance(), downEvent);
                    downPending = false;
                    cancelListTouch(event);
                }
                InflikrLightboxView.getInstance().forwardTouch(InflikrLightboxView.getInstance(), event);
                return true;
            }
            if (downEvent.getRawY() < event.getRawY() && atTop) {
                if (downPending) {
                    InflikrLightboxView.getInstance().forwardTouch(InflikrLightboxView.getInstance(), downEvent);
                    downPending = false;
                    cancelListTouch(event);
                }
                InflikrLightboxView.getInstance().forwardTouch(InflikrLightboxView.getInstance(), event);
                return true;
            }
            return super.onTouchEvent(event);
        } finally {
            // This runs after every return above, so edge state is reset even when events were
            // forwarded.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (downEvent != null) {
                    downEvent.recycle();
                    downEvent = null;
                }
                atTop = false;
                atBottom = false;
                blocked = false;
            }
        }
    }

    /**
     * Ends the list's own handling of a gesture handed to the lightbox, so no tap, long press or
     * pressed row of it stays.
     */
    private void cancelListTouch(final MotionEvent event) {
        final MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }
}
