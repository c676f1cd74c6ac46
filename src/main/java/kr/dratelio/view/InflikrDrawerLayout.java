/*
 * Subclass of the support DrawerLayout that adds no behaviour; its three constructors only pass
 * their arguments to the superclass.
 */
package kr.dratelio.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

public class InflikrDrawerLayout extends DrawerLayout {

	public InflikrDrawerLayout(Context context) {
		super(context);
	}

	public InflikrDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public InflikrDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
