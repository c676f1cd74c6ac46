package kr.dratelio.adapter;

import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.view.InflikrCellLayout;

/**
 * Switches a cell to hi-res only if it sits at the same y as when it was queued, so cells that
 * moved or were recycled during the 500 ms delay stay low-res, and only while the grid still shows
 * the adapter's photos: a stream opened meanwhile has taken the cells over for its own first pass.
 */
class HiResRunnable implements Runnable {

    final InflikrCellLayout cell;
    final float y;
    final PhotoListAdapter adapter;

    HiResRunnable(PhotoListAdapter photoListAdapter,
                  InflikrCellLayout inflikrCellLayout, float y) {
        adapter = photoListAdapter;
        cell = inflikrCellLayout;
        this.y = y;
    }

    @Override
    public void run() {
        if (cell != null) {
            BasePhotoAdapter shown = ((InflikrActivity) adapter.listView.getContext()).getStreamAdapter();
            if (y == cell.getY() && shown != null && shown.getPhotoSet() == adapter.getPhotoSet())
                cell.setHiRes(true);
        }
    }

}
