// Stand-in for the host client: the API the host hands a plug-in (contacts, events, windows, peer network, saved data).
package qnext.services.api;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import com.qnext.skin.SkinFrame;

import qnext.client.HostServices;
import qnext.client.LoopbackNetwork;
import qnext.client.events.FriendEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.implement.PeerService;
import qnext.client.pending.PeerNodeEventPersist;
import qnext.client.pending.PendingEvent;
import qnext.client.user.NodeEvent;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.cpanel.ContactWindowManager;
import qnext.services.emoticon.EmoticonManager;
import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.PeerDataCallback;
import qnext.services.peernode.PeerDataRegistry;
import qnext.services.peernode.PeerNodeSubscriber;
import qnext.services.peernode.PeerNodeWrapper;
import qnext.services.peernode.ProtocolSubscriber;

public class PeerMenuAPI
{
	public SkinAPI skin = new SkinAPI();

	private final String clientName;
	private final int clientUID;
	private final File folder;
	private final PeerNodeWrapper local;
	private final Map nodes = Collections.synchronizedMap(new LinkedHashMap());
	private final List roots = new CopyOnWriteArrayList();
	private final List groups = new CopyOnWriteArrayList();
	private final List events = new CopyOnWriteArrayList();
	private final List listeners = new CopyOnWriteArrayList();
	private final List clients = new CopyOnWriteArrayList();
	private volatile int globalState = 0;
	private final Map instanceData = Collections.synchronizedMap(new LinkedHashMap());
	private final List pending;
	private final ContactWindowManager windows = new ContactWindowManager(this);
	private final HostServices services;
	private DefaultPeerNodeMenu plugin = null;
	private LoopbackNetwork network = null;
	private Runnable changeListener = null;
	private int nextUID = 100000;
	private Dictionary dictionary = null;
	private UserDictionary userDictionary = null;
	private SpellChecker spellChecker = null;
	private EmoticonManager emoticonManager = null;

	/**
	 * One local user: its name and port (= its uid). Its data lives in a folder of its own under
	 * the system property imhost.home (default ${user.home}/.im-host).
	 */
	public PeerMenuAPI(String clientName, int port)
	{
		this.clientName = clientName;
		this.clientUID = port;
		String base = System.getProperty("imhost.home", System.getProperty("user.home") + File.separator + ".im-host");
		folder = new File(base, clientName);
		folder.mkdirs();
		local = new PeerNodeWrapper(this, port, PeerNodeWrapper.NATIVE, clientName, null, true, null);
		nodes.put(port, local);
		Map saved = (Map) read("instance.ser");
		if (saved != null)
			instanceData.putAll(saved);
		List savedPending = (List) read("pending.ser");
		pending = new CopyOnWriteArrayList(savedPending != null ? savedPending : new ArrayList());
		List savedGroups = (List) read("groups.ser");
		for (int i = 0; savedGroups != null && i < savedGroups.size(); i++)
			addGroup((String) savedGroups.get(i), true);
		services = new HostServices(this);
	}

	// ----- the host's own calls (start, network, main window) ------------------------------

	public void setPlugin(DefaultPeerNodeMenu plugin)
	{
		this.plugin = plugin;
	}

	public void setNetwork(LoopbackNetwork network)
	{
		this.network = network;
	}

	/**
	 * Run on the Swing thread whenever contacts or events change (the main window's lists).
	 */
	public void setChangeListener(Runnable changeListener)
	{
		this.changeListener = changeListener;
	}

	public HostServices getHostServices()
	{
		return services;
	}

	/**
	 * A native contact name@port; the own port gives the local user's node.
	 */
	public PeerNodeWrapper addNativeContact(String name, int port)
	{
		PeerNodeWrapper node = getNode(port);
		if (node == null)
		{
			node = new PeerNodeWrapper(this, port, PeerNodeWrapper.NATIVE, name, null, true, null);
			nodes.put(port, node);
		}
		if (!roots.contains(node))
			roots.add(node);
		nodesChanged();
		return node;
	}

	public PeerNodeWrapper addEmailContact(String name, String address)
	{
		PeerNodeWrapper node = new PeerNodeWrapper(this, newUID(), PeerNodeWrapper.EMAIL, name, address, true, null);
		nodes.put(node.getUID(), node);
		roots.add(node);
		nodesChanged();
		return node;
	}

