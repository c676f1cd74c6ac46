/*
 * Click handler that stops any running lightbox slideshow first, then calls favorite() on the
 * shared lightbox instance.
 */
package kr.dratelio.view;

import android.view.View;

class PhotoDetailDismissClickListener implements View.OnClickListener {
	final InflikrPhotoDetailView photoDetail;

	PhotoDetailDismissClickListener(InflikrPhotoDetailView photoDetail) {
		this.photoDetail = photoDetail;
	}

	@Override
	public void onClick(View view) {
		InflikrLightboxView.getInstance().stopSlideshowIfRunning();
		InflikrLightboxView.getInstance().favorite();
	}
}
