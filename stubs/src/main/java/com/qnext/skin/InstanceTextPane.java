// Stand-in for the host client's skin engine: a JTextPane that is a skin widget, with an undo history and a cut/copy/paste popup.
package com.qnext.skin;

import javax.swing.JTextPane;
import javax.swing.JComponent;

public class InstanceTextPane extends JTextPane implements InstanceQuery
{
	private final UndoListener undoListener = new UndoListener(this);
	private final ContextListener contextListener = new ContextListener(this);

	public UndoListener getUndoListener()
	{
		return undoListener;
	}

	public ContextListener getContextListener()
	{
		return contextListener;
	}

	public JComponent getBaseComponent()
	{
		return this;
	}

	public ComponentBounds getComponentBounds()
	{
		return ComponentBounds.of(this);
	}
}
