/*
 * Gives threads the names "name-1", "name-2" and so on, and the daemon flag chosen at
 * construction.
 */
package com.quavara.requestlogger;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class ThreadFactoryImpl implements ThreadFactory {
	private final String name;
	private final boolean daemon;
	private final AtomicInteger threadCount = new AtomicInteger();

	ThreadFactoryImpl(String name, boolean daemon) {
		this.name = name;
		this.daemon = daemon;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		// incrementAndGet starts from 0, so the first thread is numbered 1, and the atomic counter
		// keeps the numbers unique across threads.
		Thread thread = new Thread(runnable, name + "-" + threadCount.incrementAndGet());
		thread.setDaemon(daemon);
		return thread;
	}
}
