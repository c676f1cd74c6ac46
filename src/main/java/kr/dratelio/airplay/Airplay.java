/*
 * Static entry point that forwards reset, stop and photo pushes to the current output. Output
 * stays null until startDiscovery assigns the shared discovery instance, so the other calls do
 * nothing before that.
 */
package kr.dratelio.airplay;

import android.graphics.Bitmap;

import com.googlecode.lantevel.photos.Photo;

import kr.dratelio.view.InflikrLightboxView;

public class Airplay {
	private static AirplayOutput output;

	public static void reset() {
		if (output != null)
			output.reset();
	}

	public static AirplayState getState() {
		// Returns null until startDiscovery has assigned output, because only then does output
		// equal the holder's instance.
		return output == AirplayHolder.instance ? AirplayHolder.instance.getState() : null;
	}

	public static void stop() {
		if (output != null)
			output.stop();
	}

	public static void pushPhoto(Photo photo, Bitmap bitmap, int gravity) {
		if (output != null)
			output.pushPhoto(photo, bitmap, gravity);
	}

	public static void startDiscovery(Photo photo, InflikrLightboxView view) {
		output = AirplayHolder.instance;
		if (output == AirplayHolder.instance) {
			AirplayHolder.instance.startDiscovery(photo, view);
		}
	}
}
