// Stand-in for the host client: base class of a plug-in, holding its API and the host's default answers to its callbacks.
package qnext.services;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComponent;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.pending.PendingEvent;
import qnext.client.user.NodeEvent;
import qnext.services.api.PeerMenuAPI;

public class DefaultPeerNodeMenu implements PeerNodeMenu, ActionListener
{
	protected PeerMenuAPI api;

	public DefaultPeerNodeMenu()
	{
	}

	/**
	 * The host hands the plug-in its API before it restores data or calls initialize().
	 */
	public void setPeerMenuAPI(PeerMenuAPI api)
	{
		this.api = api;
	}

	public void initialize()
	{
	}

	public void close()
	{
	}

	public String getName()
	{
		return getClass().getName();
	}

	public PeerNodeAPI getPeerNodeAPI()
	{
		return null;
	}

	public void createNodeMenu(JComponent parent, int remoteUID)
	{
	}

	public void nodeRemove(int uid)
	{
	}

	public void nodeUpdate(int uid, boolean available)
	{
	}

	public void actionPerformed(int nodeID, String command)
	{
	}

	public void actionPerformed(ActionEvent e)
	{
	}

	public boolean eventActivated(int uid, NodeEvent nodeEvent)
	{
		return false;
	}

	public String getEventName(int eventCode, NodeEvent nodeEvent)
	{
		return getName();
	}

	public Icon getTreeNodeImage(int handlerID, NodeEvent nodeEvent)
	{
		return null;
	}

	public String getConfigurationData(int uid)
	{
		return null;
	}

	public void setConfigurationData(int uid, String xml)
	{
	}

	public String getNodeData(int uid)
	{
		return null;
	}

	public void setNodeData(int uid, String xml)
	{
	}

	public Object writeNodeEvent(int uid, NodeEvent nodeEvent)
	{
		return null;
	}

	public void readNodeEvent(int uid, Object data)
	{
	}

	public boolean processPendingEvent(PendingEvent pendingEvent, long creationTime)
	{
		return false;
	}

	public boolean isDefault()
	{
		return false;
	}
}
