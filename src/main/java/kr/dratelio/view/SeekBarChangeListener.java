/*
 * Seek bar callbacks for MediaControllerView. Starting a drag sets isDragging and removes pending
 * progress messages. User moves seek the player live. Releasing clears the flag, refreshes the
 * display and icon, and restarts the loop.
 */
package kr.dratelio.view;

import android.widget.SeekBar;

class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
	final MediaControllerView controller;

	SeekBarChangeListener(MediaControllerView controller) {
		this.controller = controller;
	}

	public void onStartTrackingTouch(SeekBar bar) {
		controller.show(3600000);
		controller.isDragging = true;
		controller.mHandler.removeMessages(2);
	}

	public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
		if (controller.mediaPlayer == null) {
			return;
		}
		if (!fromuser) {
			return;
		}
		// Maps the 1000-step progress back to milliseconds in long arithmetic: 250 on a 120000 ms
		// clip gives 30000.
		long newposition = (long) controller.mediaPlayer.getDuration() * progress / 1000L;
		controller.mediaPlayer.seekTo((int) newposition);
		if (controller.currentTimeView != null)
			controller.currentTimeView.setText(controller.formatTime((int) newposition));
	}

	public void onStopTrackingTouch(SeekBar bar) {
		controller.isDragging = false;
		controller.updateProgress();
		controller.updatePlayPauseButton();
		controller.show(3000);

		controller.mHandler.sendEmptyMessage(2);
	}
}
