package kr.dratelio.view;

import kr.dratelio.download.ImageRequest2;

/**
 * Marks a download failed. The listener does not pass the error on, so the shared placeholder
 * stands for it. The entry stays until the photo is downloaded again.
 */
final class FailureRunnable implements Runnable {

    final InflikrDownloadMonitorView view;
    final ImageRequest2 request;

    FailureRunnable(InflikrDownloadMonitorView view, ImageRequest2 request) {
        this.view = view;
        this.request = request;
    }

    @Override
    public void run() {
        // Keyed by request, so put replaces an earlier mark for the same request only.
        view.failures.put(request, InflikrDownloadMonitorView.placeholderError);
        // Redraw only; a failure does not change the layout.
        view.invalidate();
    }
}
