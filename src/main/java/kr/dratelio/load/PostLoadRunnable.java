/*
 * Rebuilds the main menu of the InflikrActivity behind a LoadActivityTask. That task posts this
 * runnable 500 ms after a refresh that saw photo items.
 */
package kr.dratelio.load;

import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.adapter.DrawerAdapter;

class PostLoadRunnable implements Runnable {

    final LoadActivityTask loadTask;

    PostLoadRunnable(LoadActivityTask loadActivityTask) {
        this.loadTask = loadActivityTask;
    }

    @Override
    public void run() {
        DrawerAdapter.loadMainMenu((InflikrActivity) loadTask.context);
    }

}
