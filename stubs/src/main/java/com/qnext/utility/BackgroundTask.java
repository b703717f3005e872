// Stand-in for the host client's background task: start() runs performTask() on a thread named for the task; tasks of one name run one after another, in the order they were started.
package com.qnext.utility;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BackgroundTask
{
	private static final Map<String, ThreadPoolExecutor> queues = new HashMap<String, ThreadPoolExecutor>();

	private final String name;
	private final boolean daemon;

	/**
	 * @param name   the thread's name
	 * @param daemon true when the task need not finish before the program exits
	 */
	public BackgroundTask(String name, boolean daemon)
	{
		this.name = name;
		this.daemon = daemon;
	}

	public abstract void performTask();

	public void start()
	{
		ThreadPoolExecutor queue;
		synchronized (queues)
		{
			queue = queues.get(name);
			if (queue == null)
			{
				// One thread per name, ended when it has waited a second for more.
				queue = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), runnable ->
				{
					Thread thread = new Thread(runnable, name);
					thread.setDaemon(daemon);
					return thread;
				});
				queue.allowCoreThreadTimeOut(true);
				queues.put(name, queue);
			}
		}
		queue.execute(this::performTask);
	}
}
