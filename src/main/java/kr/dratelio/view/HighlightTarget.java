package kr.dratelio.view;

import android.graphics.RectF;

/**
 * A view whose photo or owner avatar can be lifted out for a highlight (drag and drop), in window
 * coordinates less the status bar.
 */
public interface HighlightTarget {

	/**
	 * The caller shifts the returned rect in place.
	 */
	RectF getUserRect();

	RectF getPhotoRect();

	/**
	 * Called when the drag ends, whether dropped or cancelled.
	 */
	void restoreAfterHighlight();
}
