/*
 * Runnable that hands the task's bitmapEntry to its onBitmapLoaded method.
 */
package kr.dratelio.view;

class PhotoLoadPublishRunnable implements Runnable {
	final PhotoLoadTask task;

	PhotoLoadPublishRunnable(PhotoLoadTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.onBitmapLoaded(task.bitmapEntry);
	}
}
