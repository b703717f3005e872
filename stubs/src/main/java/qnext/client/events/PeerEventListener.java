// Stand-in for the host client: receives the host's contact events on the Swing thread.
package qnext.client.events;

public interface PeerEventListener
{
	void updateEvent(PeerEvent event);
}
