package kr.dratelio.view;

/**
 * Redraws the monitor so the progress of its downloads is current.
 */
final class UpdateProgressRunnable implements Runnable {

    final InflikrDownloadMonitorView view;

    UpdateProgressRunnable(InflikrDownloadMonitorView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Only a redraw. Entries and layout are unchanged.
        view.invalidate();
    }
}
