package kr.dratelio.view;

import android.view.View;

import kr.dratelio.download.ImageRequest2;

/**
 * A progress tick: the download is listed if its start was missed, and the monitor redraws.
 */
final class ShowDownloadRunnable implements Runnable {

    final InflikrDownloadMonitorView view;
    final ImageRequest2 request;

    ShowDownloadRunnable(InflikrDownloadMonitorView view, ImageRequest2 request) {
        this.view = view;
        this.request = request;
    }

    @Override
    public void run() {
        // containsValue scans every entry. Only a newly listed download needs a layout; a tick for
        // a listed one only redraws.
        if (!view.requestsByPhoto.containsValue(request)) {
            view.requestsByPhoto.put(request.getPhoto(), request);
            view.requestLayout();
        }
        view.setVisibility(View.VISIBLE);
        view.invalidate();
    }
}
