package kr.dratelio.view;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;

import kr.dratelio.InflikrApp;
import kr.dratelio.activity.InflikrActivity;

/**
 * Slides the lightbox in and out vertically with a rebound spring. The blur view behind follows
 * with parallax: it rests at -height/parallaxRatio while the lightbox is open and at 0 once the
 * lightbox has left the screen, as setContentY places it during a drag.
 */
public class TransitionHelper {

	/**
	 * The blur view moves a quarter as far as the lightbox. For a 1600 px lightbox it rests at
	 * -400.
	 */
	static float parallaxRatio = 4f;

	/**
	 * The blur view is fully dark at displayHeight/distanceFactor from 0, where it rests while the
	 * lightbox is open.
	 */
	static float distanceFactor = 4f;

	static boolean animationsDisabled = false;

	private static SpringSystem springSystem;

	private static Spring spring;

	/**
	 * Only one spring exists at a time. Starting one stops the previous spring, whose listeners
	 * then never fire. The SpringSystem is created once, on first use.
	 */
	private static Spring createSpring(float start, float velocity) {
		stopAnimation();
		if (springSystem == null)
			springSystem = SpringSystem.create();
		spring = springSystem.createSpring();
		spring.setCurrentValue(start);
		spring.setVelocity(velocity);
		return spring;
	}

	/**
	 * Opening (with a finishAction) starts from below the screen; otherwise the lightbox returns
	 * from where a drag left it.
	 */
	public static void animateIn(InflikrActivity activity, Runnable finishAction, float velocity) {
		InflikrLightboxView lightbox = InflikrLightboxView.getInstance();
		// On a 1920 px screen, opening runs the spring from 1920 to 0, and the second value handed
		// to the listener is -480.
		float start = finishAction != null ? InflikrApp.getScreenSize().y : lightbox.getY();
		Spring s = createSpring(start, velocity);
		s.addListener(new ImageTransitionSpringListener(start, -start / parallaxRatio, activity,
				(start - lightbox.getMeasuredHeight()) / parallaxRatio, finishAction));
		s.setEndValue(0);
	}

	public static void animateOut(InflikrActivity activity, float velocity) {
		InflikrLightboxView lightbox = InflikrLightboxView.getInstance();
		Spring s = createSpring(lightbox.getY(), velocity);
		s.addListener(new LightboxSpringListener(activity, -lightbox.getMeasuredHeight() / parallaxRatio));
		// The spring ends one lightbox height down, which is off the screen.
		s.setEndValue(lightbox.getMeasuredHeight());
	}

	/**
	 * Stops the running spring where it is. Its listeners go first, so no end state is applied.
	 */
	public static void stopAnimation() {
		if (spring != null) {
			spring.removeAllListeners();
			spring.destroy();
			spring = null;
		}
	}
}
