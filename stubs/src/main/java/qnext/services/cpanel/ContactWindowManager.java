// Stand-in for the host client: creates and finds the contact windows and asks every registered plug-in for its tab.
package qnext.services.cpanel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

public class ContactWindowManager
{
	private final PeerMenuAPI api;
	private final List subscribers = new ArrayList();
	private final Map windows = new LinkedHashMap();

	public ContactWindowManager(PeerMenuAPI api)
	{
		this.api = api;
	}

	public void registerContactPanel(ContactSubscriber subscriber)
	{
		subscribers.add(subscriber);
	}

	public ContactWindow getExistingContactWindow(int uid)
	{
		return (ContactWindow) windows.get(uid);
	}

	public ContactWindow getContactWindow(int uid)
	{
		ContactWindow window = getExistingContactWindow(uid);
		if (window == null)
		{
			PeerNodeWrapper node = api.getNode(uid);
			window = new ContactWindow(this, uid, node != null ? node.getName() : Integer.toString(uid));
			windows.put(uid, window);
			for (int i = 0; i < subscribers.size(); i++)
				((ContactSubscriber) subscribers.get(i)).initializeContactWindow(window);
		}
		return window;
	}

	public ContactWindow[] getContactWindowList()
	{
		return (ContactWindow[]) windows.values().toArray(new ContactWindow[windows.size()]);
	}

	public ContactPane findContactPane(ContactSubscriber subscriber, int uid)
	{
		ContactWindow window = getExistingContactWindow(uid);
		if (window == null)
			return null;
		ContactPane[] panes = window.getTabContactPanes(subscriber);
		return panes.length > 0 ? panes[0] : null;
	}

	void remove(ContactWindow window)
	{
		windows.remove(window.getUID());
	}
}
