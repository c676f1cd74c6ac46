/*
 * Warns the user to choose a Muzei source and records muzei.installed as false;
 * InflikrApp.preferences must be non-null when this runs.
 */
package kr.dratelio;

import android.content.SharedPreferences;

import java.util.logging.Level;

final class MuzeiDisableTask implements Runnable {
	@Override
	public
	void run() 
	{
		InflikrApp.showMessage(R.string.muzeiChooseSource, Level.WARNING);

		SharedPreferences.Editor edit = InflikrApp.preferences.edit();
		edit.putBoolean("muzei.installed", false);
		edit.commit();
	}
}
