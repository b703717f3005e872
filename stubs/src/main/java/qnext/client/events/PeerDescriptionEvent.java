// Stand-in for the host client: a contact's (or the local user's) description or picture changed.
package qnext.client.events;

public class PeerDescriptionEvent extends PeerEvent
{
	public PeerDescriptionEvent(int uid)
	{
		super(uid);
	}
}
