/*
 * Does the same as the open variant: asks the info view's InflikrActivity to open the pro popup
 * for the clicked view.
 */
package kr.dratelio.view;

import android.view.View;

import kr.dratelio.activity.InflikrActivity;

class ProPopupShowClickListener implements View.OnClickListener {
	final InflikrAdditionalInfoView infoView;

	ProPopupShowClickListener(InflikrAdditionalInfoView view) {
		this.infoView = view;
	}

	public void onClick(View view) {
		((InflikrActivity) this.infoView.getContext()).openProPopup(view);
	}
}
