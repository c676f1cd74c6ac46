/*
 * Click handler that asks the action bar's hosting activity to show search; the action bar's
 * context must be an InflikrActivity for the cast.
 */
package kr.dratelio.view;

import android.view.View;

import kr.dratelio.activity.InflikrActivity;

class ActionBarBackClickListener implements View.OnClickListener {
	final InflikrActionBar actionBar;

	ActionBarBackClickListener(InflikrActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void onClick(View v) {
		((InflikrActivity) this.actionBar.getContext()).showSearch();
	}
}
