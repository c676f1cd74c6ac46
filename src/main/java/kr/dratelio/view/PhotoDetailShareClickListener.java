/*
 * Click handler that passes the detail view's context and current photo to
 * ImageDownloader.download. The clicked view itself is not used.
 */
package kr.dratelio.view;

import android.view.View;

import kr.dratelio.download.ImageDownloader;

class PhotoDetailShareClickListener implements View.OnClickListener {
	final InflikrPhotoDetailView photoDetail;

	PhotoDetailShareClickListener(InflikrPhotoDetailView photoDetail) {
		this.photoDetail = photoDetail;
	}

	@Override
	public void onClick(final View view) {
		ImageDownloader.download(photoDetail.getContext(), photoDetail.photo);
	}
}
