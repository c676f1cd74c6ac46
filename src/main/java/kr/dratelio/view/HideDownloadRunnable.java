package kr.dratelio.view;

import android.view.View;

import kr.dratelio.download.ImageRequest2;

/**
 * Drops a download that ended. The photo's entry goes only if no newer download replaced it, and
 * the monitor hides once nothing is left.
 */
class HideDownloadRunnable implements Runnable {

    final InflikrDownloadMonitorView view;
    final ImageRequest2 request;

    HideDownloadRunnable(InflikrDownloadMonitorView view, ImageRequest2 request) {
        this.view = view;
        this.request = request;
    }

    @Override
    public void run() {
        // Cleared whether or not a newer request replaced this one.
        view.failures.remove(request);
        // Identity compare: a newer request for the same photo keeps its entry.
        if (view.requestsByPhoto.get(request.getPhoto()) == request) {
            view.requestsByPhoto.remove(request.getPhoto());
            view.requestLayout();
        }
        // Checked even when nothing was removed, so a late end still hides an empty monitor.
        if (view.requestsByPhoto.isEmpty()) {
            view.setVisibility(View.GONE);
        }
        view.invalidate();
    }
}
