/*
 * Holds one row of photo cells and reuses its InflikrSingleImageView children by slot index. reset
 * hides the cells and clears the accumulated width, and addPhoto then fills slots one by one.
 * addLoadingIndicator replaces every child with a progress bar. The lookup methods match only
 * visible cells, by photo id.
 */
package kr.dratelio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;

import com.googlecode.lantevel.photos.Photo;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache2.AppLogger;

/**
 * Layout container for a row of photo cells
 */
public class InflikrCellLayout extends LinearLayout {

	/**
	 * Fetched lazily from the activity on the first addPhoto or addLoadingIndicator.
	 */
	private LayoutInflater inflater;

	/**
	 * Sum of the computed widths of the cells bound since the last reset. For example, cells of
	 * 300 and 420 give 720, which is handed to the row's last cell.
	 */
	private float totalWidth;

	public InflikrCellLayout(Context context) {
		super(context);
		init();
	}

	public InflikrCellLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public InflikrCellLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
	}

	/**
	 * viewId is the cell slot. A slot at or beyond the child count gets a freshly inflated cell
	 * appended; a lower slot reuses the existing child and makes it visible again.
	 */
	public void addPhoto(Photo photo, int position, boolean hiResSuggested, int viewId, InflikrActivity activity) {
		// Restores WRAP_CONTENT, because addLoadingIndicator switches the row to MATCH_PARENT. The
		// row's layout params must already be set.
		getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;

		if (inflater == null) {
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		InflikrSingleImageView item;
		if (viewId >= getChildCount()) {
			item  = (InflikrSingleImageView) inflater.inflate(R.layout.singleimageview, this, false);
			addView(item);
		} else {
			item  = (InflikrSingleImageView) getChildAt(viewId);
			item.setVisibility(View.VISIBLE);
		}

		// A null photo marks the end of the list rather than a cell to bind.
		if (photo == null) {
			// reached end of view
			item.setEndReached(hiResSuggested);
		} else {
			item.bind(photo, position, hiResSuggested, activity);
			totalWidth += item.getComputedWidth();

			// A photo with no right neighbour for the current orientation ends the row. Its cell
			// receives the screen width and the row's total width, which is complete only because
			// earlier cells were added first.
			if (photo.getRight(InflikrApp.getOrientation()) == null) {
				// no photo to the right: last cell of the row
				item.setScrollOffset(InflikrApp.getScreenSize().x, totalWidth);
			}
		}
	}

	/**
	 * Invalidates visible cells explicitly as well as the row itself.
	 */
	@Override
	public void invalidate() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getVisibility() == View.VISIBLE) {
				getChildAt(i).invalidate();
			}
		}
		super.invalidate();
	}

	/**
	 * Cells with no photo or no id never match. A cell hidden by reset is skipped even though it
	 * still holds its old photo.
	 */
	public boolean hasPhoto(Photo photo) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof InflikrSingleImageView) {
				InflikrSingleImageView s = (InflikrSingleImageView)child;
				if (s.getVisibility() == View.VISIBLE && s.getPhoto() != null && s.getPhoto().getId() != null && s.getPhoto().getId().equals(photo.getId())) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Returns null when no visible cell shows the photo.
	 */
	public Bitmap getBitmapFor(Photo photo) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof InflikrSingleImageView) {
				InflikrSingleImageView s = (InflikrSingleImageView)child;
				if (s.getVisibility() == View.VISIBLE && s.getPhoto() != null && s.getPhoto().getId() != null && s.getPhoto().getId().equals(photo.getId())) {
					return s.getBitmap();
				}
			}

		}
		return null;
	}

	/**
	 * Returns 0 when the photo isn't found, which callers cannot tell apart from position 0.
	 */
	public int getPositionOf(Photo photo) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof InflikrSingleImageView) {
				InflikrSingleImageView s = (InflikrSingleImageView)child;
				if (s.getVisibility() == View.VISIBLE && s.getPhoto() != null && s.getPhoto().getId() != null && s.getPhoto().getId().equals(photo.getId())) {
					return s.getPosition();
				}
			}

		}
		return 0;
	}

	/**
	 * Show high-resolution images
	 */
	public void setHiRes(boolean isHighRes) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof InflikrSingleImageView) {
				InflikrSingleImageView s = (InflikrSingleImageView)child;
				if (s.getVisibility() == View.VISIBLE) {
					s.setHiRes(isHighRes);
				}
			}
		}
	}

	/** swap out color schemes for images */
	public void setColor(InflikrActivity inflikrActivity) {
		int theme = InflikrApp.getTheme();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof InflikrSingleImageView) {
				InflikrSingleImageView s = (InflikrSingleImageView)child;
				if (s.getVisibility() == View.VISIBLE) {
					s.setColor(theme);
				}
			} else if (child instanceof InflikrListHeaderView) {
				InflikrListHeaderView s = (InflikrListHeaderView)child;
				if (s.getVisibility() == View.VISIBLE) {
					s.setColor(theme);
				}
			}
		}
	}

	/**
	 * Photo cells are only hidden so that addPhoto can reuse them. Every other child, such as the
	 * loading indicator, is removed. Clearing totalWidth starts a new row sum.
	 */
	public void reset() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof InflikrSingleImageView) {
				getChildAt(i).setVisibility(View.INVISIBLE);
			} else {
				AppLogger.logDebug("InflikrCellLayout", "Removing a view instance of " + child.getClass());
				removeView(child);
			}
		}
		totalWidth = 0;
	}

	/**
	 * Every child is removed, cells included, so the next addPhoto inflates new cells. The row
	 * stretches to the parent's width.
	 */
	public void addLoadingIndicator(boolean isHighRes, InflikrActivity activity) {
		getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;

		if (inflater == null) {
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		View item  = inflater.inflate(R.layout.loading_more, this, false);
		SmoothProgressBar progress = (SmoothProgressBar) item.findViewById(R.id.smoothProgressBar);
		progress.setSmoothProgressDrawableInterpolator(new AccelerateInterpolator());

		removeAllViews();
		addView(item);
	}
}
