/*
 * Click handler that passes the clicked view to the hosting activity's openProPopup. The detail
 * view's context must be an InflikrActivity, or the cast fails.
 */
package kr.dratelio.view;

import android.view.View;

import kr.dratelio.activity.InflikrActivity;

class PhotoDetailProPopupClickListener implements View.OnClickListener {
	final InflikrPhotoDetailView photoDetail;

	PhotoDetailProPopupClickListener(InflikrPhotoDetailView photoDetail) {
		this.photoDetail = photoDetail;
	}

	@Override
	public void onClick(View view) {
		((InflikrActivity) photoDetail.getContext()).openProPopup(view);
	}
}
