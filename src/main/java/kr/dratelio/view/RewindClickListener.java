/*
 * Rewind handler that seeks five seconds back from the current position, refreshes progress and
 * re-shows the controller.
 */
package kr.dratelio.view;

import android.view.View;

class RewindClickListener implements View.OnClickListener {
	final MediaControllerView controller;

	RewindClickListener(MediaControllerView controller) {
		this.controller = controller;
	}

	public void onClick(View v) {
		if(controller.mediaPlayer == null) {
			return;
		}
		// For example, from 12000 ms the seek target becomes 7000.
		int pos = controller.mediaPlayer.getCurrentPosition();
		pos -= 5000; // milliseconds
		controller.mediaPlayer.seekTo(pos);
		controller.updateProgress();
		controller.show(3000);
	}
}
