/*
 * Posted by ActionBarHandler onto the action bar's thread, where it sets the already circular
 * bitmap on the bar's icon view.
 */
package kr.dratelio.image.avatar;

import android.graphics.Bitmap;

import kr.dratelio.view.InflikrActionBar;

class ActionBarIconRunnable implements Runnable {
	
	final ActionBarHandler owner;
	final Object host;
	final Bitmap bitmap;

	ActionBarIconRunnable(ActionBarHandler owner, Object host, Bitmap bitmap) {
		this.owner = owner;
		this.host = host;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		// host is the handler's view as it was at posting time.
		if (host != null)
			((InflikrActionBar)this.host).getIcon().setImageBitmap(bitmap);
	}
}
