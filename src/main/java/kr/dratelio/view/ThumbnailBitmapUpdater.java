/*
 * Runnable that puts a loaded thumbnail into an activity item view. It acts only when the bitmap
 * is non-null and the item still holds the photo it was loaded for; otherwise the result is
 * dropped.
 */
package kr.dratelio.view;

import android.graphics.Bitmap;
import android.view.View;

class ThumbnailBitmapUpdater implements Runnable {
	final ThumbnailLoadTask loader;

	final Bitmap bitmap;

	ThumbnailBitmapUpdater(ThumbnailLoadTask loader, Bitmap bitmap) {
		this.loader = loader;
		this.bitmap = bitmap;
	}

	public void run() {
		if (bitmap != null && loader.photo == loader.itemView.photo) {
			loader.itemView.avatarBitmap = bitmap;

			loader.itemView.photoView.setVisibility(View.VISIBLE);
			loader.itemView.photoView.setImageBitmap(bitmap);
		}
	}
}
