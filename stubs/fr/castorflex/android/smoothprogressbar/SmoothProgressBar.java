// Stand-in for the SmoothProgressBar library's fr.castorflex.android.smoothprogressbar.SmoothProgressBar
// (served only as an aar whose code needs the library's own R classes): a plain ProgressBar.
package fr.castorflex.android.smoothprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;

public class SmoothProgressBar extends ProgressBar {
	public SmoothProgressBar(Context context) {
		super(context);
	}

	public SmoothProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmoothProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSmoothProgressDrawableInterpolator(Interpolator interpolator) {
		setInterpolator(interpolator);
	}
}
