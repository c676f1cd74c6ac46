// Stand-in for the support library's android.support.v7.media.MediaRouter (mediarouter-v7, not served on Maven Central).
// One router per process keeps its callbacks; nothing routes.
package android.support.v7.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {
	private static MediaRouter instance;

	private final List<Callback> callbacks = new ArrayList<Callback>();

	public static synchronized MediaRouter getInstance(Context context) {
		if (instance == null) {
			instance = new MediaRouter();
		}
		return instance;
	}

	/**
	 * Skips the support library's main-thread and null checks.
	 */
	public void removeCallback(Callback callback) {
		callbacks.remove(callback);
	}

	public abstract static class Callback {
		public void onRouteSelected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteUnselected(MediaRouter router, RouteInfo route) {
		}
	}

	public static class RouteInfo {
	}
}
