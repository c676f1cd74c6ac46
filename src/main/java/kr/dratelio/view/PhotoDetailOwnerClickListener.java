/*
 * Click handler that, when the detail view holds a photo, asks the hosting activity to show the
 * owner's profile popup anchored at the avatar view. Without a photo it does nothing.
 */
package kr.dratelio.view;

import android.view.View;

import kr.dratelio.activity.InflikrActivity;

class PhotoDetailOwnerClickListener implements View.OnClickListener {
	final InflikrPhotoDetailView photoDetail;

	PhotoDetailOwnerClickListener(InflikrPhotoDetailView photoDetail) {
		this.photoDetail = photoDetail;
	}

	@Override
	public void onClick(final View v) {
		if (photoDetail.photo != null) {
			((InflikrActivity) photoDetail.getContext()).showProfilePopup(photoDetail.avatarView,
					photoDetail.photo.getOwner());
		}
	}
}
