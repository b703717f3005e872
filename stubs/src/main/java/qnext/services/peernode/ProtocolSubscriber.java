// Stand-in for the host client: an external IM account, which follows the user's presence in the host.
package qnext.services.peernode;

public interface ProtocolSubscriber
{
	void setGlobalState(int state, String message);
}
