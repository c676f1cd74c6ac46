/*
 * Rejection policy for a named pool: the rejected task is neither run nor retried. The rejection
 * is sent as an analytics error event with the executor name and the current queue length, then
 * passed to AppLogger, whose calls do nothing.
 */
package kr.dratelio.cache2;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import kr.dratelio.InflikrApp;

public class RejectedTaskHandler implements RejectedExecutionHandler {
	
	private String executorName;

	public RejectedTaskHandler(String executorName) {
		this.executorName = executorName;
	}

	@Override
	public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
		int qSize = executor.getQueue().size();
		
		//log to analytics
		InflikrApp.sendEvent("error", "executor","RejectedExecution in "+executorName + " ("+qSize+")", null);
		
		AppLogger.logWarning("InflikrRejectedExecutionHandler", "Error while sending download task for in " + executorName + " : " + executor.toString());
	}
}
