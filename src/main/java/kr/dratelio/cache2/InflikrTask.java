package kr.dratelio.cache2;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;

/*
 * Base class for async tasks. Exceptions are reported and run timings are sampled to analytics.
 */
public abstract class InflikrTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	/**
	 * One run counter per concrete task class, so sampling is counted separately for each
	 * subclass.
	 */
	private static final Map<Class, AtomicLong> taskCounts = new HashMap<Class, AtomicLong>();
	private static long createdCount=0;

	/**
	 * Set by cancel() and checked before the background work and before delivery, so a cancelled
	 * task never delivers its result.
	 */
	private boolean cancelled = false; //since aborted checks are up to user task implementations, we will remember of we're cancelled to not deliver result to UI thread.
	private boolean timingEnabled = false;
	public Context context = null;

	public InflikrTask(Context context) {
		this.context = context;
		createdCount++;
	}

	public boolean needsConnection() {
		return true;
	}

	/**
	 * Marks the task as cancelled so no result is delivered.
	 */
	public void cancel() {
		cancelled = true;
	}

	/**
	 * Whether the connection is checked before the task runs.
	 */
	protected boolean requiresConnection() {
		return true;
	}

	/**
	 * By default we sample 1/25 task runs
	 * @return the number of samples between analytics timing invocations.
	 */
	protected int getTimingSampleRate() {
		return 25;
	}	

	/**
	 * Runs on the UI thread; a failed connection check marks the task cancelled and returns
	 * without calling doWork().
	 */
	@Override
	protected final void onPreExecute() {
		if(requiresConnection()) {
			if(!InflikrApp.isConnected()) {
				InflikrApp.checkConnection(true);
				if(!InflikrApp.isConnected()) {
					cancel();
					InflikrApp.showMessage(R.string.notConnectedCannotLoad, Level.WARNING);
					return;
				}            
			}
		}
		if(needsConnection() && !InflikrApp.isActive()) {
			// AsyncTask.cancel(true), unlike cancel() here, which only sets the flag.
			cancel(true);
		}
		else {
			int runTime=-1;
			long startTime=System.currentTimeMillis();
			try {
				doWork();
				runTime=(int)(System.currentTimeMillis()-startTime);
			}
			catch(Throwable t) {
				InflikrApp.reportException(t);
			}
		}
	}

	protected String getTimingCategory() {
		return null;
	}

	/**
	 * Returns null when the task was cancelled, was aborted or threw; exceptions are reported and
	 * never reach the UI thread.
	 */
	@Override
	protected final Result doInBackground(Params... params) {
		Result result=null;
		if(needsConnection() && !InflikrApp.isActive()) {
			cancel(true);
		}
		else {
			long startTime=System.currentTimeMillis();
			try
			{
				if(cancelled) {
					onAborted();
					// Also marks the AsyncTask itself cancelled, so onPostExecute is not called.
					cancel(false);
					timingEnabled=false;
					return null;
				}
				else
					return runInBackground(params);
			}
			catch(Throwable t) {
				timingEnabled=false;
				InflikrApp.reportException(t);
			}
			finally
			{
				// Timing is recorded only after enableTiming() and only when the run did not throw
				// or abort.
				if(timingEnabled) {
					AtomicLong tasks=taskCounts.get(this.getClass());
					if(tasks==null) {
						tasks=new AtomicLong(0);
						taskCounts.put(this.getClass(), tasks);
					}
					long runTime=(System.currentTimeMillis()-startTime);
					long tasksRan = tasks.incrementAndGet();
					// With the default rate of 25, only every 25th completed run of a class sends
					// a timing, and only if a category is set.
					if(this.getTimingCategory()!=null)
						if(tasksRan%this.getTimingSampleRate()==0)
							InflikrApp.sendTiming("inflikr", runTime, this.getName(), this.getTimingCategory());
				}
			}
		}
		return result;
	}

	/**
	 * Result is dropped when the app is inactive for a connected task or the task was cancelled.
	 */
	@Override
	protected final void onPostExecute(Result result) {
		if(needsConnection() && !InflikrApp.isActive())
			return;
		if(cancelled)
			return;
		int runTime=-1;
		long startTime=System.currentTimeMillis();
		try {
			deliverResult(result);
			runTime=(int)(System.currentTimeMillis()-startTime);
		}
		catch(Throwable t) {
			InflikrApp.reportException(t);
		}
	}

	protected void deliverResult(Result result) {
		//override me
	}

	protected void onAborted() {
		//override me
	}

	protected void doWork() {
	}

	protected abstract Result runInBackground(Params... params); 
	protected abstract String getName();

	/**
	 * Call from runInBackground to have this run counted and sampled.
	 */
	protected void enableTiming() {
		timingEnabled=true;
	}
}
