package qnext.peernode.message;

import com.qnext.skin.InstanceList;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import qnext.services.peernode.PeerNodeWrapper;

/**
 * Provides mouse selection for InstantMessages's contact list.
 */
public class ContactMouseHandler extends MouseAdapter
{
	/**
	 * Contains the entry under the last mouse press.
	 */
	private PeerNodeWrapper pressedPeer = null;

	private InstanceList list;

	/**
	 * Contains a reference to the parent window.
	 */
	private InstantMessageContactPane window;

	protected ContactMouseHandler(InstantMessageContactPane window, InstanceList list)
	{
		this.window = window;
		this.list = list;
	}

	/**
	 * This runs on both press and release because Swing platforms differ in which one is the popup
	 * trigger.
	 */
	private void handlePopup(MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			// show the popup menu...
			if (pressedPeer != null)
			{
				window.getPeerApi().performContactPopup(null, pressedPeer.getUID(), e);
			}
		}
	}

	public void mousePressed(MouseEvent e)
	{
		// The press remembers the entry so that release can check it ended on the same one.
		int idx = list.locationToIndex(e.getPoint());
		Object pnObject = null;
		if (idx >= 0) pnObject = list.getModel().getElementAt(idx);

		if (pnObject instanceof PeerNodeWrapper)
		{
			pressedPeer = (PeerNodeWrapper) pnObject;
			if (SwingUtilities.isRightMouseButton(e))
			{
				// A right click selects the row first, so the popup applies to the row that is
				// shown as selected.
				list.setSelectedIndex(idx);
			}
		}
		else
		{
			pressedPeer = null;
		}

		handlePopup(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		if (SwingUtilities.isLeftMouseButton(e))
		{
			int idx = list.locationToIndex(e.getPoint());
			if (idx >= 0)
			{
				Object pnObject = list.getModel().getElementAt(idx);
				if (pnObject instanceof PeerNodeWrapper)
				{
					// This is an identity check: the entry is toggled only when press and release
					// land on the same entry.
					if (pnObject == pressedPeer)
					{
						window.toggleUserSelection(pressedPeer);
					}
				}
			}
		}

		handlePopup(e);

		// This is cleared only after handlePopup, because a popup triggered on release still needs
		// the entry.
		pressedPeer = null;
	}
}
