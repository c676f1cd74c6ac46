/*
 * Click handler that opens the pro popup, anchored at the clicked view, through the
 * InflikrActivity hosting the info view.
 */
package kr.dratelio.view;

import android.view.View;

import kr.dratelio.activity.InflikrActivity;

class ProPopupOpenClickListener implements View.OnClickListener {
	final InflikrAdditionalInfoView infoView;

	ProPopupOpenClickListener(InflikrAdditionalInfoView view) {
		this.infoView = view;
	}

	public void onClick(View view) {
		((InflikrActivity) this.infoView.getContext()).openProPopup(view);
	}
}
