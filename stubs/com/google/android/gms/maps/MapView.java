// Stand-in for Google Play services' map renderer com.google.android.gms.maps.MapView (not served on Maven Central).
// A plain view whose map keeps the camera target and the markers; it draws no map.
package com.google.android.gms.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap map = new GoogleMap(this);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Never null here, unlike Play services.
	 */
	public final GoogleMap getMap() {
		return map;
	}
}
