/*
 * A Runnable that, when run, resets the photo cache obtained or created for the context it holds.
 */
package kr.dratelio;

import android.content.Context;

import kr.dratelio.cache.PhotoCache;

final class CacheResetTask implements Runnable 
{
	final Context context;

	CacheResetTask(Context context)
	{
		this.context = context;

	}

	@Override
	public 
	void run() 
	{
		PhotoCache.getOrCreate(context).reset();
	}
}
