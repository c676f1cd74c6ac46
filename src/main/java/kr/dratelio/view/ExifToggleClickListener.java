/*
 * Toggles the EXIF table of an InflikrAdditionalInfoView, using the moreCamera text both as the
 * toggle glyph and as a marker that a load is pending. Opening it with pro fills the table from
 * EXIF already on the photo or starts an ExifLoadTask. Without pro it reveals the table with the
 * pro teaser's parent instead. Closing it hides the table and resets the glyph.
 */
package kr.dratelio.view;

import android.view.View;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;

class ExifToggleClickListener implements View.OnClickListener {
	final InflikrAdditionalInfoView infoView;

	ExifToggleClickListener(InflikrAdditionalInfoView view) {
		this.infoView = view;
	}

	public void onClick(View view) {
		// Ellipsis text means a load is already pending, and empty text blocks the toggle too;
		// both cases ignore the click.
		if ((this.infoView.getContext().getString(R.string.icon_ellipsis_horizontal).equals(this.infoView.moreCamera
				.getText())) || ("".equals(this.infoView.moreCamera.getText()))) {
			return;
		}
		if (this.infoView.exifTable.getVisibility() == View.GONE) {
			if (InflikrApp.hasPro((InflikrActivity) view.getContext(), null)) {
				InflikrApp.sendEvent("inflikr", "button", "exif", null);
				if (this.infoView.photo.getExif() != null) {
					this.infoView.fillExif(this.infoView.photo);
				} else {
					// Setting the ellipsis makes the check above drop repeat clicks while the load
					// runs.
					this.infoView.moreCamera.setText(R.string.icon_ellipsis_horizontal);

					new ExifLoadTask(this, this.infoView.photo, view.getContext()).execute(new String[0]);
				}
			} else {
				InflikrApp.sendEvent("inflikr", "button", "exifTeaser", null);
				this.infoView.exifTable.setVisibility(View.VISIBLE);
				((View) this.infoView.proTeaser.getParent()).setVisibility(View.VISIBLE);

				this.infoView.moreCamera.setText(R.string.icon_caret_down);
			}
		} else {
			this.infoView.moreCamera.setText(R.string.icon_caret_right);
			this.infoView.exifTable.setVisibility(View.GONE);
		}
	}
}
