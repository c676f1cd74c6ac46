/*
 * Up-button handler that, like the home handler, opens the left drawer of the InflikrActivity
 * hosting the action bar.
 */
package kr.dratelio.view;

import android.view.View;

import kr.dratelio.activity.InflikrActivity;

class ActionBarUpClickListener implements View.OnClickListener {
	final InflikrActionBar actionBar;

	ActionBarUpClickListener(InflikrActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void onClick(View v) {
		((InflikrActivity) this.actionBar.getContext()).openLeftDrawer();
	}
}
