// Stand-in for the host client: the example host that starts the IM plug-in for one local user (main window, contacts, events, saved data).
package qnext.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.Permission;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import com.qnext.skin.InstancePanel;
import com.qnext.skin.SkinFrame;

import qnext.client.user.NodeEvent;
import qnext.peernode.message.MessageNode;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.api.PeerMenuAPI;
import qnext.services.cpanel.ContactWindow;
import qnext.services.peernode.PeerDataRegistry;
import qnext.services.peernode.PeerNodeWrapper;

public class ExampleHost
{
	/** The protocol names ExternalProtocolManager.getProtocolCode accepts. */
	private static final String[] PROTOCOLS = { "AIM", "ICQ", "MSN", "Yahoo", "Jabber", "Google", "iChat" };
	private static final String USAGE = "usage: <name> <port> [<peer-name>@<port> ...] [mail:<name>:<address> ...]";

	private final PeerMenuAPI api;
	private final LoopbackNetwork network;
	private final DefaultListModel contacts = new DefaultListModel();
	private final DefaultListModel events = new DefaultListModel();
	private MessageNode plugin = null;
	private SkinFrame main = null;
	private boolean closed = false;

	private ExampleHost(PeerMenuAPI api, LoopbackNetwork network)
	{
		this.api = api;
		this.network = network;
	}

