/*
 * Image view handed to the lightbox for one activity item: its bitmap is the item's avatarBitmap,
 * and its photo is looked up in the activity's stream adapter at the item's position.
 */
package kr.dratelio.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.googlecode.lantevel.photos.Photo;

import kr.dratelio.activity.InflikrActivity;

class LightboxImageView extends InflikrSingleImageView {
	final LightboxOpenClickListener parentListener;

	public Bitmap getBitmap() {
		return this.parentListener.itemView.avatarBitmap;
	}

	LightboxImageView(LightboxOpenClickListener parentListener, Context applicationContext) {
		super(applicationContext);
		this.parentListener = parentListener;
	}

	@Override
	public Photo getPhoto() {
		// Looks the photo up at call time, so the result follows the item's current position.
		return ((InflikrActivity) getContext()).getStreamAdapter().getPhotoSet().getPhotoAt(this.parentListener.itemView.position);
	}
}
