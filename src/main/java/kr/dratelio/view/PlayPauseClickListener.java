/*
 * Play/pause button handler that toggles playback through the controller, then re-shows it with
 * the 3000 ms value.
 */
package kr.dratelio.view;

import android.view.View;

class PlayPauseClickListener implements View.OnClickListener {
	final MediaControllerView controller;

	PlayPauseClickListener(MediaControllerView controller) {
		this.controller = controller;
	}

	public void onClick(View v) {
		controller.doPlayPause();
		controller.show(3000);
	}
}
