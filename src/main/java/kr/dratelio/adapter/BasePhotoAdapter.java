/*
 * Abstract list adapter over a PhotoList that pages in more photos as the user scrolls.
 * loadMoreIfNeeded checks the requested position against the loaded count minus a prefetch window
 * and, once the previous task has finished, replaces currentTask with the next page's task.
 * appendPhotos later merges results only from the adapter's initial task and flags the end when
 * the last page arrives. getCount and getPhoto map adapter positions through the getStart offset,
 * with one extra row past the photos; subclasses supply that offset, the prefetch ratio, cell
 * lookup and hi-res refresh.
 */
package kr.dratelio.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.googlecode.lantevel.photos.Photo;

import kr.dratelio.InflikrApp;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.layout2.PhotoList;
import kr.dratelio.load.CheckConnectionTask;
import kr.dratelio.load.PhotoListTask;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.view.InflikrCellLayout;

public abstract class BasePhotoAdapter extends BaseAdapter {
    /**
     * Placeholder returned for positions outside the photo list
     */
    protected static final Photo EMPTY_PHOTO = new Photo();

    protected PhotoList photoSet;
    protected PhotoListTask currentTask;
    protected PhotoListTask initialTask;

    /**
     * Once true, loadMoreIfNeeded never starts another page task.
     */
    protected boolean endReached = false;
    protected int scrollPosition = 0;
    protected boolean scrollingDown = true;
    private ScrollState scrollState = new ScrollState();

    protected InputMethodManager inputMethodManager;

    @Override
    public Object getItem(int position) {
        return getPhoto(position);
    }

    public void loadMoreIfNeeded(Context context, int position) {
    	// Position 0 never triggers loading.
    	if (position==0) return;
    	int end = getPhotoCount()+ getStart();
		// Example: perPage 100 and ratio 0.2 give a window of (int)(100 * 0.8) = 80, so with 100
		// photos and start 0 loading begins past position 20; ratio 0.5 waits until past 50, and
		// ratio 0.0 loads at any position above 0.
		int prefetchWindow = (int)(currentTask.getPerPage()
				* (1 - getPrefetchRatio()));
		
		// Requiring the previous task to be FINISHED keeps at most one page load in flight, since
		// currentTask is then replaced by the new task.
		if (!endReached && currentTask.getStatus() == AsyncTask.Status.FINISHED
				&& position > end - prefetchWindow) {
			// The context must be an InflikrActivity or this cast throws.
			currentTask = currentTask.loadMore((InflikrActivity) context);
            new CheckConnectionTask(context).execute();
		}
    }

	private int getPhotoCount() {
		return photoSet.getPhotoCount();
	}

    /**
     * Appends the photos of a finished task to the current photo list
     */
    public final void appendPhotos(PhotoList newPhotos, PhotoListTask task) {
        // Add photos only if they were requested by the active task
        if (initialTask == task) {
            // A null batch is ignored and leaves the list and the end state unchanged.
            if (newPhotos != null) {
                if (this.photoSet == null) {
                    // The first batch becomes the list itself instead of being copied into one.
                    photoSet = newPhotos;
                } else {
                    photoSet.addAll(newPhotos);
                    photoSet.setLoadImmediately(false);
                    // Page counters follow the newest batch so the last-page checks below compare
                    // current values.
                    photoSet.setPage(newPhotos.getPage());
                    photoSet.setPages(newPhotos.getPages());
                    if (photoSet.getPage() == photoSet.getPages()
                            && !currentTask.isExploring()) {
                        endReached = true;
                    }
                    refreshHiRes();
                }
                // Also applies when the first batch was just assigned, so a single-page,
                // non-exploring result is ended at once.
                if (photoSet != null && photoSet.size() > 0
                        && photoSet.getPage() == photoSet.getPages()
                        && !task.isExploring())
                    photoSet.end();
            }
        } else {
            AppLogger
                    .logDebug(
                            "InflikrPhotoAdapter",
                            "Do not append, initial task mismatch "
                                    + initialTask + " vs " + task);
        }
    }

    @Override
    public final int getCount() {
        // Example: 20 photos with start 0 give 21, the extra row being the loading footer; with no
        // list only the absolute offset counts.
        int count = 0;
        if (photoSet == null) {
            count = Math.abs(getStart());
        } else {
            count = 1 + photoSet.size() + Math.abs(getStart());
        }
        return count;
    }

    /**
     * Returns the photo at the given adapter position, offset by getStart()
     */
    public final Photo getPhoto(int position) {
        Photo photo = EMPTY_PHOTO;
        // Example: start 0 and 20 photos, position 20 is the footer and yields EMPTY_PHOTO.
        if (getStart() + position >= 0
                && getStart() + position < photoSet
                        .size()) {
            photo = photoSet.get(getStart()
                    + position);
        }
        return photo;
    }

    @Override
    public final long getItemId(int position) {
        // Ids come from the photo's hashCode, so every out-of-range position shares EMPTY_PHOTO's
        // id.
        return getPhoto(position).hashCode();
    }

    /**
     * Offset between adapter positions and photo list indices
     */
    public abstract int getStart();

    public abstract int indexOfPhoto(Photo photo);

    public abstract int cellHeight(Photo photo);

    public abstract float cellY(Photo photo);

    public abstract InflikrCellLayout findCellLayout(Photo photo);

    public final PhotoList getPhotoSet() {
        return this.photoSet;
    }

    public void setOrientation(int orientation) {
        photoSet.setOrientation(orientation);
    }

    public void pauseLoading() {
        // Toggles the list's loading flag, then notifies so rows are rebuilt with the new state.
        getPhotoSet().setLoading(false);
        notifyDataSetChanged();
    }

    public void resumeLoading() {
        getPhotoSet().setLoading(true);
        notifyDataSetChanged();
    }

    /**
     * @return how much of a page ahead you can get before we need to load more
     */
    public abstract float getPrefetchRatio();

    /**
     * Quietly switch all currently visible cells to hi res
     */
    public abstract void refreshHiRes();

    protected void updateScrollSpeed(AbsListView view, int firstVisible,
            View firstCell) {
        long now = System.currentTimeMillis();
        // Samples at most once per 250 ms; the passed firstVisible is overwritten by the view's
        // current value.
        if (now - scrollState.lastUpdateTime > 250) {
            firstVisible = view.getFirstVisiblePosition();
            // Example: the top position going from 10 to 16 in one sample gives speed 6, an
            // app-wide speed of 24, and a signed speed of 6 for the activity, negative when
            // scrolling up.
            scrollState.scrollSpeed = Math
                    .abs(firstVisible - scrollState.lastFirstPosition);
            scrollState.lastUpdateTime = now;
            int speed = firstVisible - scrollState.lastFirstPosition;
            scrollState.lastFirstPosition = firstVisible;

            InflikrApp.setScrollSpeed(scrollState.scrollSpeed * 4);
            ((InflikrActivity) view.getContext()).setSpeed(speed);
        }
    }
    
    public boolean isFlat() {
    	return photoSet.isFlat();
    }
    
    public abstract LayoutMode getLayoutMode();
}
