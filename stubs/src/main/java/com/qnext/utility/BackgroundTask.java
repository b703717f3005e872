// Stand-in for the host client's background task: start() runs performTask() on a thread of its own.
package com.qnext.utility;

public abstract class BackgroundTask
{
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
		Thread thread = new Thread(this::performTask, name);
		thread.setDaemon(daemon);
		thread.start();
	}
}
