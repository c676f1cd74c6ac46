/*
 * Adapter for list and justified layouts in which each row is an InflikrCellLayout holding a photo
 * plus the chain reached through getRight, followed by a footer row that shows a loading
 * indicator. The adapter learns its AbsListView from the first getView call and registers itself
 * as that view's scroll listener. It then tracks direction and speed, prefetches images just
 * beyond the screen and asks the base class to load more pages. Delayed HiResRunnable upgrades of
 * visible cells are scheduled after construction, on the first scroll callback with visible items,
 * and whenever scrolling stops.
 */
package kr.dratelio.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.googlecode.lantevel.photos.Photo;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.download.ImageDownloader;
import kr.dratelio.download.ImageQuality;
import kr.dratelio.download.ImageRequest;
import kr.dratelio.download.ImageRequest2;
import kr.dratelio.download.ImageSize;
import kr.dratelio.layout2.PhotoList;
import kr.dratelio.load.PhotoListTask;
import kr.dratelio.view.InflikrCellLayout;
import kr.dratelio.view.InflikrLightboxView;
import kr.dratelio.view.InflikrSingleImageView;

public class PhotoListAdapter extends BasePhotoAdapter implements
        OnScrollListener {

    /**
     * Stays null until the first getView call; methods that use it either check for null first or
     * assume a row has already been bound.
     */
    AbsListView listView;

    private LayoutInflater layoutInflater;
    protected Photo currentPhoto;

    public PhotoListAdapter(PhotoList photoList, PhotoListTask task,
                            PhotoListTask initialTask, boolean flat) {
        // A null list is replaced by an empty one, so photoSet is never null afterwards.
        if (photoList == null)
            photoList = PhotoList.create(null);
        this.photoSet = photoList;
        inputMethodManager = (InputMethodManager) InflikrApp.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        this.currentTask = task;
        this.initialTask = initialTask;
        // Example: page 3 of 3 while not exploring, an empty list, or zero pages all start with
        // endReached true.
        this.endReached = (photoSet.getPage() == photoSet.getPages() && !currentTask
                .isExploring())
                || photoSet.size() == 0
                || photoSet.getPages() == 0;
        // refreshHiRes returns early if no row has been bound by the time this runs.
        ViewUtils.getMainHandler().postDelayed(new RefreshRunnable(this), 500);

        setFlat(flat);

        // Makes the first onScroll with visible items run a hi-res refresh.
        firstLayout = true;
        userScrolling = false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The first call binds the parent list, so scroll callbacks start only after a row is
        // requested.
        if (listView == null) {
            listView = (AbsListView) parent;
            listView.setOnScrollListener(this);
            layoutInflater = (LayoutInflater) InflikrApp.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        InflikrCellLayout cell = null;

        if (convertView == null) {
            // Not recycling anything

            cell = (InflikrCellLayout) layoutInflater.inflate(
                    R.layout.cell_linear_layout, parent, false);
            cell.setColor((InflikrActivity) parent.getContext());
            convertView = cell;
        } else {
            cell = (InflikrCellLayout) convertView;
        }

        Photo photo;

        // Footer row, which getCount adds one past the last photo: it is 8 dp tall while the
        // current task is running and 1 px otherwise.
        if (position == photoSet.size()) {
            boolean loading = currentTask != null
                    && currentTask.getStatus() == AsyncTask.Status.RUNNING;
            cell.getLayoutParams().height = loading ? (int) ViewUtils
                    .dpToPx(8) : 1;
            cell.reset();
            cell.addLoadingIndicator(loading,
                    (InflikrActivity) parent.getContext());
        } else {
            photo = getPhoto(position);
            cell.reset();
            // Slot index within the row, incremented for each right neighbour added.
            int i = 0;
            cell.addPhoto(photo, position,
                    getLayoutMode() == LayoutMode.List, i,
                    (InflikrActivity) parent.getContext());
            // In justified mode the row height comes from the first photo's height for the current
            // orientation and screen width, plus a first-row dimension at position 0.
            if (!isFlat()) {
                float firstRowExtra = 0;
                if (position == 0) {
                    firstRowExtra = parent.getContext().getResources()
                            .getDimension(R.dimen.firstRow);
                }
                cell.getLayoutParams().height = (int) (photo.getHeight(InflikrApp
                        .getOrientation(), InflikrApp.getScreenSize().x) + firstRowExtra);
                Photo right = photo.getRight(InflikrApp
                        .getOrientation());
                // Walks the row's chain so that photo ends as the row's last photo, whose list
                // position is then used for loadMoreIfNeeded.
                while (right != null) {
                    cell.addPhoto(
                            right,
                            position,
                            getLayoutMode() == LayoutMode.List,
                            ++i,
                            (InflikrActivity) parent.getContext());
                    photo = right;
                    right = right.getRight(InflikrApp.getOrientation());
                }
            }
            // Prefetch only when the bound row sits just outside the visible range.
            if (position + 1 == listView.getFirstVisiblePosition()
                    || position - 1 == listView.getLastVisiblePosition()) {
                // prefetch
                prefetchPhotos();
            }
            loadMoreIfNeeded(parent.getContext(), photo.getPosition());
        }

        return convertView;
    }

    /**
     * Prefetch photos beyond the visible range unless scrolling fast
     */
    private void prefetchPhotos() {
        // App speed is four times the positions moved per sample, so List skips prefetching from 3
        // positions (12 > 10), Justified from 10 (40), and Grid always skips.
        if ((InflikrApp.getScrollSpeed() > 10
                && getLayoutMode() == LayoutMode.List)
                || (InflikrApp.getScrollSpeed() >= 40
                && getLayoutMode() == LayoutMode.Justified)
                || getLayoutMode() == LayoutMode.Grid) {
            return;
        } else {
            Photo right = null;
            if (scrollingDown) {
                // Starts two rows past the visible edge in the current scroll direction.
                right = getPhoto(listView.getLastVisiblePosition() + 2);
            } else {
                right = getPhoto(listView.getFirstVisiblePosition() - 2);
            }

            while (right != null) {
                // List mode fetches Small images, the other modes Thumbnail.
                ImageRequest request = ImageRequest.obtain(this,
                        InflikrSingleImageView.getCache(),
                        ImageRequest2.forPhoto(right,
                                getLayoutMode() == LayoutMode.List ? ImageSize.Small
                                        : ImageSize.Thumbnail,
                                ImageQuality.Greater), right);
                ImageDownloader.enqueue(request);
                right = right.getRight(InflikrApp.getOrientation());
            }
        }
    }

    @Override
    public int getStart() {
        // Zero offset: adapter positions equal list indices.
        return 0;
    }

    @Override
    public int indexOfPhoto(Photo photo) {
        // Identity search across each row's getRight chain; returns the row index. Example: the
        // second photo in row 3 gives 3, and an absent photo gives the row count.
        int i = 0;
        for (Photo p : photoSet) {
            do {
                if (p == photo) {
                    return i;
                }
                p = p.getRight(InflikrApp.getOrientation());
            } while (p != null);
            i++;
        }
        return i;
    }

    @Override
    public int cellHeight(Photo photo) {
        // Returns -1 when the photo is not in an attached cell.
        InflikrCellLayout cell = findCellLayout(photo);
        if (cell != null)
            return cell.getMeasuredHeight();
        return -1;
    }

    @Override
    public float cellY(Photo photo) {
        InflikrCellLayout cell = findCellLayout(photo);
        if (cell != null)
            return cell.getY();
        return -1;
    }

    @Override
    public InflikrCellLayout findCellLayout(Photo photo) {
        // Only scans currently attached children; children that are not cells are skipped by the
        // caught cast failure.
        if (listView != null && photo != null && photo.getId() != null) {
            for (int i = 0; i < listView.getChildCount(); i++) {
                try {
                    InflikrCellLayout cell = (InflikrCellLayout) listView
                            .getChildAt(i);
                    if (cell.hasPhoto(photo)) {
                        return cell;
                    }
                } catch (ClassCastException e) {

                }
            }
        }
        return null;
    }

    @Override
    public float getPrefetchRatio() {
        try {
            // Ratio 0 loads as soon as possible, List waits for 0.2 of a page and Justified for
            // 0.5; the finally clears the immediate flag after this single read.
            return photoSet.isLoadImmediately() ? 0.0f
                    : getLayoutMode() == LayoutMode.List ? 0.2f : 0.5f;
        } finally {
            photoSet.setLoadImmediately(false);
        }
    }

    @Override
    public void refreshHiRes() {
        if (listView == null)
            return;
        for (int i = 0; i < listView.getChildCount(); i++) {
            if (!(listView.getChildAt(i) instanceof InflikrCellLayout))
                continue;
            InflikrCellLayout cell = (InflikrCellLayout) listView
                    .getChildAt(i);
            int position = listView.getPositionForView(cell);
            Photo photo = getPhoto(position);
            // Skips the footer and any position that has no photo.
            if (photo != EMPTY_PHOTO) {
                // Captures the cell's current y so the runnable can drop the upgrade if the cell
                // has moved by the time it runs 500 ms later.
                final HiResRunnable runnable = new HiResRunnable(this, cell,
                        cell.getY());
                // No upgrades are queued while the lightbox is showing.
                if (!InflikrLightboxView.getInstance().isShowing()) {
                    ViewUtils.getMainHandler().postDelayed(runnable, 500);
                }
            }
        }
    }

    /**
     * Top child's y and index from the previous onScroll, used to infer direction.
     */
    float lastTopY;
    float lastTopIndex;
    private boolean firstLayout;
    private boolean userScrolling;

    @Override
    @SuppressLint("NewApi")
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (visibleItemCount > 0 && firstLayout) {
            refreshHiRes();
            firstLayout = false;
        }
        // getY requires Honeycomb, so older devices skip direction and speed tracking entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            View cell = view.getChildAt(0);
            if (cell != null) {
                if (getLayoutMode() == LayoutMode.List) {

                    // In List mode the top two children are redrawn on every scroll callback.
                    cell.invalidate();
                    if (view.getChildCount() > 1) {
                        view.getChildAt(1).invalidate();
                    }
                }

                float yDiff = cell.getY() - lastTopY;
                // Direction is only inferred when the same item stays on top. Example: item 5
                // moving from y -40 to -60 gives yDiff -20, meaning scrolling down.
                if (lastTopIndex == firstVisibleItem) {
                    scrollingDown = yDiff <= 0;
                }
                lastTopIndex = firstVisibleItem;
                lastTopY = cell.getY();
                this.updateScrollSpeed(view, firstVisibleItem, cell);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        // When a touch scroll starts, the position is recorded, the keyboard is hidden and the
        // activity is told.
        if (state == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            userScrolling = true;
            scrollPosition = listView.getFirstVisiblePosition();
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            ((InflikrActivity) view.getContext()).onUserScrollStarted();
        } else if (state == OnScrollListener.SCROLL_STATE_IDLE) {
            // When scrolling stops, visible cells get upgraded and the top position and its y
            // offset are saved.
            refreshHiRes();
            if (view.getChildCount() > 0) {
                PhotoListTask.saveScroll(view.getFirstVisiblePosition(), view
                        .getChildAt(0).getY());
            }
        }
    }

    /**
     * Get the current layout mode
     */
    @Override
    public LayoutMode getLayoutMode() {
        // Flat lists report List and all others Justified; Grid is never returned here.
        return photoSet.isFlat() ? LayoutMode.List
                : LayoutMode.Justified;
    }

    public void setFlat(boolean flat) {
        // Stored on the list itself, so getLayoutMode and isFlat follow it.
        photoSet.setFlat(flat);
    }

    public Photo getCurrentPhoto() {
        return currentPhoto;
    }

}
