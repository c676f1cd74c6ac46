/*
 * Reverse-geocodes a photo's coordinates in the background and fills the location row of an
 * InflikrAdditionalInfoView. doWork cancels early, and showAddresses returns early, when the view
 * has moved on to another photo (compared by reference). showAddresses also attaches a
 * CaretClickListener, which reads photo and infoView from this task.
 */
package kr.dratelio.view;

import android.content.Context;
import android.location.Address;
import android.view.View;

import com.googlecode.lantevel.photos.Photo;

import java.io.IOException;
import java.util.List;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.cache2.InflikrTask;

class GeoCoderTask extends InflikrTask {
	final Photo photo;
	final InflikrAdditionalInfoView infoView;

	GeoCoderTask(InflikrAdditionalInfoView aView, Context context, Photo photo) {
		super(context);
		infoView = aView;
		this.photo = photo;
	}
	
	@Override
	protected Object runInBackground(Object[] params) {
		return fetchAddresses(java.util.Arrays.copyOf(params, params.length, String[].class));
	}
	
	@Override
	protected void deliverResult(Object result) {
		showAddresses((List<Address>) result);
	}
	
	@Override
	protected String getName() {
		return "GeoCoderTask";
	}
	
	@Override
	protected void doWork() {
		if (photo != infoView.photo) {
			cancel();
		}
	}

	/**
	 * Asks for at most one address. An IOException is logged and gives null, which showAddresses
	 * treats like no match.
	 */
	protected List<Address> fetchAddresses(String... params) {
		List<Address> addresses = null;
		try {

			addresses = InflikrApp.getGeocoder().getFromLocation(
					photo.getGeoData().getLatitude(),
					photo.getGeoData().getLongitude(), 1);
		} catch (IOException e) {
			InflikrApp.logException(e);
			
		}
		return addresses;
	}
	
	protected void showAddresses(List<Address> addresses) {
		infoView.markStart();
		if (photo != infoView.photo) {
			return;
		}
		// The coordinates stay as the text unless the first address has a locality. That address
		// then replaces them as locality and country name, e.g. "Lyon, France".
		infoView.locationName.setText(photo.getGeoData().getLatitude() + " "
				+ photo.getGeoData().getLongitude());
		if (addresses != null && addresses.size() > 0) {
			final Address firstAddress = addresses.get(0);
			if (firstAddress.getLocality() != null) {

				infoView.locationName.setText(firstAddress.getLocality() + ", "
						+ firstAddress.getCountryName());
			}
		}
		infoView.location.setVisibility(View.VISIBLE);
		infoView.locationName.setVisibility(View.VISIBLE);
		infoView.locationIcon.setVisibility(View.VISIBLE);
		infoView.locationSeparator.setVisibility(View.VISIBLE);
	
		// The caret appears, collapsed, only when maps are enabled; map and teaser always start
		// hidden.
		if ((InflikrApp.isMapEnabled())) {
			infoView.moreLocation.setVisibility(View.VISIBLE);
			infoView.moreLocation.setText(R.string.icon_caret_right);
		} else {
			infoView.moreLocation.setVisibility(View.GONE);
		}
		infoView.locationMap.setVisibility(View.GONE);
		infoView.proLocationTeaser.setVisibility(View.GONE);
		if (InflikrApp.isMapEnabled()) {
			// The listener goes on the caret's parent so the whole row responds to taps.
			if (infoView.moreLocation.getParent() instanceof View) {
				((View) infoView.moreLocation.getParent())
						.setOnClickListener(new CaretClickListener(
								this));
			}
		}
		infoView.logTiming("addDetails : 6");
	}
	
}
