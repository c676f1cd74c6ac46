/*
 * Moves the shared lightbox along a Rebound spring and keeps the activity's blur view and window
 * background in step with it. Each update places the lightbox at the spring's current value and
 * shifts the blur view in proportion. It hides both once the value passes the end value. When the
 * spring activates, the window turns black and the blur shows. At rest, the lightbox is hidden if
 * it sits at the end with no slideshow running, and the window background is then reset.
 */
package kr.dratelio.view;

import android.graphics.Color;
import android.view.View;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;

import kr.dratelio.R;
import kr.dratelio.InflikrApp;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.adapter.BasePhotoAdapter;

final class LightboxSpringListener implements SpringListener {
	final float offset;
	final InflikrActivity activity;

	LightboxSpringListener(InflikrActivity activity, float offset) {
		this.activity = activity;
		this.offset = offset;
	}

	@Override
	public void onSpringUpdate(Spring spring) {
		// The ratio current/end rises toward 1 as the spring nears its end. With end 1000, current
		// 500 and offset 200, the blur view sits at (0.5 - 1) * -1 * 200 = 100, and at the end
		// value it reaches 0.
		float factor = 1f / (float) spring.getEndValue()
				* (float) spring.getCurrentValue();
		InflikrLightboxView.getInstance().setY((float) spring.getCurrentValue());
		activity.getBlurEffectView().setY((factor - 1f) * -1 * offset);

		// An overshoot past the end value hides the lightbox at once rather than waiting for the
		// spring to settle.
		if (spring.getCurrentValue() > spring.getEndValue()) {
			hideLightbox();
		}
	}

	/**
	 * Hides the lightbox and the blur view, shows the action bar again and calls refreshHiRes on
	 * the stream adapter when one exists.
	 */
	public void hideLightbox() {
		InflikrLightboxView.getInstance().setVisibility(View.GONE);
		activity.getActionBarView().showBar();
		InflikrLightboxView.getInstance().setVisibility(View.GONE);
		activity.getBlurEffectView().setVisibility(View.GONE);
		if (activity != null && activity.getStreamAdapter() != null) {
			activity.getStreamAdapter().refreshHiRes();
		}
	}

	@Override
	public void onSpringAtRest(Spring spring) {
		if (spring.getCurrentValue() == spring.getEndValue()
				&& !InflikrLightboxView.getInstance().slideshowRunning) {
			hideLightbox();
		}

		// A running slideshow keeps the window background unchanged.
		if (!InflikrLightboxView.getInstance().slideshowRunning) {
			activity.getWindow().setBackgroundDrawable(null);
			BasePhotoAdapter adapter = activity.getStreamAdapter();
			// With 50 or more photos the window keeps no background. Otherwise a white theme gets white
			// and any other theme gets black.
			if (adapter != null && adapter.getPhotoSet() != null
					&& adapter.getPhotoSet().size() >= 50) {
				activity.getWindow().setBackgroundDrawable(null);
			} else if (InflikrApp.getTheme() == Color.WHITE) {
				activity.getWindow().setBackgroundDrawableResource(R.color.white);
			} else {
				activity.getWindow().setBackgroundDrawableResource(R.color.black);
			}
		}
		
	}

	@Override
	public void onSpringEndStateChange(Spring spring) {
	}

	@Override
	public void onSpringActivate(Spring spring) {
		// Runs when motion starts: the window goes black behind the moving lightbox, the blur
		// appears, and photoDetail becomes invisible but keeps its layout space.
		activity.getWindow().setBackgroundDrawableResource(R.color.black);
		activity.getBlurEffectView().setVisibility(View.VISIBLE);
		activity.findViewById(R.id.photoDetail).setVisibility(View.INVISIBLE);
	}
}
