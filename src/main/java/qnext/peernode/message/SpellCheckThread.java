/*
 * Daemon thread that holds spell checks back until edits pause. scheduleCheck, called on the UI
 * thread, widens a single pending offset range, stamps the request time and wakes the thread. run
 * waits, and once SPELL_DELAY_MS has passed since the latest request, it asks the owner document
 * to check that range through Toolbox.invokeAndWait. cancel sets a flag that ends the loop.
 */
package qnext.peernode.message;

import com.qnext.skin.Skin;
import com.qnext.utility.Toolbox;

public class SpellCheckThread extends Thread
{
	private static final long SPELL_DELAY_MS = 1000;

	private boolean pending = false;
	private long lastRequestTime = 0;
	private boolean cancelled = false;
	private int startOffset = 0;
	private int endOffset = 0;
	private boolean running = false;
	private SpellCheckDocument owner = null;

	public SpellCheckThread(InstantMessageContactPane pane, SpellCheckDocument owner)
	{
		super(MessageNode.threadGroup, "IM SpellCheck: " + pane.getPeerUid());
		setDaemon(true);
		this.owner = owner;
	}

	protected boolean isPending()
	{
		return pending;
	}

	protected void clearPending()
	{
		Skin.validateThread();
		pending = false;
	}

	private void wake()
	{
		// Skips notifyAll while the check's Runnable is running.
		if (!running)
		{
			synchronized (this)
			{
				notifyAll();
			}
		}
	}

	protected void scheduleCheck(int offset1, int offset2)
	{
		Skin.validateThread();
		if (!pending)
		{
			startOffset = offset1;
			endOffset = offset2;
		}
		else
		{
			// While a request is pending, new ranges merge: a pending 5..10 plus 2..7 becomes
			// 2..10.
			startOffset = Math.min(startOffset, offset1);
			endOffset = Math.max(endOffset, offset2);
		}
		pending = true;
		lastRequestTime = System.currentTimeMillis();
		wake();
	}

	protected void cancel()
	{
		Skin.validateThread();
		cancelled = true;
		wake();
	}

	private void runCheck()
	{
		Runnable run = new Runnable()
		{
			@Override
			public void run()
			{
				running = true;
				owner.spellCheckRange(true,false,startOffset,endOffset);
				running = false;
			}
		};
		Toolbox.invokeAndWait(run);
	}

	@Override
	public void run()
	{
		while (!cancelled)
		{
			synchronized (this)
			{
				try
				{
					if (!pending)
						wait();
					else
						wait(SPELL_DELAY_MS);
				}
				catch (Exception e)
				{
				}
			}
			if (pending)
			{
				if (!cancelled)
				{
					// A wake-up caused by a newer request fails this test and leads to another
					// timed wait, so the check runs only after a full quiet delay.
					if (System.currentTimeMillis() - lastRequestTime >= SPELL_DELAY_MS)
						runCheck();
				}
			}
		}
	}
}
