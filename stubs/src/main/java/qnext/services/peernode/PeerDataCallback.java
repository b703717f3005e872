// Stand-in for the host client: receives the objects of a registered class that peers send.
package qnext.services.peernode;

import qnext.services.api.BroadcastNode;

public interface PeerDataCallback
{
	boolean parseData(BroadcastNode sender, Object data);
}