	public static void main(String[] args) throws Exception
	{
		final ExampleHost host;
		try
		{
			host = start(args);
		}
		catch (IllegalArgumentException e)
		{
			System.err.println(e.getMessage());
			System.exit(2);
			return;
		}
		host.getMainFrame().addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				host.close();
				System.exit(0);
			}
		});
	}

	/**
	 * Starts the host in this JVM, as main does (without exiting when the window closes); the
	 * user's data folder is under the system property imhost.home.
	 */
	public static ExampleHost start(String[] args) throws Exception
	{
		if (args.length < 2)
			throw new IllegalArgumentException(USAGE);
		if (System.getSecurityManager() == null)
			System.setSecurityManager(new SecurityManager()
			{
				// Left empty, so no permission is ever refused, unlike java.lang.SecurityManager,
				// whose checkPermission throws SecurityException when the installed policy does
				// not grant the permission.
				public void checkPermission(Permission permission)
				{
				}

				// Also empty, so every check made with a context passes, whereas
				// java.lang.SecurityManager throws SecurityException here when the context is not
				// an AccessControlContext or it denies the permission.
				public void checkPermission(Permission permission, Object context)
				{
				}
			});
		PeerDataRegistry.clear();
		PeerMenuAPI api = new PeerMenuAPI(args[0], Integer.parseInt(args[1]));
		if (System.getProperty("jbuddy.service.file") == null)
			System.setProperty("jbuddy.service.file", api.getAccountPath() + "im-service.dat");
		for (int i = 2; i < args.length; i++)
		{
			String[] mail = args[i].split(":", 3);
			int at = args[i].lastIndexOf('@');
			if (mail.length == 3 && mail[0].equals("mail"))
				api.addEmailContact(mail[1], mail[2]);
			else if (at > 0)
				api.addNativeContact(args[i].substring(0, at), Integer.parseInt(args[i].substring(at + 1)));
			else
				throw new IllegalArgumentException("bad contact " + args[i] + "; " + USAGE);
		}
		final ExampleHost host = new ExampleHost(api, new LoopbackNetwork(api));
		final Exception[] failure = { null };
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				host.build();
			}
			catch (Exception e)
			{
				failure[0] = e;
			}
		});
		if (failure[0] != null)
		{
			host.network.stop();
			throw failure[0];
		}
		return host;
	}

	private void build() throws Exception
	{
		main = new SkinFrame();
		api.skin.setSkinFrame(0, main);
		JFrame frame = main.getFrame();
		frame.setTitle(api.getClientName() + " (port " + api.getClientThreadID() + ")");
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				close();
			}
		});

		InstancePanel accounts = new InstancePanel();
		accounts.setName("external.protocol.container");
		accounts.setPreferredSize(new Dimension(0, 32));
		JList contactList = new JList(contacts)
		{
			public String getToolTipText(MouseEvent e)
			{
				int index = locationToIndex(e.getPoint());
				String tip = index >= 0 ? ((PeerNodeWrapper) contacts.get(index)).getToolTip() : null;
				return tip == null ? null : "<html>" + tip.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</html>";
			}
		};
		contactList.setToolTipText("");
		contactList.setCellRenderer(new DefaultListCellRenderer()
		{
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus)
			{
				PeerNodeWrapper node = (PeerNodeWrapper) value;
				String text = (node.getParent() != null ? "      " : "") + node.getName() + (node.isKnown() ? "" : " (visitor)");
				JLabel label = (JLabel) super.getListCellRendererComponent(list, text, index, selected, focus);
				label.setIcon(node.getStateIcon(false));
				return label;
			}
		});
		contactList.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				contactMouse(contactList, e);
			}

			public void mouseReleased(MouseEvent e)
			{
				contactMouse(contactList, e);
			}

			public void mouseClicked(MouseEvent e)
			{
				contactMouse(contactList, e);
			}
		});
		JList eventList = new JList(events);
		eventList.setCellRenderer(new DefaultListCellRenderer()
		{
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus)
			{
				NodeEvent event = (NodeEvent) value;
				PeerNodeWrapper node = api.getNode(event.getUID());
				DefaultPeerNodeMenu handler = (DefaultPeerNodeMenu) event.getHandler();
				String text = handler.getEventName(0, event) + " - " + (node != null ? node.getName() : Integer.toString(event.getUID()));
				JLabel label = (JLabel) super.getListCellRendererComponent(list, text, index, selected, focus);
				label.setIcon(handler.getTreeNodeImage(0, event));
				return label;
			}
		});
		eventList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				int index = eventList.locationToIndex(e.getPoint());
				if (e.getClickCount() == 2 && index >= 0)
				{
					NodeEvent event = (NodeEvent) events.get(index);
					((DefaultPeerNodeMenu) event.getHandler()).eventActivated(event.getUID(), event);
				}
			}
		});
		JSplitPane lists = new JSplitPane(JSplitPane.VERTICAL_SPLIT, titled("Contacts", contactList), titled("Events", eventList));
		lists.setResizeWeight(0.7);
		main.getSkinContentPane().add(accounts, BorderLayout.NORTH);
		main.getSkinContentPane().add(lists, BorderLayout.CENTER);
		main.getSkinContentPane().add(api.getHostServices().getShareList(), BorderLayout.SOUTH);

		JMenu add = new JMenu("Add account");
		for (int i = 0; i < PROTOCOLS.length; i++)
		{
			final String protocol = PROTOCOLS[i];
			JMenuItem item = new JMenuItem(protocol);
			item.addActionListener(e -> plugin.getPeerNodeAPI().perform(new Object[] { "addAccount", frame, protocol }));
			add.add(item);
		}
		JMenuItem options = new JMenuItem("IM options");
		options.addActionListener(e -> plugin.actionPerformed(api.getClientThreadID(), "properties"));
		JMenu status = new JMenu("My status");
		String[] states = { "Online", "Away", "Not available", "Busy", "Do not disturb", "Be right back" };
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < states.length; i++)
		{
			final int state = i;
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(states[i], i == 0);
			item.addActionListener(e -> api.setGlobalState(state));
			group.add(item);
			status.add(item);
		}
		JMenu menu = new JMenu("Messaging");
		menu.add(add);
		menu.add(status);
		menu.add(options);
		JMenuBar bar = new JMenuBar();
		bar.add(menu);
		frame.setJMenuBar(bar);

		api.setChangeListener(this::refresh);
		api.setNetwork(network);
		plugin = new MessageNode();
		plugin.setPeerMenuAPI(api);
		api.setPlugin(plugin);
		api.restore();
		plugin.initialize();
		refresh();
		frame.setSize(380, 620);
		frame.setLocationByPlatform(true);
		frame.setVisible(true);
		network.start();
	}

	private static JPanel titled(String title, JList list)
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel(title), BorderLayout.NORTH);
		panel.add(new JScrollPane(list), BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Double click: the default plug-in's "perform"; popup trigger: the contact's popup menu.
	 */
	private void contactMouse(JList list, MouseEvent e)
	{
		int index = list.locationToIndex(e.getPoint());
		if (index < 0 || !list.getCellBounds(index, index).contains(e.getPoint()))
			return;
		PeerNodeWrapper node = (PeerNodeWrapper) contacts.get(index);
		if (node.isGroup() || node.isAccount())
			return;
		if (e.isPopupTrigger())
		{
			list.setSelectedIndex(index);
			api.performContactPopup(null, node.getUID(), e);
		}
		else if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e))
		{
			List plugins = api.getPlugins();
			for (int i = 0; i < plugins.size(); i++)
				if (((DefaultPeerNodeMenu) plugins.get(i)).isDefault())
				{
					((DefaultPeerNodeMenu) plugins.get(i)).actionPerformed(node.getUID(), "perform");
					break;
				}
		}
	}

	private void refresh()
	{
		contacts.clear();
		PeerNodeWrapper[] roots = api.getRootNodes();
		for (int i = 0; i < roots.length; i++)
		{
			contacts.addElement(roots[i]);
			PeerNodeWrapper[] children = roots[i].getChildren();
			for (int j = 0; j < children.length; j++)
				contacts.addElement(children[j]);
		}
		events.clear();
		List list = api.getEventList();
		for (int i = 0; i < list.size(); i++)
			events.addElement(list.get(i));
	}

	public PeerMenuAPI getAPI()
	{
		return api;
	}

	public MessageNode getPlugin()
	{
		return plugin;
	}

	public JFrame getMainFrame()
	{
		return main.getFrame();
	}

	/**
	 * Closes the plug-in, saves everything, closes the windows and the network port (no exit).
	 */
	public synchronized void close()
	{
		if (closed)
			return;
		closed = true;
		Runnable shutdown = () ->
		{
			api.shutdown();
			ContactWindow[] windows = api.getContactWindowManager().getContactWindowList();
			for (int i = 0; i < windows.length; i++)
				windows[i].dispose();
			main.getFrame().dispose();
		};
		try
		{
			if (SwingUtilities.isEventDispatchThread())
				shutdown.run();
			else
				SwingUtilities.invokeAndWait(shutdown);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		network.stop();
	}
}
