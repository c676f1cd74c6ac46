/*
 * Shows the photo search when the search field gains focus; losing focus does nothing.
 */
package kr.dratelio.activity;

import android.view.View;

class SearchFocusListener implements View.OnFocusChangeListener
{
	final InflikrActivity activity;
	
	SearchFocusListener(InflikrActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if (hasFocus)
			activity.showPhotoSearch();
		// clear the placeholder tag on focus
		if (hasFocus && activity.getActionBarView().getSearchField().getText().equals(activity.getActionBarView().getSearchField().getTag()))
			activity.getActionBarView().getSearchField().setTag("");
	}
}
