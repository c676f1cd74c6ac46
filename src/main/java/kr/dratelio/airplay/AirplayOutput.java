package kr.dratelio.airplay;

import android.graphics.Bitmap;

import com.googlecode.lantevel.photos.Photo;

/**
 * The calls Airplay forwards. For pushPhoto, gravity LEFT or RIGHT picks the slide direction.
 */
public interface AirplayOutput {

	public void reset();

	public void stop();

	public void pushPhoto(Photo photo, Bitmap bitmap, int gravity);
}
