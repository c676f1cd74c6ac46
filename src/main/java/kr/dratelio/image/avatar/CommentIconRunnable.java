/*
 * Runs on the comment view's thread after CommentHandler posts it, putting the circular avatar
 * into the view's icon.
 */
package kr.dratelio.image.avatar;

import android.graphics.Bitmap;

import kr.dratelio.view.InflikrCommentView;

class CommentIconRunnable implements Runnable {
	
	final CommentHandler owner;
	final Object host;
	final Bitmap bitmap;

	CommentIconRunnable(CommentHandler owner, Object host, Bitmap bitmap) {
		this.owner = owner;
		this.host = host;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		// host is the handler's view at posting time, cast back to a comment view here.
		if (host != null)
			((InflikrCommentView)this.host).getIcon().setImageBitmap(bitmap);
	}
}
