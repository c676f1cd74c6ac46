/*
 * Sets a user's buddy icon on an action bar once it has downloaded. accepts and onResult override
 * ImageRequest hooks and compare the request's extra object, by identity, with the object the bar
 * currently shows.
 */
package kr.dratelio.image.avatar;

import android.graphics.Bitmap;

import kr.dratelio.cache2.BitmapCache;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.download.ImageRequest;
import kr.dratelio.download.ImageRequest2;
import kr.dratelio.view.LoadResult;
import kr.dratelio.view.InflikrActionBar;

public class ActionBarHandler extends ImageRequest {

	public ActionBarHandler(Object view, BitmapCache cache, ImageRequest2 img, Object contextObject) {
		super(view, cache, img, contextObject);
	}

	@Override
	protected boolean accepts(Object contextObject) {
		// Identity test: only the very object this request was created for is accepted, not an
		// equal copy.
		return contextObject == this.extra;
	}

	@Override
	protected void onResult(LoadResult result) {
		if (result != null) {
			if (result != null && result.getBitmap() != null) { 
				// A late download is dropped if the bar has since been bound to another object.
				// The circular conversion runs on the calling thread, and only setting the bitmap
				// is posted to the view.
				if (((InflikrActionBar) view).getBuddyIconable() == extra) {
					// Main thread runnable
					final Bitmap bitmap = ViewUtils.makeCircular(result.getBitmap());
					if (this.view == null)
						return;
					
					((InflikrActionBar)this.view).post(new ActionBarIconRunnable(this, this.view, bitmap));
				}
			}
		}
	}
}
