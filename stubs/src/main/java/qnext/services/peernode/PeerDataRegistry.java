// Stand-in for the host client: which plug-in callback receives peer data of which class.
package qnext.services.peernode;

import java.util.ArrayList;
import java.util.List;

public class PeerDataRegistry
{
	private static final List entries = new ArrayList();

	public static synchronized void addPeerDataRegistryEntry(PeerDataRegistryEntry entry)
	{
		entries.add(entry);
	}

	/**
	 * The callback registered for the class of data, or null.
	 */
	public static synchronized PeerDataCallback findCallback(Object data)
	{
		for (int i = entries.size() - 1; i >= 0; i--)
		{
			PeerDataRegistryEntry entry = (PeerDataRegistryEntry) entries.get(i);
			Class[] classes = entry.getClasses();
			for (int j = 0; j < classes.length; j++)
				if (classes[j].isInstance(data))
					return entry.getCallback();
		}
		return null;
	}

	/**
	 * The host's start: forgets the entries of an earlier plug-in in this JVM.
	 */
	public static synchronized void clear()
	{
		entries.clear();
	}
}
