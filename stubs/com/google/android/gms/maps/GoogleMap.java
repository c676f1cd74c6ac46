// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap: keeps the camera target and markers of its MapView.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	private final View view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private LatLng cameraTarget;

	GoogleMap(View view) {
		this.view = view;
	}

	/**
	 * Jumps straight to the target, while Google's GoogleMap animates the camera there.
	 */
	public void animateCamera(CameraUpdate update) {
		cameraTarget = update.target;
		view.invalidate();
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(options.getPosition());
		markers.add(marker);
		view.invalidate();
		return marker;
	}
}
