package kr.dratelio.storage;

import android.support.v4.app.NotificationCompat;

import com.dropbox.client2.ProgressListener;

import kr.dratelio.cache2.AppLogger;

/**
 * Progress listener for the Dropbox.
 *
 */
class UploadProgressListener extends ProgressListener {
	/**
	 * The builder for the Dropbox progress bar.
	 */
	final NotificationCompat.Builder builder;
	/**
	 * The notification ID.
	 */
	final int id;
	/**
	 * The associated dropbox manager.
	 */
	final DropboxManager manager;

	/**
	 * Constructor.
	 * @param builder the builder
	 * @param id the notification id
	 * @param manager the manager
	 */
	UploadProgressListener(final DropboxManager manager, final NotificationCompat.Builder builder, final int id) {
		super();
		this.manager = manager;
		this.builder = builder;
		this.id = id;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long progressInterval() {
		// 10 ms
		return 10L;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onProgress(final long progress, final long total) {
		// The cast applies before the division, so byte counts over the int range wrap; dividing
		// by 100 keeps values small, e.g. 250000 of 1000000 bytes shows 2500 of 10000.
		builder.setProgress((int) total / 100, (int) progress / 100, false);
		manager.notificationManager.notify(id, builder.build());
		AppLogger.logDebug("InflikrDropboxManager", "Dropbox progress : " + progress + " of " + total);
	}
}
