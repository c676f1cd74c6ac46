package kr.dratelio.adapter;

import kr.dratelio.view.InflikrCellLayout;

/**
 * Switches a cell to hi-res only if it sits at the same y as when it was queued, so cells that
 * moved or were recycled during the 500 ms delay stay low-res.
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
            if (y == cell.getY())
                cell.setHiRes(true);
        }
    }

}
