package kr.dratelio.load;

import android.os.AsyncTask;

import java.util.logging.Level;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.view.InflikrLoadingOverlayView;

/**
 * If the collections task is still unfinished when this runs, it warns and shows the loading
 * overlay. The task itself keeps running.
 */
class LoadingTimeoutRunnable implements Runnable {
	
	final CollectionsLoadTask task;

	LoadingTimeoutRunnable(CollectionsLoadTask collectionsLoadTask) {
		this.task = collectionsLoadTask;
	}

	@Override
	public void run() {
		if (task.getStatus() != AsyncTask.Status.FINISHED) {
			InflikrApp.showMessage(R.string.loadingSets, Level.WARNING);
			InflikrLoadingOverlayView.getInstance(task.context).showLoading(false, R.string.loadingSet);
		}
	}
}
