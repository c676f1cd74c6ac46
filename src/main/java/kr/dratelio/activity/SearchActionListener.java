/*
 * Handles the search field's editor action. A query of three or more characters hides the keyboard
 * and the extended search, then starts a photo or video search, or a group search, depending on
 * the activity's view mode.
 */
package kr.dratelio.activity;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import kr.dratelio.InflikrApp;
import kr.dratelio.load.LoadGroupListTask;
import kr.dratelio.load.PhotoListTask;
import kr.dratelio.load.PhotoSource;

class SearchActionListener implements TextView.OnEditorActionListener
{
	final InflikrActivity activity;
	
	SearchActionListener(InflikrActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		boolean result = false;
		// Shorter or missing text returns false, so the action is not consumed and its default
		// handling proceeds.
		if ((v != null) && (v.getText() != null) && (v.getText().length() >= 3))
		{
			InflikrApp.sendEvent("inflikr", "button", "search", null);
			
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			
			activity.hideExtendedSearch();
			// Any other view mode still consumes the action but starts no load.
			if ((activity.viewMode == MediaType.Photo) || (activity.viewMode == MediaType.Video))
			{
				new PhotoListTask(activity, v.getText(), true).execute(PhotoSource.s_search.toString(), ""+v.getText(), activity.viewMode.toString());
			}
			else
			if (activity.viewMode == MediaType.Group)
			{
				activity.updateRightDrawerLock();
				new LoadGroupListTask(activity).execute(""+v.getText());
			}
			result = true;
		}
		return result;
	}
}
