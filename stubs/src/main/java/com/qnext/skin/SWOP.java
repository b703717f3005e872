// Stand-in for the host client's skin engine: a Swing operation (show/hide, enable, repaint, revalidate, remove a child, set an icon) run on the Swing thread.
package com.qnext.skin;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class SWOP
{
	private final int op;
	private final Object target;
	private final Object value;
	private final boolean wait;

	public SWOP(int op, Object target, Object value)
	{
		this(op, target, value, false);
	}

	/** wait: the caller waits until the operation has run. */
	public SWOP(int op, Object target, Object value, boolean wait)
	{
		this.op = op;
		this.target = target;
		this.value = value;
		this.wait = wait;
	}

	public void go()
	{
		go(new SWOP[] { this }, wait);
	}

	/** Runs the operations in order in one pass of the Swing thread. */
	public static void go(SWOP[] ops, boolean wait)
	{
		Runnable run = () ->
		{
			for (SWOP s : ops)
				s.run();
		};
		if (SwingUtilities.isEventDispatchThread())
			run.run();
		else if (!wait)
			SwingUtilities.invokeLater(run);
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(run);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			catch (InvocationTargetException e)
			{
				throw new RuntimeException(e.getCause());
			}
		}
	}

	private void run()
	{
		switch (op)
		{
		case 0:
			((Component) target).setVisible(((Boolean) value).booleanValue());
			break;
		case 1:
			((Component) target).setEnabled(((Boolean) value).booleanValue());
			break;
		case 9:
			((Component) target).repaint();
			break;
		case 15:
			((Component) target).revalidate();
			break;
		case 16:
			((Container) target).remove((Component) value);
			break;
		case 17:
			((AbstractButton) target).setIcon((Icon) value);
			break;
		default:
			throw new IllegalArgumentException("unknown SWOP operation " + op);
		}
	}
}
