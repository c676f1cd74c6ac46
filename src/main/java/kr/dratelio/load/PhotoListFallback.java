/*
 * Switches the app to a fallback photo source chosen from the owner task's source: contacts falls
 * back to me, me to favorites, and anything else to explore. It records the new source, selects
 * that source's drawer row and starts the matching PhotoListTask load. The owner's context must be
 * an InflikrActivity.
 */
package kr.dratelio.load;

import kr.dratelio.InflikrApp;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.adapter.DrawerAdapter;
import kr.dratelio.cache2.AppLogger;

class PhotoListFallback implements Runnable {
    final PhotoListTask owner;

    PhotoListFallback(PhotoListTask task) {
        owner = task;
    }

    public void run() {
        PhotoSource fallback = PhotoSource.s_explore;
        if (owner.sourceType == PhotoSource.s_contacts) {
            fallback = PhotoSource.s_me;
        } else if (owner.sourceType == PhotoSource.s_me) {
            fallback = PhotoSource.s_favorites;
        }
        AppLogger.logDebug("InflikrLoadPhotoListTask", "Fallback on " + fallback);
        InflikrApp.setCurrentSource(fallback);
        // The switch covers every value fallback can take, so each run starts exactly one load.
        switch (fallback) {
        case s_me:
            DrawerAdapter.setSelectedPosition(0);
            PhotoListTask.startMe((InflikrActivity) owner.context);
            break;
        case s_favorites:
            DrawerAdapter.setSelectedPosition(1);
            PhotoListTask.startFavorites((InflikrActivity) owner.context);
            break;
        case s_explore:
            DrawerAdapter.setSelectedPosition(9);
            PhotoListTask.startExplore((InflikrActivity) owner.context);
            break;
        }
    }
}
