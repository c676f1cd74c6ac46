/*
 * Runnable that calls invalidate on the held image view to request a redraw.
 */
package kr.dratelio.view;

class SingleImageInvalidateRunnable implements Runnable {
	final InflikrSingleImageView view;

	SingleImageInvalidateRunnable(InflikrSingleImageView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.invalidate();
	}
}
