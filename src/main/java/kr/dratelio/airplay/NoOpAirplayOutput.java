/*
 * Output whose reset, stop and pushPhoto do nothing; init checks the platform version but takes no
 * action.
 */
package kr.dratelio.airplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.googlecode.lantevel.photos.Photo;

public class NoOpAirplayOutput implements AirplayOutput {

	@Override
	public void reset() {

	}

	@Override
	public void stop() {

	}

	@Override
	public void pushPhoto(Photo photo, Bitmap bitmap, int gravity) {

	}

	public void init(Context ctx) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

		}
	}
}
