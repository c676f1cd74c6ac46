/*
 * Runnable that calls resizeViews on the held photo detail view each time it runs.
 */
package kr.dratelio.view;

class PhotoDetailRefreshRunnable implements Runnable {
	final InflikrPhotoDetailView photoDetail;

	PhotoDetailRefreshRunnable(InflikrPhotoDetailView photoDetail) {
		this.photoDetail = photoDetail;
	}

	@Override
	public void run() {
		photoDetail.resizeViews();
	}
}
