/*
 * Lets the space bar toggle the highlighted contact. On a space key press, if the list's selected
 * element is a PeerNodeWrapper, it is passed to the owning pane's toggleUserSelection.
 */
package qnext.peernode.message;

import com.qnext.skin.InstanceList;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import qnext.services.peernode.PeerNodeWrapper;

public class NodeKeyListener extends KeyAdapter
{
	private InstanceList list = null;
	private InstantMessageContactPane owner = null;

	protected NodeKeyListener(InstantMessageContactPane owner, InstanceList list)
	{
		this.owner = owner;
		this.list = list;
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		if (e.getKeyChar() == ' ')
		{
			int index = list.getSelectedIndex();
			if (index >= 0)
			{
				Object selectedObject = list.getModel().getElementAt(index);
				if (selectedObject instanceof PeerNodeWrapper)
				{
					owner.toggleUserSelection(selectedObject);
					return;
				}
			}
		}
	}
}
