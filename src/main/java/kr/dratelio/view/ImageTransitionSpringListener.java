/*
 * Drives the spring that slides the lightbox into place. Each update moves the lightbox to the
 * spring's value and moves the blur view to offset plus a share of distance. Once the value drops
 * below the end value, or rests exactly on it with animations enabled, applyFinalState runs once:
 * it hides the blur, shows the detail views and schedules finishAction. Activation shows the
 * lightbox over a black window background, and rest clears that background.
 */
package kr.dratelio.view;

import android.view.View;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.ViewUtils;

final class ImageTransitionSpringListener implements SpringListener {
    final float startValue;
    final float distance;
    final InflikrActivity activity;
    final float offset;
    final Runnable finishAction;
    /** Set once the final state is applied: an overshoot and the rest after it apply it once. */
    private boolean finalStateApplied;

    ImageTransitionSpringListener(float startValue, float distance,
            InflikrActivity activity, float offset, Runnable finishAction) {
        this.startValue = startValue;
        this.distance = distance;
        this.activity = activity;
        this.offset = offset;
        this.finishAction = finishAction;
    }

    @Override
    public void onSpringUpdate(Spring spring) {
        // The ratio is the current value divided by (startValue minus end value). For example,
        // with start 1000, end 0 and current 250, the ratio is 0.25, so the blur sits at offset
        // plus 0.75 of distance.
        float ratio = 1f / (float) (startValue - spring.getEndValue()) * (float) spring.getCurrentValue();
        
        AppLogger.logDebug("AnimationUtils", "ratio = " + ratio + " -> " + (distance * (1 - ratio)));
        
        InflikrLightboxView.getInstance().setY((float) spring.getCurrentValue());
        activity.getBlurEffectView().setY(offset + (distance * (1 - ratio)));
        
        // Once the value is below the end value, the final state is applied and the stream's
        // parent is hidden on this and every later update.
        if (spring.getCurrentValue() < spring.getEndValue()) {
            applyFinalState();

            ((View) activity.getStreamView().getParent()).setVisibility(View.GONE);
        }
    }

    private void applyFinalState() {
        if (finalStateApplied) {
            return;
        }
        finalStateApplied = true;
        // Only a transition that started at the full screen height clears the activity's
        // transition state.
        if (startValue == InflikrApp.getScreenSize().y) {
            InflikrApp.clearTransition(activity);
        }

        InflikrLightboxView.getInstance().invalidate();

        // finishAction runs 50 ms later on the main handler, after the view changes below have
        // been made in this pass.
        ViewUtils.getMainHandler().postDelayed(finishAction, 50);
        
        activity.getBlurEffectView().setVisibility(View.GONE);
        activity.findViewById(R.id.photoDetail).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.photoDetailAlternate).setVisibility(View.VISIBLE);
        
        
        InflikrLightboxView.getInstance().setContentY(0);
    }

    @Override
    public void onSpringAtRest(Spring spring) {
        // At rest, the final state is applied only on an exact landing with animations enabled.
        // The stream parent is shown again in every case.
        if (spring.getCurrentValue() == spring.getEndValue()
                && !TransitionHelper.animationsDisabled) {
            applyFinalState();
        }

        // Clear activity background
        if (!TransitionHelper.animationsDisabled) {
            activity.getWindow().setBackgroundDrawable(null);
        }

        ((View) activity.getStreamView().getParent()).setVisibility(View.VISIBLE);
    }

    @Override
    public void onSpringActivate(Spring spring) {
        // Make lightbox visible
    	InflikrApp.setLightboxVisible(true);
    	
        kr.dratelio.airplay.Airplay.reset();
        
        // Set black temporary activity background
        activity.getWindow().setBackgroundDrawableResource(R.color.black);
        
        // Show lightbox
        InflikrLightboxView.getInstance().setVisibility(View.VISIBLE);
        InflikrLightboxView.getInstance().invalidate();
    }

    @Override
    public void onSpringEndStateChange(Spring spring) {
    }
}
