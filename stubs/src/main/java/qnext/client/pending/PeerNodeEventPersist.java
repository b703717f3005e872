// Stand-in for the host client: the registry of listeners whose unread events are saved at shutdown and restored at start.
package qnext.client.pending;

import java.util.ArrayList;
import java.util.List;

import qnext.services.peernode.PeerNodePersistListener;

public class PeerNodeEventPersist
{
	private static final List listeners = new ArrayList();
	private static List restored = new ArrayList();

	/**
	 * Registers a listener and gives it at once the events saved for its ID at the last shutdown.
	 */
	public static synchronized void addListener(PeerNodePersistListener listener)
	{
		listeners.add(listener);
		for (int i = 0; i < restored.size(); i++)
		{
			Object[] saved = (Object[]) restored.get(i);
			if (listener.getID().equals(saved[0]))
				listener.restoreEvent((NodeEventPersist) saved[1]);
		}
	}

	/**
	 * The host's start: the {listenerID, NodeEventPersist} pairs read from the last save.
	 */
	public static synchronized void setRestored(List saved)
	{
		listeners.clear();
		restored = saved;
	}

	/**
	 * The host's shutdown: asks every listener for its events, as {listenerID, NodeEventPersist} pairs.
	 */
	public static synchronized List collect()
	{
		List result = new ArrayList();
		for (int i = 0; i < listeners.size(); i++)
		{
			PeerNodePersistListener listener = (PeerNodePersistListener) listeners.get(i);
			NodeEventPersist[] events = listener.setEvents();
			for (int j = 0; events != null && j < events.length; j++)
				result.add(new Object[] { listener.getID(), events[j] });
		}
		return result;
	}
}
