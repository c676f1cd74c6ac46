package kr.dratelio.view;

import kr.dratelio.download.ImageRequest2;

/**
 * An aborted download is dropped like a finished one; it is not a failure.
 */
final class AbortRunnable extends HideDownloadRunnable {

    /**
     * Runs exactly the parent's steps, so any failure mark is cleared too.
     */
    AbortRunnable(InflikrDownloadMonitorView view, ImageRequest2 request) {
        super(view, request);
    }
}
