/*
 * Click handler that asks the shared lightbox instance to show its more menu, whichever view was
 * clicked.
 */
package kr.dratelio.view;

import android.view.View;

class LightboxCloseClickListener implements View.OnClickListener {
	final InflikrPhotoDetailView photoDetail;

	LightboxCloseClickListener(InflikrPhotoDetailView photoDetail) {
		this.photoDetail = photoDetail;
	}

	@Override
	public void onClick(View view) {
		InflikrLightboxView.getInstance().showMoreMenu();
	}
}
