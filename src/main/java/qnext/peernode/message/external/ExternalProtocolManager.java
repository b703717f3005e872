/*
 * Keeps the external IM accounts (ExternalClient objects), their tool icons in the account panel,
 * and the local display and option lists stored as instance data. addClient creates a client, adds
 * its icon, starts it and registers a peer node and subscriber. removeClient undoes these steps,
 * drops the account's stored entries and data, and writes the configuration. As a peer event
 * listener it passes group renames to the display list and to every client. As a persistence
 * listener it gathers node events for saving and holds restored events until deliverPendingEvents
 * meets the matching node. The clients list is synchronized, and every loop over it holds its
 * lock.
 */
package qnext.peernode.message.external;

import com.qnext.skin.InstancePanel;
import com.qnext.skin.InstanceToolIcon;
import com.qnext.skin.SWOP;
import com.qnext.skin.Skin;
import com.qnext.utility.Toolbox;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import qnext.client.events.FriendEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.pending.NodeEventPersist;
import qnext.client.pending.PeerNodeEventPersist;
import qnext.client.user.NodeEvent;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodePersistListener;
import qnext.services.peernode.PeerNodeWrapper;

public class ExternalProtocolManager implements PeerNodePersistListener, PeerEventListener {
/**
 * Client-property keys under which addClientIcon stores each icon's protocol code and login name.
 */
protected static final String protocolKey = "ProtocolValue";
protected static final String usernameKey = "Username";
/**
 * Clients in display order; swapClients and the XML output follow this order.
 */
private final List clients = Collections.synchronizedList(new ArrayList());

protected ToolEventHandler toolEventHandler = new ToolEventHandler(this);

/**
 * One thread group shared by all managers and handed out through getThreadGroup.
 */
private static ThreadGroup threadGroup = new ThreadGroup("Qnext External Protocols");
private PeerMenuAPI peerMenu = null;

protected LocalDisplayList displayList = null;
protected LocalOptionList optionList = null;

/**
 * Restored NodeEventPersist entries waiting for their node; deliverPendingEvents hands them out
 * and removes them, and setEvents saves whatever is left.
 */
private List pendingEvents = Collections.synchronizedList(new ArrayList());

public ExternalProtocolManager(PeerMenuAPI ipeerMenu) {
	peerMenu = ipeerMenu;
	PeerNodeEventPersist.addListener(this);

	// initState creates displayList and optionList, which updateEvent and removeClient use, before
	// this manager is registered for peer events.
	this.initState();

	peerMenu.addEventListener(this);
}

protected PeerMenuAPI getPeerMenuAPI() {
	return peerMenu;
}

/**
 * Matching ignores case; google and ichat share the JABBER code and are told apart by
 * getProtocolVariant. Unknown names give -1, which ProtocolAccount.isComplete rejects.
 */
public static int getProtocolCode(String protocol) {
	if (protocol.equalsIgnoreCase("icq"))
		return ExternalClient.ICQ;
	if (protocol.equalsIgnoreCase("msn"))
		return ExternalClient.MSN;
	if (protocol.equalsIgnoreCase("aim"))
		return ExternalClient.AIM;
	if (protocol.equalsIgnoreCase("jabber"))
		return ExternalClient.JABBER;
	if (protocol.equalsIgnoreCase("google"))
		return ExternalClient.JABBER;
	if (protocol.equalsIgnoreCase("ichat"))
		return ExternalClient.JABBER;
	if (protocol.equalsIgnoreCase("yahoo"))
		return ExternalClient.YAHOO;
	return -1;
}

/**
 * Any other name, even "aim", yields TYPE_JABBER, so the result only matters when getProtocolCode
 * gave the JABBER code.
 */
public static int getProtocolVariant(String protocol) {
	if (protocol.equalsIgnoreCase("google"))
		return ProtocolAccount.TYPE_GOOGLE;
	if (protocol.equalsIgnoreCase("ichat"))
		return ProtocolAccount.TYPE_ICHAT;
	return ProtocolAccount.TYPE_JABBER;
}

public static ThreadGroup getThreadGroup() {
	return threadGroup;
}

public void updateEvent(PeerEvent event) {
	Skin.validateThread();

	if (event instanceof FriendEvent) {
		FriendEvent iEvent = (FriendEvent) event;
		// Reason 4: a group was renamed.
		if (iEvent.getReason() == 4) {
			String oldName = iEvent.getPreviousName();
			String newName = iEvent.getName();
			// The rename goes to the local display list first, then to every client while the
			// clients lock is held.
			displayList.renameGroup(oldName, newName);
			synchronized (this.clients) {
				for (int index = 0; index < getClientCount(); index++)
					getClient(index).renameGroup(oldName, newName);
			}
		}
	}
}

// Utility methods.
// -------------------------------------
private String buildTooltip(ExternalClient iclient) {
	String protocol = ExternalClient.getProtocolName(iclient.getProtocol(), iclient.getSubtype());
	// A plain concatenation of protocol name, status description and display name, with no
	// separators added.
	String tooltip = protocol + iclient.getStatusDescription();
	return tooltip + iclient.getDisplayName();
}

// Manager methods.
// -------------------------------------
private void refreshIcon(ExternalClient iclient) {
	InstanceToolIcon icon = iclient.getToolIcon();
	// A client has no icon when addClientIcon ran before initPanel built the panel; such clients
	// are skipped.
	if (icon != null) {
		icon.setIcon(iclient.getStatusIcon());
		icon.setToolTipText(buildTooltip(iclient));
	}
}

private AutoscrollPanel clientPanel = null;

protected JComponent getClientPanel() {
	return clientPanel;
}

/**
 * Must run before clients are added if they are to get icons, since addClientIcon does nothing
 * while clientPanel is null.
 */
public void initPanel(InstancePanel basePanel) {
	clientPanel = new AutoscrollPanel();
	clientPanel.setLayout(new AccountListLayout(clientPanel, peerMenu.skin.getSkin()));
	clientPanel.setTransferHandler(new ExternalTransferHandler());

	clientPanel.setDropTarget(new ToolIconDropTarget(this));

	basePanel.setLayout(new BorderLayout());
	basePanel.add(clientPanel, BorderLayout.CENTER);
}

public void swapClients(int firstIndex, int secondIndex) {
	if (firstIndex == secondIndex) return;
	// The indices are ordered so firstIndex is the smaller; removing both entries and reinserting
	// the lower slot first keeps both positions valid. Swapping 1 and 3 in [A,B,C,D] gives [A,C],
	// then [A,D,C], then [A,D,C,B].
	if (secondIndex < firstIndex) {
		int tmpIndex = secondIndex;
		secondIndex = firstIndex;
		firstIndex = tmpIndex;
	}

	// Grab the first icon
	ExternalClient firstClient = this.getClient(firstIndex);
	InstanceToolIcon firstIcon = firstClient.getToolIcon();

	// Grab the second icon
	ExternalClient secondClient = this.getClient(secondIndex);
	InstanceToolIcon secondIcon = secondClient.getToolIcon();

	// Move it.
	clients.remove(firstClient);
	clientPanel.remove(firstIcon);
	clients.remove(secondClient);
	clientPanel.remove(secondIcon);
	clients.add(firstIndex, secondClient);
	// Each icon is inserted in clientPanel at its client's new index plus two.
	clientPanel.add(secondIcon, firstIndex + 2);
	clients.add(secondIndex, firstClient);
	clientPanel.add(firstIcon, secondIndex + 2);
	clientPanel.revalidate();
	clientPanel.repaint();

	// The new order is written to the configuration at once.
	peerMenu.writeConfiguration();
}

public void refreshAllIcons() {
	synchronized (this.clients) {
		for (int index = 0; index < getClientCount(); index++)
			getClient(index).restoreState(true);
	}
}

private void addClientIcon(final ExternalClient iclient) {
	// invokeAndWait makes sure the icon is attached before addClient stores and starts the client.
	Toolbox.invokeAndWait(new Runnable() {
		public void run() {
			if (clientPanel != null) {
				InstanceToolIcon icon = peerMenu.skin.getUtility().createTemplateToolIcon("Protocol.ToolIcon");
				clientPanel.add(icon);
				iclient.setToolIcon(icon);

				// Store the protocol number and username.
				icon.putClientProperty(protocolKey, iclient.getProtocol());
				icon.putClientProperty(usernameKey, iclient.getLoginName());

				// Set up event handler.
				icon.addMouseListener(toolEventHandler);
				icon.addMouseMotionListener(toolEventHandler);
			}
		}
	});
}

public ExternalClient addClient(ProtocolAccount params, boolean associate) {
	// Incomplete accounts and duplicates (same protocol, same login name ignoring case) return
	// null without creating anything; a failure inside createClient is printed and also returns
	// null.
	if (!params.isComplete())
		return null;

	// Holding the lock across the duplicate check and the add keeps two concurrent calls from both
	// adding the same account.
	synchronized (clients) {
		if (this.findClient(params.protocol, params.username) != null)
			return null;
		ExternalClient iclient = null;
		try {
			iclient = ExternalClient.createClient(this, params, associate);
		} catch (Throwable t) {
			t.printStackTrace();
			System.err.println("Unable to instantiate IM account: " + params.username);
		}
		if (iclient != null) {
			addClientIcon(iclient);

			// Store in data structure.
			clients.add(iclient);
			// The client is started only after its icon and list entry exist; node and subscriber
			// registration follow, and the icon refresh is queued last.
			iclient.start();

			// Add the node
			PeerNodeWrapper newNode = peerMenu.createNode(iclient);
			peerMenu.addProtocolNode(newNode);
			iclient.setNode(newNode);
			peerMenu.addClientSubscriber(iclient);

			// Finally, the icon.
			scheduleIconUpdate(iclient);
		}

		// Done.
		return iclient;
	}
}

public void removeClient(int protocol, final String userName) {
	ExternalClient client = findClient(protocol, userName);
	if (client != null) {
		synchronized (clients) {
			peerMenu.removeClientSubscriber(client);

			// The icon is removed through a batch of SWOP operations, and only when the panel has
			// been built.
			if (clientPanel != null) {
				// Remove from display.
				SWOP.go(new SWOP[] {
					new SWOP(16, clientPanel, client.getToolIcon()),
					new SWOP(15, clientPanel, null),
					new SWOP(9, clientPanel, null)
				}, true);
			}

			// After the display is updated, the client leaves the list, its node and stored
			// display and option entries are removed, it is shut down, its three instance-data
			// keys are deleted and the configuration is written.
			clients.remove(client);

			// Remove the node.
			client.node.remove();
			displayList.remove(protocol, userName);
			optionList.remove(protocol, userName);

			// Shutdown the client.
			client.shutdown();

			// Remove the instance data
			this.getPeerMenuAPI().removeInstanceData(client.getReceivedKey());
			this.getPeerMenuAPI().removeInstanceData(client.getSentKey());
			this.getPeerMenuAPI().removeInstanceData(client.getServerKey());

			// Write out the configuration.
			this.getPeerMenuAPI().writeConfiguration();
		}
	}
}

public ExternalClient findClient(int protocol, String userName) {
	synchronized (clients) {
		for (int index = 0; index < clients.size(); index++) {
			ExternalClient iclient = (ExternalClient) clients.get(index);
			// Needs the same protocol code and a login name that is equal ignoring case; userName
			// must not be null.
			if (iclient.getProtocol() == protocol && userName.equalsIgnoreCase(iclient.getLoginName()))
				return iclient;
		}
	}
	return null;
}

protected void scheduleIconUpdate(final ExternalClient iclient) {
	Toolbox.invokeLater(new Runnable() {
		public void run() {
			refreshIcon(iclient);
		}
	});
}

public int getClientCount() {
	return this.clients.size();
}

protected int indexOfClient(ExternalClient iclient) {
	synchronized (this.clients) {
		for (int index = 0; index < this.clients.size(); index++) {
			// Compares by reference and returns -1 when the instance is not in the list.
			if (this.getClient(index) == iclient)
				return index;
		}
		return -1;
	}
}

private ExternalClient getClient(int index) {
	// An out-of-range index yields null instead of an exception.
	try {
		return (ExternalClient) clients.get(index);
	} catch (Exception ex) {
		return null;
	}
}

// XML methods.
// -------------------------------------	
public void appendClients(StringBuffer xml) {
	synchronized (clients) {
		// All clients go inside one external element in list order; with no clients the output is
		// an empty external element.
		xml.append("<external>");
		for (int index = 0; index < clients.size(); index++) {
			ExternalClient iclient = (ExternalClient) clients.get(index);
			iclient.writeXmlWrapped(xml);
		}
		xml.append("</external>");
	}
}

// Manage persisted data.
// -------------------------------------
private String getDisplayListKey() {
	return "External:Protocol:Local:Display";
}

private String getOptionListKey() {
	return "External:Protocol:Local:Option";
}

public void saveState() {
	// Save 'local' state.
	this.peerMenu.setInstanceData(this.getDisplayListKey(), this.displayList, false);
	this.peerMenu.setInstanceData(this.getOptionListKey(), this.optionList, false);

	// Close the external clients.
	synchronized (this.clients) {
		for (int index = 0; index < this.getClientCount(); index++)
			getClient(index).shutdown();
	}
}

private void initState() {
	// Add new object, then merge with existing.
	displayList = new LocalDisplayList();
	// The saved data under this key is merged into a new list, which is then stored back so the
	// key refers to this live object.
	displayList.add(this.peerMenu.getInstanceData(this.getDisplayListKey()));
	this.peerMenu.setInstanceData(this.getDisplayListKey(), this.displayList, false);

	// Load option data and merge.
	optionList = new LocalOptionList();
	optionList.add(this.peerMenu.getInstanceData(this.getOptionListKey()));
	this.peerMenu.setInstanceData(this.getOptionListKey(), this.optionList, false);
}

// PeerNodePersistListener
// -------------------------------------
protected void deliverPendingEvents(ExternalPeerNode node) {
	// Matching events are delivered and removed; index-- keeps the element that shifts into this
	// slot from being skipped, so with [e0,e1] both matching, e1 is handled after e0. Events whose
	// handler is not found stay queued.
	for (int index = 0; index < pendingEvents.size(); index++) {
		NodeEventPersist thisEvent = (NodeEventPersist) pendingEvents.get(index);
		if (thisEvent.uniquePath.equals(node.getUid())) {
			// Get the handler.
			PeerNodeMenu handler = this.peerMenu.getPeerNodeMenu(thisEvent.handler);
			if (handler != null) {
				// Deliver the event.
				handler.readNodeEvent(node.getNode().getUID(), thisEvent.data);
				pendingEvents.remove(thisEvent);
				index--;
			}
		}
	}
}

public void restoreEvent(NodeEventPersist eventPersist) {
	// The event waits here until deliverPendingEvents meets a node with its uid.
	this.pendingEvents.add(eventPersist);
}

/**
 * Gathers, for each external user node, every active event whose handler serializes it to non-null
 * data, keyed by that node's uid and the handler name, and then appends all still-pending events.
 */
public NodeEventPersist[] setEvents() {
	// Return a combination of active and pending events.
	ArrayList results = new ArrayList();

	// Get all user nodes.
	ArrayList users = this.peerMenu.getUsers(false, true, false, false, true);
	for (int uIndex = 0; uIndex < users.size(); uIndex++) {
		PeerNodeWrapper user = (PeerNodeWrapper) users.get(uIndex);
		if (user.isExternalNode()) {
			// Get all active events.
			Object[] activeEvents = user.getEvents();
			for (int aIndex = 0; aIndex < activeEvents.length; aIndex++) {
				NodeEvent event = (NodeEvent) activeEvents[aIndex];

				Object data = event.getHandler().writeNodeEvent(user.getUID(), event);
				if (data != null) {
					String uid = ((ExternalPeerNode) user.getPeerNodeSubscriber()).getUid();
					results.add(new NodeEventPersist(uid, event.getHandler().getName(), data));
				}
			}
		}
	}

	// Now add the pending events.
	results.addAll(this.pendingEvents);
	NodeEventPersist[] array = new NodeEventPersist[results.size()];
	for (int index = 0; index < results.size(); index++)
		array[index] = (NodeEventPersist) results.get(index);
	return array;
}

public String getID() {
	return "Protocol.PendingEvents.Manager";
}
}
