/*
 * Starts a photo search in the hosting InflikrActivity for the text of the tapped TextView. Other
 * view types are ignored, and any exception is shown as an error through the info view's context.
 */
package kr.dratelio.view;

import android.view.View;
import android.widget.TextView;

import kr.dratelio.InflikrApp;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.load.PhotoListTask;

class TextCopyClickListener implements View.OnClickListener {
	final InflikrAdditionalInfoView infoView;

	TextCopyClickListener(InflikrAdditionalInfoView view) {
		this.infoView = view;
	}

	public void onClick(View view) {
		if ((view instanceof TextView)) {
			try {
				TextView text = (TextView) view;
				InflikrActivity activity = (InflikrActivity) view.getContext();
				PhotoListTask.startSearch(activity, text.getText().toString());
			} catch (Exception ex) {
				InflikrApp.showError(this.infoView.getContext(), ex);
			}
		}
	}
}