	/**
	 * A native peer that is not in the contact list (a visitor): an unknown node.
	 */
	public synchronized PeerNodeWrapper addVisitor(String name, int port)
	{
		PeerNodeWrapper node = getNode(port);
		if (node == null)
		{
			node = new PeerNodeWrapper(this, port, PeerNodeWrapper.NATIVE, name, null, false, null);
			nodes.put(port, node);
			roots.add(node);
			nodesChanged();
		}
		return node;
	}

	private synchronized int newUID()
	{
		return nextUID++;
	}

	public PeerNodeWrapper[] getRootNodes()
	{
		return (PeerNodeWrapper[]) roots.toArray(new PeerNodeWrapper[0]);
	}

	/**
	 * The native nodes whose port the network polls (contacts, visitors, the local user).
	 */
	public PeerNodeWrapper[] getNativeNodes()
	{
		List result = new ArrayList();
		synchronized (nodes)
		{
			for (Iterator i = nodes.values().iterator(); i.hasNext();)
			{
				PeerNodeWrapper node = (PeerNodeWrapper) i.next();
				if (node.isQnextClient())
					result.add(node);
			}
		}
		return (PeerNodeWrapper[]) result.toArray(new PeerNodeWrapper[0]);
	}

	public void removeNode(PeerNodeWrapper node)
	{
		roots.remove(node);
		nodes.remove(node.getUID());
		nodeRemoved(node.getUID());
		PeerNodeWrapper[] children = node.getChildren();
		for (int i = 0; i < children.length; i++)
		{
			nodes.remove(children[i].getUID());
			nodeRemoved(children[i].getUID());
		}
		nodesChanged();
	}

	/**
	 * Tells the plug-ins, on the Swing thread, that a contact is gone.
	 */
	private void nodeRemoved(final int uid)
	{
		final List plugins = getPlugins();
		SwingUtilities.invokeLater(() ->
		{
			for (int i = 0; i < plugins.size(); i++)
				((DefaultPeerNodeMenu) plugins.get(i)).nodeRemove(uid);
		});
	}

	public void nodesChanged()
	{
		if (changeListener != null)
			SwingUtilities.invokeLater(changeListener);
	}

	/**
	 * The plug-ins the host calls: the IM plug-in and the other two.
	 */
	public List getPlugins()
	{
		List result = new ArrayList();
		if (plugin != null)
			result.add(plugin);
		String[] others = { "File Transfer", "Video Conference" };
		for (int i = 0; i < others.length; i++)
			if (services.getPlugin(others[i]) instanceof DefaultPeerNodeMenu)
				result.add(services.getPlugin(others[i]));
		return result;
	}

	/**
	 * A contact went on- or offline: tells the plug-ins and the listeners on the Swing thread,
	 * then hands over the packages queued for it.
	 */
	public void presenceChanged(final PeerNodeWrapper node, final boolean online)
	{
		if (node.isQnextClient())
			node.setOnline(online);
		runOnSwing(() ->
		{
			List all = getPlugins();
			for (int i = 0; i < all.size(); i++)
				((DefaultPeerNodeMenu) all.get(i)).nodeUpdate(node.getUID(), online);
			postEvent(new FriendEvent(node.getUID(), 7));
			nodesChanged();
			if (online)
				deliverPending(node.getUID());
		});
	}

	/**
	 * The local user's presence (0 online, 1 away, 2 not available, 3 busy, 4 do not disturb,
	 * 5 be right back): the external accounts follow it and native peers see it.
	 */
	public void setGlobalState(int state)
	{
		globalState = state;
		for (int i = 0; i < clients.size(); i++)
			if (clients.get(i) instanceof ProtocolSubscriber)
				((ProtocolSubscriber) clients.get(i)).setGlobalState(state, null);
	}

	public int getGlobalState()
	{
		return globalState;
	}

	/**
	 * The presence a native peer announces with each packet.
	 */
	public void peerState(int port, int state)
	{
		final PeerNodeWrapper node = getNode(port);
		if (node != null && node.isQnextClient() && node.setState(state))
			runOnSwing(() ->
			{
				postEvent(new FriendEvent(node.getUID(), 7));
				nodesChanged();
			});
	}

	/**
	 * Data from the peer at port (name is its user name): an unknown sender becomes a visitor;
	 * the data goes to the callback registered for its class.
	 */
	public void receive(String name, int port, Object data)
	{
		PeerNodeWrapper node = getNode(port);
		if (node == null || !node.isQnextClient())
			node = addVisitor(name, port);
		if (!node.isOnline())
			presenceChanged(node, true);
		PeerDataCallback callback = PeerDataRegistry.findCallback(data);
		if (callback != null)
			callback.parseData(network.channel(port), data);
	}

