/*
 * A ListView with a black background that rebuilds its photo adapter when its size changes. On a
 * resize it records the first visible photo and its offset, updates the old adapter's orientation,
 * installs a new adapter built from it by AdapterFactory and scrolls back to that photo. It then
 * sets the window background by list size and theme and posts a ListRefreshRunnable 100 ms later.
 * Detaching from the window clears the adapter.
 */
package kr.dratelio.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.googlecode.lantevel.photos.Photo;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.adapter.AdapterFactory;
import kr.dratelio.adapter.BasePhotoAdapter;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.ViewUtils;

/**
 * the main list view
 * 
 */
public class InflikrListView extends ListView {

    public InflikrListView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public InflikrListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(Color.BLACK);
    }

    public InflikrListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The adapter is dropped before the detach is passed on, so the list no longer references
        // it afterwards.
        setAdapter(null);
        super.onDetachedFromWindow();
    }

    /**
     * The argument is not read: each call installs a new NoOpTouchListener holding this list.
     */
    public void setScrollingActive(boolean active) {
        setOnTouchListener(new NoOpTouchListener(this));
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Needs existing layout params, that is, a parent layout; the list is forced to fill it
        // after every configuration change.
        this.getLayoutParams().width = LayoutParams.FILL_PARENT;
        this.getLayoutParams().height = LayoutParams.FILL_PARENT;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only photo adapters are rebuilt; any other adapter just gets the size logged.
        if (getAdapter() instanceof BasePhotoAdapter) {
            final BasePhotoAdapter adapter = (BasePhotoAdapter) getAdapter();
            if (adapter != null && this.getChildCount() > 0) {
                // The first row's offset is read before the adapter is swapped, so the scroll
                // position can be restored afterwards.
                float y = getChildAt(0).getY();
                this.setVisibility(View.VISIBLE);
                // Assumes the first child is an InflikrCellLayout; the photo is taken from its
                // first cell when that is an InflikrSingleImageView.
                InflikrCellLayout firstRow = (InflikrCellLayout) this.getChildAt(0);
                Photo p = null;
                if (getChildCount() > 0 && firstRow.getChildAt(0) instanceof InflikrSingleImageView) {
                    p = ((InflikrSingleImageView) firstRow.getChildAt(0)).getPhoto();
                }
                // The old adapter gets the new orientation and serves as the template for the new
                // one; the index lookup below also asks the old adapter.
                adapter.setOrientation(InflikrApp.getOrientation());
                this.setAdapter(AdapterFactory.createAdapterFromConfig(adapter));
                if (p != null) {
                    // Example: photo at index 12 whose row sat at y = -40 gets placed 40 px above
                    // the list top again.
                    this.setSelectionFromTop(adapter.indexOfPhoto(p), (int) y);
                }
                // With 50 or more photos the window background is removed; smaller lists get a
                // white or black window background matching the theme.
                if (adapter.getPhotoSet() != null && adapter.getPhotoSet().size() >= 50) {
                    ((Activity) getContext()).getWindow().setBackgroundDrawable(null);
                }
                else {
                    if (InflikrApp.getTheme() == Color.WHITE) {
                        ((Activity) getContext()).getWindow().setBackgroundDrawableResource(R.color.white);
                    }
                    else {
                        ((Activity) getContext()).getWindow().setBackgroundDrawableResource(R.color.black);
                    }
                }
                // The refresh runs on the main handler 100 ms later with the adapter read before
                // the swap.
                ViewUtils.getMainHandler().postDelayed(new ListRefreshRunnable(this,adapter), 100);
            }
            // Logged on every resize of a photo list, even with no children.
            AppLogger.logDebug("InflikrListView", "new size " + w + "x" + h + " " + this.getMeasuredWidth());
        }
    }

 
}
