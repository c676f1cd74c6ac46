// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: a position kept on a GoogleMap stand-in.
package com.google.android.gms.maps.model;

public final class Marker {
	private LatLng position;

	public Marker(LatLng position) {
		this.position = position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}
}
