/*
 * Handles taps on the location row that GeoCoderTask wires up. Users with pro access toggle an
 * inline map panel, and others toggle a teaser panel. With maps disabled a tap does nothing. The
 * caret text follows the panel: down while open, right while closed.
 */
package kr.dratelio.view;

import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache2.ViewUtils;

class CaretClickListener implements View.OnClickListener {
	final GeoCoderTask parent;

	CaretClickListener(GeoCoderTask aTask) {
		parent = aTask;
	}
	
	@Override
	public void onClick(final View pview) {
		if (InflikrApp.isMapEnabled()) {

			if (InflikrApp.hasProAccess((InflikrActivity) pview.getContext(), null)) {
				// A GONE map means the panel is closed, so this tap opens it; otherwise the tap
				// closes it.
				if (parent.infoView.locationMap.getVisibility() == View.GONE) {
					InflikrApp.sendEvent("inflikr", "button", "map", null);

					parent.infoView.moreLocation
							.setText(R.string.icon_caret_down);
					float w = ((View) parent.infoView.locationMap.getParent())
							.getWidth();

					// Height is the parent width divided by goldenRatio, first scaled by the
					// display's height-to-width ratio in landscape. A 1600 px parent on a
					// 1920x1080 display gives 1600*1080/1920 = 900 before the division.
					final int height = (int) (((InflikrApp.getDisplaySize().x  > InflikrApp.getDisplaySize().y) ? (w
							* InflikrApp.getDisplaySize().y / InflikrApp.getDisplaySize().x)
							: w) / ViewUtils.goldenRatio);
					parent.infoView.locationMap.getLayoutParams().height = height;
					parent.infoView.locationMap.setVisibility(View.VISIBLE);
					try {
						// Without a map the panel opens blank; otherwise the camera moves to the
						// photo's coordinates.
						if (parent.infoView.getMapView() != null
								&& parent.infoView.getMapView().getMap() != null) {
							LatLng place = new LatLng(
									parent.infoView.photo.getGeoData()
											.getLatitude(),
									parent.infoView.photo.getGeoData()
											.getLongitude());
							final CameraUpdate update = CameraUpdateFactory
									.newLatLng(place);

							parent.infoView.getMapView().getMap()
									.animateCamera(update);
							// One marker is kept on infoView and moved on later opens instead of
							// adding another.
							if (parent.infoView.marker != null) {
								parent.infoView.marker.setPosition(place);
							} else {
								parent.infoView.marker = parent.infoView.getMapView()
										.getMap()
										.addMarker(
												new MarkerOptions()
														.position(place).flat(
																true));

							}

						}
					} catch (Exception e) {
						InflikrApp.logException(e);
						parent.infoView.moreLocation.setVisibility(View.GONE);
					}
				} else {
					parent.infoView.moreLocation.setText(R.string.icon_caret_right);
					parent.infoView.locationMap.setVisibility(View.GONE);
				}
			} else {
				// Without pro access the same caret toggles the teaser instead of the map.
				if (parent.infoView.proLocationTeaser.getVisibility() == View.GONE) {
					InflikrApp.sendEvent("inflikr", "button", "mapTeaser", null);

					parent.infoView.proLocationTeaser.setVisibility(View.VISIBLE);
					parent.infoView.moreLocation
							.setText(R.string.icon_caret_down);
				} else {
					parent.infoView.proLocationTeaser.setVisibility(View.GONE);
					parent.infoView.moreLocation
							.setText(R.string.icon_caret_right);
				}

			}

		}
	}
}
