// Stand-in for the Google Analytics v2 SDK's com.google.analytics.tracking.android.EasyTracker (never served on Maven Central).
// Its tracker is the one for the app's ga_trackingId string resource; dispatch only logs, hits stay in the Tracker.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();

	private Context context;

	public static EasyTracker getInstance() {
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public static Tracker getTracker() {
		final Context context = instance.context;
		final int id = context == null ? 0 : context.getResources().getIdentifier("ga_trackingId", "string", context.getPackageName());
		return GoogleAnalytics.getInstance(context).getTracker(id == 0 ? "" : context.getString(id));
	}

	public void dispatch() {
		Log.d("GAV2", "dispatch " + getTracker().hits.size() + " hits");
	}
}
