/*
 * Tap handler that does nothing without a photo. Otherwise it casts the detail view's context to
 * InflikrActivity and opens the photo owner's profile popup next to avatarView.
 */
package kr.dratelio.view;

import android.view.View;

import kr.dratelio.activity.InflikrActivity;

class PhotoDetailOwnerTapListener implements View.OnClickListener {
	final InflikrPhotoDetailView photoDetail;

	PhotoDetailOwnerTapListener(InflikrPhotoDetailView photoDetail) {
		this.photoDetail = photoDetail;
	}

	@Override
	public void onClick(View view) {
		if (photoDetail.photo != null)
			((InflikrActivity) photoDetail.getContext()).showProfilePopup(photoDetail.avatarView, 
					photoDetail.photo.getOwner());
	}

}