	public boolean hasPending(int uid)
	{
		for (int i = 0; i < pending.size(); i++)
			if (((Integer) ((Object[]) pending.get(i))[1]).intValue() == uid)
				return true;
		return false;
	}

	/**
	 * Hands the plug-in that queued them the packages for uid (the plug-in sends them now); the
	 * time given is how long each waited, in ms.
	 */
	public void deliverPending(int uid)
	{
		boolean changed = false;
		for (int i = 0; i < pending.size(); i++)
		{
			Object[] entry = (Object[]) pending.get(i);
			if (((Integer) entry[1]).intValue() != uid || getBroadcastNode(uid) == null)
				continue;
			PeerNodeMenu handler = getPeerNodeMenu((String) entry[0]);
			pending.remove(entry);
			i--;
			changed = true;
			if (handler instanceof DefaultPeerNodeMenu)
				((DefaultPeerNodeMenu) handler).processPendingEvent(new PendingEvent(uid, entry[2]), System.currentTimeMillis() - ((Long) entry[3]).longValue());
		}
		if (changed)
			write("pending.ser", new ArrayList(pending));
	}

	public List getEventList()
	{
		return new ArrayList(events);
	}

	public Object[] getEvents(int uid)
	{
		List result = new ArrayList();
		for (int i = 0; i < events.size(); i++)
			if (((NodeEvent) events.get(i)).getUID() == uid)
				result.add(events.get(i));
		return result.toArray();
	}

