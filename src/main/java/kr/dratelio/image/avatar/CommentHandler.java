/*
 * Sets a commenter's avatar on a comment view. The downloaded bitmap is accepted and used only
 * while the view still shows the user object this request was made for. It is made circular, then
 * posted to the view for CommentIconRunnable to apply.
 */
package kr.dratelio.image.avatar;

import android.graphics.Bitmap;

import kr.dratelio.cache2.BitmapCache;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.download.ImageRequest;
import kr.dratelio.download.ImageRequest2;
import kr.dratelio.view.LoadResult;
import kr.dratelio.view.InflikrCommentView;

public class CommentHandler extends ImageRequest {

	public CommentHandler(Object view, BitmapCache cache, ImageRequest2 img, Object contextObject) {
		super(view, cache, img, contextObject);
	}

	@Override
	protected boolean accepts(Object contextObject) {
		// Accepts only this request's own extra object, compared by identity.
		return contextObject == this.extra;
	}

	@Override
	protected void onResult(LoadResult result) {
		if (result != null) {
			if (result != null && result.getBitmap() != null) {
				// Skips results for a user the comment view no longer shows, so a slow download
				// can't replace a newer avatar.
				if (((InflikrCommentView) view).getUser() == extra) {
					// Main thread runnable
					final Bitmap bitmap = ViewUtils.makeCircular(result.getBitmap());
					if (this.view == null)
						return;
					
					((InflikrCommentView)this.view).post(new CommentIconRunnable(this, this.view, bitmap));
				}
			}
		}
	}
}
