/*
 * Drives a MediaControllerView through two message codes: 1 hides it, and 2 refreshes its progress
 * and reschedules itself every 16 ms.
 */
package kr.dratelio.view;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class ControllerHandler extends Handler {
	/**
	 * Held weakly so pending messages don't keep the view reachable; a cleared reference or a
	 * missing player drops the message.
	 */
	private final WeakReference<MediaControllerView> weakController;

	ControllerHandler(MediaControllerView controller) {
		this.weakController = new WeakReference<>(controller);
	}

	public void handleMessage(Message msg) {
		MediaControllerView controller = this.weakController.get();
		if ((controller == null) || (controller.mediaPlayer == null)) {
			return;
		}

		switch (msg.what) {
		case 1:
			controller.hide();
			break;
		case 2:
			controller.updateProgress();
			// Reschedules only while the view is showing, not being dragged, and playing; any
			// failing condition ends the loop until message 2 is sent again.
			if ((!controller.isDragging) && (controller.isShowing) && (controller.mediaPlayer.isPlaying())) {
				msg = obtainMessage(2);
				sendMessageDelayed(msg, 16L);
			}
			break;
		}
	}
}
