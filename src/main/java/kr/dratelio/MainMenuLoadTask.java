/*
 * Loads the drawer's main menu into the main activity, but only when that activity exists and its
 * menu is not yet loaded.
 */
package kr.dratelio;

import kr.dratelio.adapter.DrawerAdapter;

final class MainMenuLoadTask implements Runnable 
{
	@Override
	public void run() 
	{
		if (InflikrApp.mainActivity != null && !InflikrApp.mainActivity.isMenuLoaded())
			DrawerAdapter.loadMainMenu(InflikrApp.mainActivity);
	}
}