	private static void runOnSwing(Runnable r)
	{
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	// ----- saved data ----------------------------------------------------------------------

	private Object read(String name)
	{
		File file = new File(folder, name);
		if (!file.isFile())
			return null;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
		{
			return in.readObject();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	private void write(String name, Object data)
	{
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, name))))
		{
			out.writeObject(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private String keyOf(PeerNodeWrapper node)
	{
		return node.isEmailClient() ? "mail:" + node.getEmail() : Integer.toString(node.getUID());
	}

	/**
	 * The start, before the plug-in's initialize(): gives it its saved settings, each contact's
	 * data and the unread messages of the last run.
	 */
	public void restore()
	{
		File settings = new File(folder, "settings.xml");
		try
		{
			if (settings.isFile())
				plugin.setConfigurationData(clientUID, new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Map nodeData = (Map) read("nodes.ser");
		for (int i = 0; nodeData != null && i < roots.size(); i++)
		{
			PeerNodeWrapper node = (PeerNodeWrapper) roots.get(i);
			String xml = (String) nodeData.get(keyOf(node));
			if (xml != null)
				plugin.setNodeData(node.getUID(), xml);
		}
		List saved = (List) read("events.ser");
		List persisted = new ArrayList();
		for (int i = 0; saved != null && i < saved.size(); i++)
		{
			Object[] entry = (Object[]) saved.get(i);
			if (entry.length == 2)
			{
				persisted.add(entry);
				continue;
			}
			int uid = ((Integer) entry[0]).intValue();
			if (getNode(uid) == null)
				addVisitor((String) entry[1], uid);
			PeerNodeMenu handler = getPeerNodeMenu((String) entry[2]);
			if (handler != null)
				handler.readNodeEvent(uid, entry[3]);
		}
		PeerNodeEventPersist.setRestored(persisted);
	}

	/**
	 * The shutdown: saves the unread events, closes the plug-in, then saves its settings, each
	 * contact's data, the contact groups and the instance data.
	 */
	public void shutdown()
	{
		List saved = new ArrayList();
		for (int i = 0; i < events.size(); i++)
		{
			NodeEvent event = (NodeEvent) events.get(i);
			PeerNodeWrapper node = getNode(event.getUID());
			if (node == null || node.isExternalNode() || event.getHandler() == null)
				continue;
			Object data = event.getHandler().writeNodeEvent(event.getUID(), event);
			if (data != null)
				saved.add(new Object[] { event.getUID(), node.getName(), event.getHandler().getName(), data });
		}
		saved.addAll(PeerNodeEventPersist.collect());
		write("events.ser", saved);
		if (plugin != null)
			plugin.close();
		writeConfiguration();
		Map nodeData = new HashMap();
		for (int i = 0; plugin != null && i < roots.size(); i++)
		{
			PeerNodeWrapper node = (PeerNodeWrapper) roots.get(i);
			String xml = node.isExternalNode() ? null : plugin.getNodeData(node.getUID());
			if (xml != null)
				nodeData.put(keyOf(node), xml);
		}
		write("nodes.ser", nodeData);
		List groupNames = new ArrayList();
		for (int i = 0; i < groups.size(); i++)
			groupNames.add(((PeerNodeWrapper) groups.get(i)).getName());
		write("groups.ser", groupNames);
		saveInstanceData();
	}

	private void saveInstanceData()
	{
		Map out = new LinkedHashMap();
		synchronized (instanceData)
		{
			for (Iterator i = instanceData.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry entry = (Map.Entry) i.next();
				byte[] bytes = toBytes(entry.getValue());
				if (bytes != null)
					out.put(entry.getKey(), bytes);
			}
		}
		write("instance.ser", out);
	}

	/**
	 * An instance-data object as bytes, through the method it has for that.
	 */
	private static byte[] toBytes(Object value)
	{
		if (value == null)
			return null;
		if (value instanceof byte[])
			return (byte[]) value;
		String[] names = { "getProxyObject", "toBytes", "serialize" };
		for (int i = 0; i < names.length; i++)
		{
			try
			{
				Method method = value.getClass().getMethod(names[i]);
				Object result = method.invoke(value);
				return result instanceof byte[] ? (byte[]) result : null;
			}
			catch (NoSuchMethodException e)
			{
				continue;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	// ----- the API the plug-in calls ------------------------------------------------------

	public String getAccountPath()
	{
		return folder.getAbsolutePath() + File.separator;
	}

	public int getClientThreadID()
	{
		return clientUID;
	}

	public String getClientName()
	{
		return clientName;
	}

	public ContactWindowManager getContactWindowManager()
	{
		return windows;
	}

	public PeerNodeWrapper getNode(int uid)
	{
		return (PeerNodeWrapper) nodes.get(uid);
	}

	/**
	 * -103: the groups; otherwise the contacts.
	 */
	public PeerNodeWrapper[] getNodes(int type)
	{
		if (type == -103)
			return (PeerNodeWrapper[]) groups.toArray(new PeerNodeWrapper[0]);
		return (PeerNodeWrapper[]) getUsers(false, true, true, true, true).toArray(new PeerNodeWrapper[0]);
	}

	/**
	 * The contacts of the list, by kind: (the local user, native contacts, visitors, e-mail
	 * contacts, external contacts).
	 */
	public ArrayList getUsers(boolean self, boolean nativeContacts, boolean visitors, boolean email, boolean external)
	{
		ArrayList result = new ArrayList();
		if (self && !roots.contains(local))
			result.add(local);
		for (int i = 0; i < roots.size(); i++)
		{
			PeerNodeWrapper node = (PeerNodeWrapper) roots.get(i);
			if ((node.isQnextClient() && (node.isKnown() ? nativeContacts : visitors)) || (node.isEmailClient() && email))
				result.add(node);
			PeerNodeWrapper[] children = node.getChildren();
			for (int j = 0; external && j < children.length; j++)
				if (children[j].isExternalNode())
					result.add(children[j]);
		}
		return result;
	}

	public PeerNodeWrapper createNode(ClientSubscriber client)
	{
		PeerNodeWrapper node = new PeerNodeWrapper(this, newUID(), PeerNodeWrapper.ACCOUNT, null, null, true, client);
		nodes.put(node.getUID(), node);
		return node;
	}

	public PeerNodeWrapper createNode(PeerNodeSubscriber contact)
	{
		PeerNodeWrapper node = new PeerNodeWrapper(this, newUID(), PeerNodeWrapper.EXTERNAL, null, null, true, contact);
		nodes.put(node.getUID(), node);
		return node;
	}

	public void addProtocolNode(PeerNodeWrapper node)
	{
		roots.add(node);
		nodesChanged();
	}

	public void addClientSubscriber(ClientSubscriber client)
	{
		clients.add(client);
	}

	public void removeClientSubscriber(ClientSubscriber client)
	{
		clients.remove(client);
	}

	public void addGroup(String name, boolean visible)
	{
		for (int i = 0; i < groups.size(); i++)
			if (((PeerNodeWrapper) groups.get(i)).getName().equals(name))
				return;
		PeerNodeWrapper group = new PeerNodeWrapper(this, newUID(), PeerNodeWrapper.GROUP, name, null, true, null);
		nodes.put(group.getUID(), group);
		groups.add(group);
	}

	public void removeGroup(String name, boolean notify)
	{
		for (int i = 0; i < groups.size(); i++)
		{
			PeerNodeWrapper group = (PeerNodeWrapper) groups.get(i);
			if (group.getName().equals(name))
			{
				groups.remove(group);
				nodes.remove(group.getUID());
			}
		}
	}

	/**
	 * The contact's menu entries are built when its popup opens, so there is nothing to drop.
	 */
	public void removeMenuNodes(int uid)
	{
	}

	public void setNodeOnline(int uid, boolean online)
	{
		PeerNodeWrapper node = getNode(uid);
		if (node != null)
			presenceChanged(node, online);
	}

	public PeerNodeMenu getPeerNodeMenu(String name)
	{
		if (plugin != null && plugin.getName().equals(name))
			return plugin;
		return services.getPlugin(name);
	}

	public ExternalFileHandler getFileHandler(int uid)
	{
		PeerNodeWrapper node = getNode(uid);
		if (node == null || !node.isExternalNode())
			return null;
		return node.getPeerNodeSubscriber().getClient().getFileHandler(uid);
	}

	public BroadcastNode getBroadcastNode(int uid)
	{
		PeerNodeWrapper node = getNode(uid);
		if (network == null || node == null || !node.isQnextClient() || !node.isOnline())
			return null;
		return network.channel(uid);
	}

	/**
	 * Keeps the package (also across a restart) until the contact answers; the plug-in then gets
	 * it back through processPendingEvent.
	 */
	public void addPendingObject(String handlerName, int uid, byte[] data)
	{
		pending.add(new Object[] { handlerName, uid, data, System.currentTimeMillis() });
		write("pending.ser", new ArrayList(pending));
	}

	/**
	 * There is no mail server here: the mail is written into this user's outbox folder.
	 */
	public void postEmail(String name, String address, String text)
	{
		File outbox = new File(folder, "outbox");
		outbox.mkdirs();
		String file = System.currentTimeMillis() + "-" + address.replaceAll("[^A-Za-z0-9@._-]", "_") + ".txt";
		String mail = "To: " + name + " <" + address + ">\nFrom: " + clientName + "\nDate: " + new Date() + "\n\n" + text + "\n";
		try
		{
			Files.write(new File(outbox, file).toPath(), mail.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// events

	public void addEvent(NodeEvent event)
	{
		events.add(event);
		nodesChanged();
	}

	public void removeEvent(NodeEvent event)
	{
		events.remove(event);
		nodesChanged();
	}

	public NodeEvent getNextHandlerEvent(int uid, Class handlerClass)
	{
		for (int i = 0; i < events.size(); i++)
		{
			NodeEvent event = (NodeEvent) events.get(i);
			if (event.getUID() == uid && handlerClass.isInstance(event.getHandler()))
				return event;
		}
		return null;
	}

	public int getHandlerEventCount(int uid, Class handlerClass)
	{
		int count = 0;
		for (int i = 0; i < events.size(); i++)
		{
			NodeEvent event = (NodeEvent) events.get(i);
			if (event.getUID() == uid && handlerClass.isInstance(event.getHandler()))
				count++;
		}
		return count;
	}

	public void addEventListener(PeerEventListener listener)
	{
		listeners.add(listener);
	}

	public void removeEventListener(PeerEventListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Sends the event to every listener on the Swing thread.
	 */
	public void postEvent(final PeerEvent event)
	{
		runOnSwing(() ->
		{
			for (int i = 0; i < listeners.size(); i++)
				((PeerEventListener) listeners.get(i)).updateEvent(event);
		});
	}

	// instance data

	public Object getInstanceData(String key)
	{
		return instanceData.get(key);
	}

	public void setInstanceData(String key, Object data, boolean notify)
	{
		instanceData.put(key, data);
	}

	public void removeInstanceData(String key)
	{
		instanceData.remove(key);
	}

	public void markInstanceDataDirty()
	{
		runOnSwing(() -> saveInstanceData());
	}

	public void writeConfiguration()
	{
		String xml = plugin != null ? plugin.getConfigurationData(clientUID) : null;
		if (xml == null)
			return;
		try
		{
			Files.write(new File(folder, "settings.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// dialogs, windows, contacts

	/**
	 * A modal dialog with the buttons given; returns the index of the one pressed (-1: closed).
	 */
	public int doAlertDialog(Object parent, ImageIcon icon, String kind, String message, String title, String[] buttons, int defaultIndex)
	{
		final Component owner = parent instanceof SkinFrame ? ((SkinFrame) parent).getFrame() : parent instanceof Component ? (Component) parent : null;
		final int type = "question".equals(kind) ? JOptionPane.QUESTION_MESSAGE : JOptionPane.WARNING_MESSAGE;
		final Object initial = defaultIndex >= 0 && defaultIndex < buttons.length ? buttons[defaultIndex] : null;
		final int[] result = { -1 };
		Runnable ask = () -> result[0] = JOptionPane.showOptionDialog(owner, message, title, JOptionPane.DEFAULT_OPTION, type, icon, buttons, initial);
		if (SwingUtilities.isEventDispatchThread())
			ask.run();
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(ask);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return result[0];
	}

	public Flasher createFlasher(String title, int type)
	{
		return new Flasher(title);
	}

	public Cursor getCursorWait()
	{
		return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	}

	public Cursor getCursorNormal()
	{
		return Cursor.getDefaultCursor();
	}

	/**
	 * The contact's popup: every plug-in adds its items, shown where the mouse was.
	 */
	public void performContactPopup(Object parent, int uid, MouseEvent e)
	{
		JPopupMenu menu = new JPopupMenu();
		List all = getPlugins();
		for (int i = 0; i < all.size(); i++)
			((DefaultPeerNodeMenu) all.get(i)).createNodeMenu(menu, uid);
		if (menu.getComponentCount() > 0)
			menu.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Name, e-mail address and a third line (the port of a native peer).
	 */
	public String[] getPeerDescription(int uid)
	{
		PeerNodeWrapper node = getNode(uid);
		if (node == null)
			return new String[] { "", "", "" };
		String email = node.getEmail() != null ? node.getEmail() : "";
		return new String[] { node.getName(), email, node.isQnextClient() ? "port " + uid : "" };
	}

	public String getPeerToolTip(int uid)
	{
		PeerNodeWrapper node = getNode(uid);
		return node != null ? node.getToolTip() : null;
	}

	public void showPeerProperties(int uid)
	{
		String[] lines = getPeerDescription(uid);
		JOptionPane.showMessageDialog(skin.getFrame(0), lines[0] + "\n" + lines[1] + "\n" + lines[2] + "\n" + getPeerToolTip(uid), "Contact", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Debug switches: the comma-separated tokens of the system property imhost.debug.
	 */
	public boolean hasDebugToken(String token)
	{
		return ("," + System.getProperty("imhost.debug", "") + ",").contains("," + token + ",");
	}

	public synchronized Dictionary getDictionary()
	{
		if (dictionary == null)
			dictionary = new Dictionary();
		return dictionary;
	}

	public synchronized UserDictionary getUserDictionary()
	{
		if (userDictionary == null)
			userDictionary = new UserDictionary(new File(folder, "user-dictionary.txt"));
		return userDictionary;
	}

	public synchronized SpellChecker getSpellChecker()
	{
		if (spellChecker == null)
			spellChecker = new SpellChecker(getDictionary(), getUserDictionary());
		return spellChecker;
	}

	public synchronized EmoticonManager getEmoticonManager()
	{
		if (emoticonManager == null)
			emoticonManager = new EmoticonManager();
		return emoticonManager;
	}

	// the host's other services

	public PeerService getTemplateService(String key)
	{
		return services.getTemplateService(key);
	}

	public PeerConfiguration getTemplateConfiguration(Object id)
	{
		return services.getTemplateConfiguration(id);
	}

	public PeerConfiguration createConfiguration(Object id)
	{
		return services.createConfiguration(id);
	}

	public void createIZone(PeerService service, Object data, int[] uids)
	{
		services.createIZone(service, data, uids);
	}

	public void connectToZone(String name)
	{
		services.connectToZone(name);
	}

	public void activateBrowser(String url)
	{
		services.activateBrowser(url);
	}

	public void showGameMenu(JComponent anchor, int uid)
	{
		services.showGameMenu(anchor, uid);
	}

	public Icon getPeerAvatar(int uid, int size)
	{
		return services.getPeerAvatar(uid, size, false);
	}

	public Icon getPeerAvatar(int uid, int size, boolean useDefault)
	{
		return services.getPeerAvatar(uid, size, useDefault);
	}

	public void setLocalAvatar(File file) throws Exception
	{
		services.setLocalAvatar(file);
	}
}
