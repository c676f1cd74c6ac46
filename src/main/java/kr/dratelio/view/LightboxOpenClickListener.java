/*
 * Opens the lightbox for an activity item: unless the lightbox reports busy, it tracks a
 * LightboxOpen event for the item's photo and shows a LightboxImageView bound to this listener.
 */
package kr.dratelio.view;

import android.view.View;

import kr.dratelio.analytics.InflikrAnalytics;
import kr.dratelio.analytics.TrackerEvent;

class LightboxOpenClickListener implements View.OnClickListener {
	final InflikrActivityItemView itemView;

	LightboxOpenClickListener(InflikrActivityItemView itemView) {
		this.itemView = itemView;
	}

	public void onClick(View v) {
		if (!InflikrLightboxView.getInstance().isBusy()) {
			InflikrAnalytics.getInstance().trackPhotoAction(this.itemView.photo, TrackerEvent.LightboxOpen);
			InflikrLightboxView.getInstance().show2(new LightboxImageView(this, this.itemView.getContext()));
		}
	}
}
