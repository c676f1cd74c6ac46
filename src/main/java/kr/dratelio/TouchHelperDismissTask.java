/*
 * Once both the main activity and the preferences exist, shows the drag-and-drop details warning
 * and records firstLaunch.toucheHelperDragAndDrop as false; otherwise it does nothing and leaves
 * the flag unchanged.
 */
package kr.dratelio;

import android.content.SharedPreferences;

import java.util.logging.Level;

final class TouchHelperDismissTask implements Runnable {


	@Override
	public
	void run() 
	{
		if (InflikrApp.mainActivity == null || InflikrApp.preferences == null)
			return;

		InflikrApp.showMessage(R.string.toucheDnDDetails, Level.WARNING);

		SharedPreferences.Editor edit = InflikrApp.preferences.edit();
		edit.putBoolean("firstLaunch.toucheHelperDragAndDrop", false);

		edit.commit();
	}
}
