/*
 * Touch listener that reports each event as handled, so touches stop at its view and go no
 * further.
 */
package kr.dratelio.view;

import android.view.MotionEvent;
import android.view.View;

class PhotoDetailTouchSwallowListener implements View.OnTouchListener {
	final InflikrPhotoDetailView photoDetail;

	PhotoDetailTouchSwallowListener(InflikrPhotoDetailView photoDetail) {
		this.photoDetail = photoDetail;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return true;
	}
}
