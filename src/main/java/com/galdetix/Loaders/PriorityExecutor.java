package com.galdetix.Loaders;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityExecutor extends ThreadPoolExecutor {

	public PriorityExecutor(int maximumPoolSize, int maximumItems) {		
		// Starts with one core thread; extra threads end after 10 s idle. maximumItems is only the
		// queue's initial capacity.
		super(1, maximumPoolSize, 10, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(maximumItems));
	}
	
	public PriorityExecutor(int maximumPoolSize) {		
		super(1, maximumPoolSize, 10, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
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
