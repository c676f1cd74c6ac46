// Stand-in for the cast menu action provider com.cast.media.provider.CastActionProvider (no registry serves it).
// Keeps the route selector it is given; it shows no route button.
package com.cast.media.provider;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.view.ActionProvider;
import android.view.View;

public class CastActionProvider extends ActionProvider {
	private MediaRouteSelector routeSelector;

	public CastActionProvider(Context context) {
		super(context);
	}

	@Override
	public View onCreateActionView() {
		return null;
	}

	public void setRouteSelector(MediaRouteSelector selector) {
		routeSelector = selector;
	}
}
