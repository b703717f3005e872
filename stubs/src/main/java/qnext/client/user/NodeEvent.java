// Stand-in for the host client: a queued event of one plug-in for one contact, shown in the event list.
package qnext.client.user;

import qnext.client.implement.PeerNodeMenu;

public class NodeEvent
{
	private final PeerNodeMenu handler;
	private final Object data;
	private final int uid;

	public NodeEvent(PeerNodeMenu handler, Object data, int uid)
	{
		this.handler = handler;
		this.data = data;
		this.uid = uid;
	}

	public PeerNodeMenu getHandler()
	{
		return handler;
	}

	public Object getData()
	{
		return data;
	}

	public int getUID()
	{
		return uid;
	}
}
