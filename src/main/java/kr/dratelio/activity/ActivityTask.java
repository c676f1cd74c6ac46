package kr.dratelio.activity;

import kr.dratelio.load.PhotoListTask;

/**
 * Runnable that loads photos for the activity's current source when run.
 */
class ActivityTask implements Runnable
{
	final InflikrActivity activity;
	
	ActivityTask(InflikrActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		PhotoListTask.loadForSource(activity);
	}
}
