/*
 * Holds one process-wide fixed-size thread pool for downloads, whose size and thread daemon status
 * come from system properties.
 */
package com.ralravia.automate.utils.general;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class ConfigurableDownloadExecutorPool
{
	/**
	 * Built once at class load; the thread count is read from automate.downloadPool.maxThreads, or
	 * the processor count when that property is absent or not an integer.
	 */
	private static ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(Integer.getInteger("automate.downloadPool.maxThreads",Runtime.getRuntime().availableProcessors()),new ConfigurableThreadFactory());

	public static ThreadPoolExecutor getPool(){
		return pool;
	}
	
	public static class ConfigurableThreadFactory implements ThreadFactory {

		@Override
		public Thread newThread(Runnable runnable) {
			Thread t = new Thread(runnable);
			// Daemon threads do not keep the JVM running once other threads finish.
			t.setDaemon(FormattingUtils.getBoolean("automate.downloadPool.isDaemon", true));
			return t;
		}
	}
	
}
