// Stand-in for the host client: marks an external IM account (the host of this example has no global presence to pass it).
package qnext.services.peernode;

public interface ProtocolSubscriber
{
}
