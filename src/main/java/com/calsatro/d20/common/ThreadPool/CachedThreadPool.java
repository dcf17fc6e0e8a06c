/*
 * Keeps one cached thread pool for the whole process, created when the class loads and reached
 * through getInstance; submit and getService hand work to that single pool, and shutdown stops it
 * taking new tasks.
 */
package com.calsatro.d20.common.ThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CachedThreadPool {

	private static CachedThreadPool instance = new CachedThreadPool();
	
	private ExecutorService service;
	
	private CachedThreadPool() {
		service = Executors.newCachedThreadPool();
	}
	
	public static CachedThreadPool getInstance() {
		return instance;
	}
	
	public void shutdown() {
		service.shutdown();
	}

	public ExecutorService getService() {
		return service;
	}
	
	public void submit(Runnable task) {
		service.submit(task);
	}
}
