package com.dravorio.sdk.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor.DiscardOldestPolicy;
import java.util.concurrent.ThreadPoolExecutor.DiscardPolicy;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds three shared executors when the class loads, sized from the processor count, with one
 * thread factory that numbers threads across all of them.
 */
public final class ThreadPoolManager {
	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	/**
	 * Gives at least 3 core threads: 4 CPUs give 5, 1 CPU gives 3.
	 */
	private static final int CORE_POOL_SIZE = CPU_COUNT + 1 > 3 ? CPU_COUNT + 1 : 3;
	/**
	 * 4 CPUs give 9 maximum threads; a single CPU gives 5.
	 */
	private static final int MAXIMUM_POOL_SIZE = CPU_COUNT > 1 ? (CPU_COUNT * 2 + 1) : 5;
	private static final long KEEP_ALIVE = 1L;
	private static final BlockingQueue<Runnable> WORK_QUEUE = new LinkedBlockingQueue<Runnable>(128);
	private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
		// One counter serves all three pools, so thread names such as "Thread #3" are unique
		// across them.
		private final AtomicInteger mCount = new AtomicInteger(1);
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "Thread #" + mCount.getAndIncrement());
			t.setPriority(Thread.NORM_PRIORITY);
			return t;
		}
	};
	/**
	 * Threads beyond the core count start only when the 128-slot queue is full; once full with all
	 * maximum threads busy, new tasks are dropped silently, and non-core threads end after 1
	 * second idle.
	 */
	public static final ExecutorService EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
			TimeUnit.SECONDS, WORK_QUEUE, THREAD_FACTORY, new DiscardPolicy());
	
	/**
	 * The SynchronousQueue holds no tasks, so each task goes to an idle thread or a new one; idle
	 * threads beyond the core count end after 60 seconds.
	 */
	public static final ExecutorService CACHED_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, Integer.MAX_VALUE, 60L,
			TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), THREAD_FACTORY, new DiscardOldestPolicy());
	
	/**
	 * Keeps a fixed set of core threads; DiscardPolicy drops rejected tasks, such as those
	 * submitted after shutdown, without an exception.
	 */
	public static final ScheduledExecutorService SCHEDULED_EXECUTOR = new ScheduledThreadPoolExecutor(CORE_POOL_SIZE, THREAD_FACTORY, new DiscardPolicy());
}
