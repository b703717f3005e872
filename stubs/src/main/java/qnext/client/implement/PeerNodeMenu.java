// Stand-in for the host client: a plug-in ("node menu") as the host and other plug-ins call it.
package qnext.client.implement;

import qnext.client.user.NodeEvent;

public interface PeerNodeMenu
{
	String getName();

	void actionPerformed(int nodeID, String command);

	Object writeNodeEvent(int uid, NodeEvent event);

	void readNodeEvent(int uid, Object data);
}
