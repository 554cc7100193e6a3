package com.galdetix.Loaders;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityExecutor extends ThreadPoolExecutor {

	public PriorityExecutor(int maximumPoolSize, int maximumItems) {		
		// The queue is unbounded, so the pool never grows past its core threads: every worker is
		// one, and ends after 10 s idle. maximumItems is only the queue's initial capacity.
		super(maximumPoolSize, maximumPoolSize, 10, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(maximumItems));
		allowCoreThreadTimeOut(true);
	}
	
	public PriorityExecutor(int maximumPoolSize) {		
		super(maximumPoolSize, maximumPoolSize, 10, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
		allowCoreThreadTimeOut(true);
	}		
	
	/**
	 * The core size follows, since only core threads take tasks from the unbounded queue.
	 */
	@Override
	public void setMaximumPoolSize(int maximumPoolSize) {
		if (maximumPoolSize < getCorePoolSize()) setCorePoolSize(maximumPoolSize);
		super.setMaximumPoolSize(maximumPoolSize);
		setCorePoolSize(maximumPoolSize);
	}
	
	/**
	 * Skips a command equal to one still waiting in the queue. Running tasks are not in the queue,
	 * so they can be added again.
	 */
	@Override	
	public void execute(Runnable command) {
		if (!getQueue().contains(command))			
			super.execute(command);
	}
	
}
