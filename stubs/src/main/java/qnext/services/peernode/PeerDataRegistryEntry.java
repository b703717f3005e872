// Stand-in for the host client: the classes of peer data one callback receives.
package qnext.services.peernode;

public class PeerDataRegistryEntry
{
	private final PeerDataCallback callback;
	private final Class[] classes;

	public PeerDataRegistryEntry(PeerDataCallback callback, Class[] classes)
	{
		this.callback = callback;
		this.classes = classes;
	}

	public PeerDataCallback getCallback()
	{
		return callback;
	}

	public Class[] getClasses()
	{
		return classes;
	}
}
