/*
 * Once both the main activity and the preferences exist, shows the swipe tip, records
 * firstLaunch.menu as false and then notifies the given activity. If either one is missing,
 * nothing happens and the flag is left unchanged.
 */
package kr.dratelio;

import android.content.SharedPreferences;

import java.util.logging.Level;

import kr.dratelio.activity.InflikrActivity;

final class MenuTipDismissTask implements Runnable {
	final InflikrActivity activity;

	MenuTipDismissTask(InflikrActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public
	void run() 
	{
		if (InflikrApp.mainActivity == null || InflikrApp.preferences == null)
			return;

		InflikrApp.showMessage(R.string.tipSwipe, Level.INFO);

		SharedPreferences.Editor edit = InflikrApp.preferences.edit();
		edit.putBoolean("firstLaunch.menu", false);
		edit.commit();

		activity.onMenuTipShown();
	}
}
