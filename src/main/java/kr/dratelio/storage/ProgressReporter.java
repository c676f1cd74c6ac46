package kr.dratelio.storage;

import com.dropbox.client2.ProgressListener;

import kr.dratelio.download.ImageDownloader;

/**
 * Progress reporter for image downloads from Dropbox.
 *
 */
class ProgressReporter extends ProgressListener {
	/**
	 * The associated task.
	 */
	final ImageStreamTask task;

	/**
	 * Constructor.
	 * @param task the task
	 */
	ProgressReporter(final ImageStreamTask task) {
		super();
		this.task = task;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onProgress(final long cur, final long total) {
		// Sizes are reported in kilobytes, e.g. 51200 bytes becomes 50.
		task.request.setTotalSize(total / 1024L);
		task.request.setBytesRead(cur / 1024L);
		// Each progress tick fires the progress event, so listeners may get it many times per image.
		ImageDownloader.fireProgress(task.request);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long progressInterval() {
		// 10 ms
		return 10;
	}
}
