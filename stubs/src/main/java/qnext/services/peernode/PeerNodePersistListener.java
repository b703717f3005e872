// Stand-in for the host client: a component whose unread events the host saves at shutdown and gives back at start.
package qnext.services.peernode;

import qnext.client.pending.NodeEventPersist;

public interface PeerNodePersistListener
{
	NodeEventPersist[] setEvents();

	void restoreEvent(NodeEventPersist event);

	String getID();
}
