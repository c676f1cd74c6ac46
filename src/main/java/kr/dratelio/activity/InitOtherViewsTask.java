/*
 * Task with no background work that is run only for its deliverResult hook. positionOverlays
 * obtains the loading overlay instance for the task's context. It then moves the lightbox down to
 * the screen height.
 */
package kr.dratelio.activity;

import android.content.Context;

import kr.dratelio.InflikrApp;
import kr.dratelio.cache2.InflikrTask;
import kr.dratelio.view.InflikrLightboxView;
import kr.dratelio.view.InflikrLoadingOverlayView;

class InitOtherViewsTask extends InflikrTask<Void, Void, Void> {
    final InflikrActivity activity;

    InitOtherViewsTask(InflikrActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    protected Void runInBackground(Void... params) {
        // Nothing to do off the main thread
        return null;
    }

    @Override
    protected void deliverResult(Void result) {
        positionOverlays(result);
    }

    @Override
    protected String getName() {
        return "InflikrActivity.initOtherViews";
    }

    protected void positionOverlays(Void result) {
        // The returned overlay is not kept; only the getInstance call with this context is made.
        InflikrLoadingOverlayView.getInstance(context);
        InflikrLightboxView lightbox = InflikrLightboxView.getInstance();
        // Setting the lightbox's top edge at the screen height puts it just past the bottom edge.
        // For example, y = 1920 on a 1920 px tall screen.
        lightbox.setY(InflikrApp.getScreenSize().y);
    }
}
