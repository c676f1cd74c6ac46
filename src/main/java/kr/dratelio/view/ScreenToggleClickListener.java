/*
 * Handler that resets the player through the controller's doPlaybackAction, then re-shows the
 * controller.
 */
package kr.dratelio.view;

import android.view.View;

class ScreenToggleClickListener implements View.OnClickListener {
	final MediaControllerView controller;

	ScreenToggleClickListener(MediaControllerView controller) {
		this.controller = controller;
	}

	public void onClick(View v) {
		controller.doPlaybackAction();
		controller.show(3000);
	}
}
