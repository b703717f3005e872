package qnext.peernode.message;

import com.qnext.utility.Toolbox;

/**
 * Handles notification to other involved parties that one is currently typing.
 */
public class TypingNotifier
{
	/**
	 * How long of an idle time until we stop notifying we're typing.
	 */
	private static final int IDLE_TIMEOUT_MS = 2000; // 2 second idle time

	private IdleWatcher timer = null;
	private long lastActivity = 0;
	private InstantMessageContactPane window;
	private boolean typing = false;

	public TypingNotifier(InstantMessageContactPane window)
	{
		this.window = window;
	}

	/**
	 * Inform that the user is maybe typing again. Used to reset the idle timeout.
	 */
	protected void touch()
	{
		synchronized (this)
		{
			lastActivity = System.currentTimeMillis();
			if (timer == null)
			{
				timer = new IdleWatcher();
				timer.start();
			}
		}
	}

	private void clearTimer()
	{
		synchronized (this)
		{
			timer = null;
		}
	}

	/**
	 * The watcher thread calls this, so the window update is posted to the UI thread.
	 */
	private void notifyTyping(final boolean state)
	{
		Toolbox.invokeLater(new Runnable()
		{
			public void run()
			{
				window.setTypingStatus(state);
			}
		});
	}

	private void startTyping()
	{
		synchronized (this)
		{
			// The typing flag ensures that only changes between typing and not typing are
			// reported.
			if (typing) return;
			typing = true;
		}
		notifyTyping(true);
	}

	protected void stopTyping()
	{
		synchronized (this)
		{
			if (!typing) return;
			// Cancelling stops the watcher from sending a second stop, and it clears the timer so
			// the next touch starts a new watcher.
			if (timer != null) timer.cancel();
			typing = false;
		}
		notifyTyping(false);
	}

	private class IdleWatcher extends Thread
	{
		private volatile boolean cancelled = false;

		// Not synchronized on the watcher: stopTyping calls this holding the notifier's lock, while
		// the watcher holds its own lock when it calls stopTyping.
		private void cancel()
		{
			cancelled = true;
			clearTimer();
		}

		public synchronized void run()
		{
			startTyping();

			while (true)
			{
				// If the last touch was at 1500 ms and it is now 3000 ms, the watcher waits 500 ms
				// more. Interrupts only cause the time to be recomputed.
				long idleTime = IDLE_TIMEOUT_MS - (System.currentTimeMillis() - lastActivity);
				if (idleTime <= 0) break; // we're idle

				try
				{
					wait(idleTime);
				}
				catch (InterruptedException ex)
				{
				}
			}

			if (!cancelled) stopTyping();
		}
	}
}
