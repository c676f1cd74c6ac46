/*
 * Wraps a photo-list load for the given activity as a Runnable, so the load starts only when run
 * is called.
 */
package kr.dratelio.activity;

import kr.dratelio.load.PhotoListTask;

class LoadSourceRunnable implements Runnable
{
	final InflikrActivity activity;
	
	LoadSourceRunnable(InflikrActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		PhotoListTask.loadForSource(activity);
	}
}
