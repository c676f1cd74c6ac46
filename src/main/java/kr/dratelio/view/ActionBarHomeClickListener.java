/*
 * Click handler that opens the left drawer of the activity hosting the action bar, whose context
 * is cast to InflikrActivity.
 */
package kr.dratelio.view;

import android.view.View;

import kr.dratelio.activity.InflikrActivity;

class ActionBarHomeClickListener implements View.OnClickListener {
	final InflikrActionBar actionBar;

	ActionBarHomeClickListener(InflikrActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void onClick(View v) {
		((InflikrActivity) this.actionBar.getContext()).openLeftDrawer();
	}
}
