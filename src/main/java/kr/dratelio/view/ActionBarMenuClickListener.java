/*
 * Click handler that shows a profile popup for the action bar's buddyIconable, anchored at the
 * clicked view, through the hosting InflikrActivity.
 */
package kr.dratelio.view;

import android.view.View;

import kr.dratelio.activity.InflikrActivity;

class ActionBarMenuClickListener implements View.OnClickListener {
	final InflikrActionBar actionBar;

	ActionBarMenuClickListener(InflikrActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void onClick(View v) {

		// With no buddyIconable set, the click does nothing.
		if (this.actionBar.buddyIconable != null) {
			((InflikrActivity) this.actionBar.getContext()).showProfilePopup(v, this.actionBar.buddyIconable);
		}
	}
}
