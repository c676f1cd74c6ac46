/*
 * Runs InflikrApp.refresh(null) and counts the latch down in finally, so waiting threads are
 * released even when the refresh throws.
 */
package kr.dratelio;

import java.util.concurrent.CountDownLatch;

final class LatchedInitTask implements Runnable {
	final CountDownLatch latch;

	LatchedInitTask(CountDownLatch latch)
	{
		this.latch = latch;
	}

	@Override
	public
	void run() 
	{
		try 
		{
			InflikrApp.refresh(null);
		}
		catch (Exception ex)
		{
			InflikrApp.reportException(ex);
		}
		finally 
		{
			latch.countDown();
		}
	}
}
