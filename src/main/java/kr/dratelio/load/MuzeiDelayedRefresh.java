/*
 * Runs later on the main handler for OAuthTokenTask, refreshing the Muzei settings account state
 * before reloading its categories.
 */
package kr.dratelio.load;

import kr.dratelio.muzei.InflikrMuzeiSettings;

class MuzeiDelayedRefresh implements Runnable
{
	final OAuthTokenTask owner;

	MuzeiDelayedRefresh(OAuthTokenTask owner)
	{
		this.owner = owner;
	}

	@Override
	public void
	run()
	{
		((InflikrMuzeiSettings) owner.context).refreshAccountState();
		((InflikrMuzeiSettings) owner.context).loadCategories();
	}
}
