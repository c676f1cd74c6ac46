/*
 * Runs on the main handler 50 ms after LoadPeopleListTask.doWork posts it, and shows a
 * loading-contacts warning if that task has not yet reached FINISHED.
 */
package kr.dratelio.load;

import android.os.AsyncTask;

import java.util.logging.Level;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;

class ContactLoadTimeoutRunnable implements Runnable {

    final LoadPeopleListTask contactTask;

    ContactLoadTimeoutRunnable(LoadPeopleListTask loadPeopleListTask) {
        this.contactTask = loadPeopleListTask;
    }

    @Override
    public void run() {
        if (contactTask.getStatus() != AsyncTask.Status.FINISHED) {
            InflikrApp.showMessage(R.string.loadingContacts, Level.WARNING);
        }
    }
}
