// Stand-in for the support library's android.support.v7.media.MediaRouteSelector (mediarouter-v7, not served on Maven Central).
// Holds the control categories a route must support.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
	private final List<String> controlCategories;

	MediaRouteSelector(List<String> controlCategories) {
		this.controlCategories = controlCategories;
	}

	public static final class Builder {
		private final List<String> controlCategories = new ArrayList<String>();

		/**
		 * A null category is kept here; the support library throws.
		 */
		public Builder addControlCategory(String category) {
			if (!controlCategories.contains(category)) {
				controlCategories.add(category);
			}
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector(new ArrayList<String>(controlCategories));
		}
	}
}
