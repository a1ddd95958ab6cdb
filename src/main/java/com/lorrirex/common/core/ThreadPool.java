package com.lorrirex.common.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 共享的后台线程池
 *
 */
public class ThreadPool {
	/**
	 * A cached pool reuses idle threads and starts new ones when all of them are busy.
	 */
	private static final ExecutorService mExecutor = Executors.newCachedThreadPool();

	public static void queueWork(Runnable work) {
		mExecutor.execute(work);
	}
}
