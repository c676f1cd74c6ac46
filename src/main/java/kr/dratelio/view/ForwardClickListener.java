/*
 * Fast-forward handler that seeks 15 seconds past the current position, refreshes the progress
 * display and re-shows the controller.
 */
package kr.dratelio.view;

import android.view.View;

class ForwardClickListener implements View.OnClickListener {
	final MediaControllerView controller;

	ForwardClickListener(MediaControllerView controller) {
		this.controller = controller;
	}

	public void onClick(View v) {
		if (controller.mediaPlayer == null) {
			return;
		}

		// For example, at 42000 ms the seek target becomes 57000.
		int pos = controller.mediaPlayer.getCurrentPosition();
		pos += 15000; // milliseconds
		controller.mediaPlayer.seekTo(pos);
		controller.updateProgress();
		controller.show(3000);
	}
}
