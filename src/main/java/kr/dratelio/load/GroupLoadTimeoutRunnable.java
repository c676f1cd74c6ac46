/*
 * Runs on the main handler 50 ms after LoadGroupListTask.doWork posts it. If the task has not
 * finished, it warns and shows the loading overlay, which showGroups hides once results arrive.
 */
package kr.dratelio.load;

import android.os.AsyncTask;

import java.util.logging.Level;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.view.InflikrLoadingOverlayView;

class GroupLoadTimeoutRunnable implements Runnable {

    final LoadGroupListTask groupTask;

    GroupLoadTimeoutRunnable(LoadGroupListTask loadGroupListTask) {
        this.groupTask = loadGroupListTask;
    }

    @Override
    public void run() {
        if (groupTask.getStatus() != AsyncTask.Status.FINISHED) {
            InflikrApp.showMessage(R.string.loadingGroups, Level.WARNING);
            InflikrLoadingOverlayView.getInstance(groupTask.context).showLoading(false, R.string.loadingGroups);
        }
    }

}
