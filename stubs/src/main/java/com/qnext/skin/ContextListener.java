// Stand-in for the host client's skin engine: the cut/copy/paste popup of a skin text pane.
package com.qnext.skin;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

public class ContextListener extends MouseAdapter
{
	private final JTextComponent pane;
	private boolean manual;

	ContextListener(JTextComponent pane)
	{
		this.pane = pane;
		pane.addMouseListener(this);
	}

	/** true: the owner opens the popup itself through triggerPopup. */
	public void setManualControl(boolean manual)
	{
		this.manual = manual;
	}

	public void mousePressed(MouseEvent e)
	{
		if (!manual && e.isPopupTrigger())
			triggerPopup(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		if (!manual && e.isPopupTrigger())
			triggerPopup(e);
	}

	public void triggerPopup(MouseEvent e)
	{
		boolean selection = pane.getSelectionStart() != pane.getSelectionEnd();
		JPopupMenu popup = new JPopupMenu();
		add(popup, "Cut", selection && pane.isEditable(), pane::cut);
		add(popup, "Copy", selection, pane::copy);
		add(popup, "Paste", pane.isEditable(), pane::paste);
		popup.show(e.getComponent(), e.getX(), e.getY());
	}

	private static void add(JPopupMenu popup, String text, boolean enabled, Runnable action)
	{
		JMenuItem item = new JMenuItem(text);
		item.setEnabled(enabled);
		item.addActionListener(e -> action.run());
		popup.add(item);
	}
}
