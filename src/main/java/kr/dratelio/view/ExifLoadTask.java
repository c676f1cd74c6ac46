/*
 * Loads EXIF data for a photo through LoadExifTask and, once the photo arrives, fills the EXIF
 * table of the info view that belongs to the toggle listener that started the load.
 */
package kr.dratelio.view;

import android.content.Context;

import com.googlecode.lantevel.photos.Photo;

import kr.dratelio.load.LoadExifTask;

class ExifLoadTask extends LoadExifTask {
	final ExifToggleClickListener parentListener;

	ExifLoadTask(ExifToggleClickListener parentListener, Photo photo, Context context) {
		super(photo, context);
		this.parentListener = parentListener;
	}

	@Override
	protected void onPhotoLoaded(Photo result) {
		this.parentListener.infoView.fillExif(result);
	}
}
