package kr.dratelio.load;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kr.dratelio.cache2.NamedThreadFactory;
import kr.dratelio.cache2.RejectedTaskHandler;

public class ApiExecutors {

	/**
	 * Threads beyond the 2 core threads start only once the 500-slot queue is full. When all 6
	 * threads are busy and the queue is full, tasks go to RejectedTaskHandler.
	 */
	public static Executor apiExecutor = new ThreadPoolExecutor(
			2, // Core threads
			6, // Maximum threads
			10, TimeUnit.SECONDS, // Threads wind down to idle
			new LinkedBlockingDeque<Runnable>(500), // Bounded queue of waiting tasks
			new NamedThreadFactory("inflikr-api"),
			new RejectedTaskHandler("inflikr-api")); 
	
}
