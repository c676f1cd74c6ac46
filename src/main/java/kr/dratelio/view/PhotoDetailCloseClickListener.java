/*
 * Click handler that expands the lightbox's details first and then stops its slideshow if one is
 * running.
 */
package kr.dratelio.view;

import android.view.View;

class PhotoDetailCloseClickListener implements View.OnClickListener {
	final InflikrPhotoDetailView photoDetail;

	PhotoDetailCloseClickListener(InflikrPhotoDetailView photoDetail) {
		this.photoDetail = photoDetail;
	}

	@Override
	public void onClick(View view) {
		InflikrLightboxView.getInstance().expandDetails();
		InflikrLightboxView.getInstance().stopSlideshowIfRunning();
	}
}
