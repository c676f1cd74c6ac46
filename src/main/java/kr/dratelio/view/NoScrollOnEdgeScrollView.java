/*
 * Decides for each touch event whether a drag scrolls this view or goes to the shared lightbox. On
 * each down it stores a copy of the event and notes whether the content sits at its top or bottom
 * edge. A later move that pulls further past that edge, before any scroll has happened, is
 * forwarded to the lightbox, preceded once by the stored down event. Up or cancel clears the
 * gesture state.
 */
package kr.dratelio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import kr.dratelio.cache2.AppLogger;

/**
 * A ScrollView that hands touch events over to the lightbox when a drag
 * continues past the top or bottom edge of its content.
 */
public class NoScrollOnEdgeScrollView extends ScrollView {

	/**
	 * Becomes true once the scroll position differs from the value recorded at down. From then on
	 * the gesture stays with the ScrollView until up or cancel.
	 */
	private boolean scrolledSinceDown;

	/**
	 * True from a down until the stored down event has been replayed to the lightbox, so each
	 * gesture replays it at most once.
	 */
	private boolean handoffPending;

	private View content;

	public NoScrollOnEdgeScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public NoScrollOnEdgeScrollView(Context context) {
		super(context);
	}

	public NoScrollOnEdgeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The first child is taken as the scrolled content, and its measured height is compared
		// with this view's to find the edges.
		content = getChildAt(0);
	}

	private boolean atTop = false;
	private boolean atBottom = false;
	private MotionEvent downEvent;
	private Integer lastScrollY;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			AppLogger.logDebug("InflikrNoScrollOnEdgeScrollView", "c:" + ev.getAction() + ":"
					+ content.getMeasuredHeight() + "-" + getScrollY() + " v:"
					+ getMeasuredHeight() + " scroll " + lastScrollY + " vs "
					+ getScrollY());
			// Content shorter than the view cannot scroll, so the event is left unconsumed. The
			// finally block still clears state on up or cancel.
			if (content.getMeasuredHeight() < getMeasuredHeight())
				return false;

			scrolledSinceDown = scrolledSinceDown
					|| (lastScrollY != null && lastScrollY != getScrollY());

			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				if (downEvent != null) {
					downEvent.recycle();
					downEvent = null;
				}
				// obtain makes a copy that stays valid after this call returns, and any older copy
				// is recycled first.
				downEvent = MotionEvent.obtain(ev);
				handoffPending = true;
				atTop = getScrollY() == 0;
				// The bottom is reached when the remaining content equals the viewport: content
				// 1500, view 1000 and scrollY 500 give 1000 == 1000.
				atBottom = content.getMeasuredHeight() - getScrollY() == (getMeasuredHeight());
				lastScrollY = getScrollY();
			} else if (downEvent != null && !scrolledSinceDown) {
				AppLogger.logDebug("InflikrNoScrollOnEdgeScrollView", atTop + " " + atBottom + "1st "
						+ downEvent.getRawY() + " " + ev.getRawY());
				// Dragging beyond an edge: replay the down event once, then forward to the lightbox
				if (downEvent.getRawY() > ev.getRawY() && atBottom) {
					if (handoffPending) {
						InflikrLightboxView.getInstance().forwardTouch(
								InflikrLightboxView.getInstance(),
								downEvent);
						handoffPending = false;
					}
					InflikrLightboxView.getInstance().forwardTouch(
							InflikrLightboxView.getInstance(),
							ev);
					return true;
				} else if (downEvent.getRawY() < ev.getRawY() && atTop) {
					if (handoffPending) {
						InflikrLightboxView.getInstance().forwardTouch(
								InflikrLightboxView.getInstance(),
								downEvent);
						handoffPending = false;
					}
					InflikrLightboxView.getInstance().forwardTouch(
							InflikrLightboxView.getInstance(),
							ev);
					return true;
				}
			}

			// Any other case, such as a drag back toward the inside of the content, scrolls
			// normally.
			return super.onTouchEvent(ev);
		} finally {
			// Runs on every return path, so a gesture that ends early still releases the stored
			// event and resets the scroll tracking.
			if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				if (downEvent != null) {
					downEvent.recycle();
					downEvent = null;
				}
				lastScrollY = null;
				scrolledSinceDown = false;
			}
		}
	}
}
