package kr.dratelio.view;

import android.view.View;

import kr.dratelio.download.ImageRequest2;

/**
 * A download started: it becomes the photo's current entry, any earlier failure is forgotten and
 * the monitor shows.
 */
final class QueueRunnable implements Runnable {

    final InflikrDownloadMonitorView view;
    final ImageRequest2 request;

    QueueRunnable(InflikrDownloadMonitorView view, ImageRequest2 request) {
        this.view = view;
        this.request = request;
    }

    @Override
    public void run() {
        // A new start clears an earlier failure of the same request.
        view.failures.remove(request);
        // The map is keyed by photo, so this request replaces any earlier entry for the same
        // photo.
        view.requestsByPhoto.put(request.getPhoto(), request);
        view.setVisibility(View.VISIBLE);
        // The number of entries may have changed, so a layout pass is needed, not only a redraw.
        view.requestLayout();
        view.invalidate();
    }
}
