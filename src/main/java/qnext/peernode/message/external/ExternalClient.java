package qnext.peernode.message.external;

import com.qnext.audio.SoundEffects;
import com.qnext.sax.Utility;
import com.qnext.skin.InstanceMenu;
import com.qnext.skin.InstanceMenuItem;
import com.qnext.skin.InstanceToolIcon;
import com.qnext.skin.Skin;
import com.qnext.utility.BackgroundTask;
import com.qnext.utility.BitStream;
import com.qnext.utility.QnextPermission;
import com.qnext.utility.Toolbox;
import com.zion.jbuddy.IAimClient;
import com.zion.jbuddy.IBuddy;
import com.zion.jbuddy.IClient;
import com.zion.jbuddy.IClientFactory;
import com.zion.jbuddy.IGateway;
import com.zion.jbuddy.IIcqClient;
import com.zion.jbuddy.IJabberClient;
import com.zion.jbuddy.IMessage;
import com.zion.jbuddy.IMessageFactory;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.Timer;

import qnext.client.events.FriendEvent;
import qnext.client.user.NodeEvent;
import qnext.peernode.message.MessageNode;
import qnext.peernode.message.MessageSettings;
import qnext.peernode.message.MessageTypes;
import qnext.peernode.message.MessageWrapper;
import qnext.peernode.transfer.TransferNode;
import qnext.services.api.ExternalFileHandler;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.PeerNodeWrapper;
import qnext.services.peernode.ProtocolSubscriber;

/*
 * The ExternalClient class manages a connection to the external
 * protocol server (such as the AOL instant messaging network).
 * It uses the IClient and related objects from the Universal
 * IM class library.  The ExternalClient class provides some
 * higher-level services built on the IClient object, and also
 * provides ancillary services such as automatic reconnection.
 */
public class ExternalClient extends Thread implements IGateway, ClientSubscriber,
												      ProtocolSubscriber, ActionListener
{
	// Protocols
	public static final int ICQ = 20;
	public static final int AIM = 10;
	public static final int MSN = 30;
	public static final int YAHOO = 40;
	public static final int JABBER = 50;

	// Connection state constants
	public static final int CONNECTED = 0;
	public static final int NOT_CONNECTED = 1;
	public static final int CONNECTING = 2;

	// Wait time
	private static final int WAIT_INTERVAL_MS = 500;
	private static final int CONNECT_TIMEOUT_MS = 20000;
	private static final int JABBER_SETTLE_MS = 1500;
	private static final int TYPING_DELAY_MS = 6000;

	// Buddy add constants
	public static final int ADD_SUCCESS = 0;
	public static final int ADD_REQUEST_CAP = 1;
	public static final int ADD_EXISTS = 2;
	public static final int ADD_FAILED = 3;
	public static final int ADD_SELF = 4;

	// State constants
	public static final int STATE_ONLINE = 1;
	public static final int STATE_OFFLINE = 0;
	public static final int STATE_AWAY = 2;
	public static final int STATE_IDLE = 3;
	public static final int STATE_DND = 14;
	public static final int STATE_NA = 16;
	public static final int STATE_INVISIBLE = 15;
	public static final int STATE_OCCUPIED = 17;
	public static final int STATE_BUSY = 7;
	public static final int STATE_BRB = 4;
	public static final int STATE_ONPHONE = 5;
	public static final int STATE_ATLUNCH = 6;
	public static final int STATE_NOT_AT_HOME = 8;
	public static final int STATE_NOT_AT_DESK = 9;
	public static final int STATE_NOT_IN_OFFICE = 10;
	public static final int STATE_ON_VACATION = 11;
	public static final int STATE_STEPPED_OUT = 12;

	// Other constants
	private static final String JABBER_RESOURCE_NAME = "jabber.resourceName";
	protected static final String DEFAULT_GROUP = "General";
	protected static final String AUTHORIZATION_SOUND_NAME = "Authorization Request";

	// Constants for reconnections
	private static final int RECONNECT_DELAY_MS = 10000;
	private static final int RECONNECT_MAX_DELAY_MS = 60000;

	/********************* Client and Connection State ********************************/
	// Account associated with the protocol
	private ProtocolAccount account;

	// Client interface used to connect to the server
	protected IClient client = null;

	// Flag indicating whether or not we're online with the client
	private boolean connected = false;

	// Flag indicating whether we're in the process of connecting to the server
	private boolean connecting = false;

	// Reference to the external client host
	protected ExternalProtocolManager clientHost;

	// Flag indicating whether we want to be connected (used for reconnection)
	private boolean wantConnected = false;

	// Flag indicating whether we're in the process of shutting down the client
	private boolean shuttingDown = false;

	// Protocol node manages nodes within the main peer mesh
	public PeerNodeWrapper node = null;

	// Alerter used to show server notices to the user
	private ProtocolAdminDialog notifier = null;

	// Buddy list for the client (holds ExternalPeerNode objects)
	private FriendRegistry buddyRegistry = new FriendRegistry(this);

	// List of contacts who have sent us buddy requests
	protected AuthorizationStore receivedStore = null;

	// List of contacts we have sent buddy requests to
	protected AuthorizationSentList sentAuthorizations = null;

	// List of pending authorization requests to user
	protected ProtocolMessageQueue authorizePrompts = new ProtocolMessageQueue(this);

	// Copy of the reconnection thread
	private ReconnectThread reconnector = null;

	// Time at which we were last forced off the server
	private long lastDisconnectTime = 0;

	// Tool icon introduced onto the skin for external clients
	private InstanceToolIcon toolIcon = null;

	// File handler for the client
	private ExternalFileTransferHandler fileHandler = new ExternalFileTransferHandler(this);

	// Listener for file session invitations
	private FileSessionHandler fileListener = new FileSessionHandler(this);

	// Hash used to track people who are typing
	private Hashtable lastTypingTimes = new Hashtable();
	/*********************************************************************************/

	/*
	 * The constructor just constructs the client using the external
	 * node, login, and password.
	 */
	protected ExternalClient(ExternalProtocolManager clientHost, ProtocolAccount account,
							 boolean legacyAccount)
	{
		// Pass on a nice name to the thread
		super(ExternalProtocolManager.getThreadGroup(),
			  "External Client: " + account.username);

		// Set the client host
		this.clientHost = clientHost;

		// Set the fields in the client
		this.account = account.copy();

		// Password is crypted if legacy account is used
		this.account.password = legacyAccount ? decryptPassword(account.password) :
												account.password;

		// Create the client using the inputs
		createClient(this);
	}

	/*
	 * This function returns the file listener created for this
	 * client.
	 */
	protected FileSessionHandler getFileListener()
	{
		return(fileListener);
	}

	/*
	 * This function returns the file handler associated with the
	 * client.
	 */
	public ExternalFileHandler getFileHandler(int dwNode)
	{
		// No file handler for Jabber accounts of subtype 1 (Google)
		if ((getProtocol() == JABBER) && (getSubtype() == ProtocolAccount.TYPE_GOOGLE))
			return(null);

		// Return handler
		return(fileHandler);
	}

	/*
	 * This function replaces the password associated with the IM
	 * client and reconstructs the client.
	 */
	protected synchronized void setPassword(String password)
	{
		// Can't do it unless disconnected
		if (getConnectionState() != NOT_CONNECTED)
			return;
						  
		// Construct a new client
		account.password = password;
		createClient(this);
	}

	/*
	 * This function connects the client to the server
	 * as appropriate.
	 */
	private synchronized boolean connectClient()
	{
		// Setup for Jabber (must account for server / port fields)
		if (account.protocol == JABBER)
		{
			// Get handle
			IJabberClient joClient = (IJabberClient) client;

			// Set resource name
			joClient.setResourceName("Qnext");

			// Update the protocol
			joClient.setUseXMPP(account.useXmpp);

			// Update the TLS/SSL modes
			joClient.setSecure(account.tlsRequired, account.sslEnabled);
		} // if (account.protocol == JABBER)

		// Connect the underlying instance to the server
		try
		{
			if (account.protocol == JABBER)
				return(client.connect(account.host, account.port));
			else
				return(client.connect());
		} // try
		catch (Throwable t)
		{
			t.printStackTrace();
		} // catch (Throwable)

		// All done
		return(false);
	} // private boolean connectClient()

	/*
	 * This function causes the client to be constructed from the
	 * host, account name, and password data.
	 */
	private void createClient(IGateway clientHook)
	{
		// Create base protocol instance
		client = IClientFactory.factory(clientHook, account.protocol,
											  account.username,
											  account.password);

		// Add listener for file data
		try
		{
			client.addFileSessionInvitationListener(fileListener);

			// Set the permit mode
			client.setPermitMode(2);
		} // try
		catch (Exception exc) { }
	} // private void createClient(IGateway)

	/*
	 * This function starts the thread.
	 */
	public void start()
	{
		// Start the thread
		super.start();
	} // public void start()

	/*
	 * This function retrieves the reference back to the
	 * client host.
	 */
	protected ExternalProtocolManager getClientHost()
	{
		return(clientHost);
	} // protected ExternalProtocolManager getClientHost()

	/*
	 * This function returns the tool icon associated with the external
	 * client.
	 */
	protected InstanceToolIcon getToolIcon()
	{
		return(toolIcon);
	} // protected InstanceToolIcon getToolIcon()

	/*
	 * This function sets the tool icon associated with the
	 * external client.
	 */
	protected void setToolIcon(InstanceToolIcon toolIcon)
	{
		this.toolIcon = toolIcon;
	} // protected void setToolIcon(InstanceToolIcon)

	/*
	 * This function finds buddies with the corresponding name
	 * and returns them in an array.
	 */
	private Object[] findBuddies(String sName)
	{
		// Construct new vector to hold the buddy
		ArrayList vBuddies = new ArrayList();

		// Enumerate the groups this buddy is associated with
		Enumeration enGroups = client.getBuddyList().getAllGroupsForBuddy(sName);
		while (enGroups.hasMoreElements())
		{
			// Get the group name and buddy instance
			try
			{
				// Get current group and buddy
				String sGroup = (String) enGroups.nextElement();
				IBuddy buddy = client.getBuddyList().getBuddyInGroup(sGroup, sName);

				// Add if possible
				if (buddy != null)
					vBuddies.add(buddy);
			} // try
			catch (Exception exc) { }
		} // while (enGroups.hasMoreElements())

		// Convert buddy list to array and return
		return(vBuddies.toArray());
	} // private Object[] findBuddies(String)

	/*
	 * This function gets the away message for a particular
	 * buddy.
	 */
	protected String getAwayMessage(String sBuddy)
	{
		// Find every instance of this buddy across the groups
		Object[] vBuddies = findBuddies(sBuddy);

		// Use the first instance found
		if (vBuddies.length > 0)
		{
			// Get first instance
			IBuddy buddy = (IBuddy) vBuddies[0];
			String sAwayMessage = buddy.getCustomAwayMessage();
			if (sAwayMessage != null)
				return(sAwayMessage);
		} // if (vBuddies.length > 0)

		// Return blank message
		return("");
	} // protected String getAwayMessage(String)

	/*
	 * This function gets the idle minutes associated with a particular
	 * buddy.
	 */
	protected int getIdleMinutes(String sBuddy)
	{
		// Find every instance of this buddy across the groups
		Object[] vBuddies = findBuddies(sBuddy);

		// Use the first instance found
		if (vBuddies.length > 0)
		{
			// Get first instance
			IBuddy buddy = (IBuddy) vBuddies[0];
			int dwMins = buddy.getIdleTime();
			if (dwMins > 0)
				return((int) (dwMins + (new Date().getTime() - buddy.getStatusTimeStamp().getTime()) / 60000L));
		} // if (vBuddies.length > 0)

		// Return zero
		return(0);
	} // protected int getIdleMinutes(String)

	/*
	 * This function gets the mobile flag for the buddy.
	 */
	protected boolean isMobileBuddy(String sBuddy)
	{
		// Find every instance of this buddy across the groups
		Object[] vBuddies = findBuddies(sBuddy);

		// Use the first instance found
		if (vBuddies.length > 0)
		{
			// Get first instance
			IBuddy buddy = (IBuddy) vBuddies[0];
			return(buddy.isMobile());
		} // if (vBuddies.length > 0)

		// Not mobile
		return(false);
	} // protected boolean isMobileBuddy(String)

	/*
	 * This function restores the authorization tracking lists
	 * for the client.
	 */
	protected void restoreState(boolean connect)
	{
		// Permission
		System.getSecurityManager().checkPermission(new QnextPermission("Universal IM initialize()"));

		// Get handle to the list
		receivedStore = new AuthorizationStore();
		receivedStore.setClient(this);

		// Load list from storage
		Object oBuffer = clientHost.getPeerMenuAPI().getInstanceData(getReceivedKey());
		if (oBuffer instanceof byte[])
		{
			// Cast out
			byte[] bufData = (byte[]) oBuffer;

			// Deserialize into the list object
			receivedStore.load(bufData);

			// Reset the list
			clientHost.getPeerMenuAPI().setInstanceData(getReceivedKey(), receivedStore, false);
		} // if (oBuffer instanceof byte[])

		// Get handle to the list
		sentAuthorizations = new AuthorizationSentList();
		sentAuthorizations.setClient(this);

		// Load list from storage
		oBuffer = clientHost.getPeerMenuAPI().getInstanceData(getSentKey());
		if (oBuffer instanceof byte[])
		{
			// Cast out
			byte[] bufData = (byte[]) oBuffer;

			// Deserialize into the list object
			sentAuthorizations.deserialize(bufData);

			// Reset the list
			clientHost.getPeerMenuAPI().setInstanceData(getSentKey(), sentAuthorizations, false);
		} // if (oBuffer instanceof byte[])

		// Re-create prompt store and restore it from the stored state
		authorizePrompts = new ProtocolMessageQueue(this);
		oBuffer = clientHost.getPeerMenuAPI().getInstanceData(getServerKey());
		if (oBuffer instanceof byte[])
		{
			// Cast out
			byte[] bufData = (byte[]) oBuffer;

			// Deserialize into the list object
			authorizePrompts.addSerialized(bufData);

			// Reset the list
			clientHost.getPeerMenuAPI().setInstanceData(getServerKey(), authorizePrompts, false);
		} // if (oBuffer instanceof byte[])

		// Auto-connect
		if ((account.autoLogin) && (connect))
			connect(false);
	} // protected void restoreState(boolean)

	/*
	 * This function retrieves a reference to the peer menu API.
	 */
	protected PeerMenuAPI getPeerMenuApi()
	{
		return(clientHost.getPeerMenuAPI());
	} // protected PeerMenuAPI getPeerMenuApi()

	/*
	 * This function returns the storage key for authorization
	 * requests received from buddies.
	 */
	protected String getReceivedKey()
	{
		return(getProtocolName() + ":" + account.username + ":" + "received");
	} // protected String getReceivedKey()

	/*
	 * This function returns the storage key for buddies who have had
	 * authorization requests sent to them.
	 */
	protected String getSentKey()
	{
		return(getProtocolName() + ":" + account.username + ":" + "sent");
	} // protected String getSentKey()

	/*
	 * This function returns the storage key for authorization request
	 * messages received from buddies that we haven't handled yet.
	 */
	protected String getServerKey()
	{
		return(getProtocolName() + ":" + account.username + ":" + "server");
	} // protected String getServerKey()

	/*
	 * This function resolves the subtype for the client.
	 */
	public int getSubtype()
	{
		return(0);
	} // public int getSubtype()

	/*
	 * This function resolves the protocol code associated with the
	 * client.  This is one of the protocol constants above.
	 */
	public int getProtocol()
	{
		return(((Integer) Toolbox.objectReflection(this, getClass(), "getClientProtocol", new Object[0])).intValue());
	} // public int getProtocol()

	/*
	 * This function resolves the protocol name for the protocol associated
	 * with this account.
	 */
	public String getProtocolName()
	{
		return((String) Toolbox.objectReflection(this, getClass(), "getClientProtocolName", new Object[0]));
	} // public String getProtocolName()

	/*
	 * This function returns the menu icon associated with the
	 * external client.
	 */
	protected ImageIcon getMenuIcon(int state)
	{
		return(null);
	} // protected ImageIcon getMenuIcon(int)

	/*
	 * This function returns the status icon for the external client.
	 */
	protected ImageIcon getStatusIcon()
	{
		// Based on the connection state
		if (connected)
			return(getProtocolIcon(getProtocol(), getSubtype(), CONNECTED));
		else if (connecting)
			return(getProtocolIcon(getProtocol(), getSubtype(), CONNECTING));
		else
			return(getProtocolIcon(getProtocol(), getSubtype(), NOT_CONNECTED));
	} // protected ImageIcon getStatusIcon()

	/*
	 * This function returns the string to use for the specific status.
	 */
	protected String getStatusText(int status)
	{
		return("");
	} // protected String getStatusText(int)

	/*
	 * This function returns the string description for the given status.
	 */
	protected String getStatusDescription()
	{
		// Based on the connection state
		if (connecting)
			return(clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.connecting"));
		else if (!connected)
			return(clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.not.connected"));
		else
			return(clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.connected"));
	} // protected String getStatusDescription()

	/*
	 * This function creates a menu item for the protocol that is supplying
	 * the service.
	 */
	protected InstanceMenuItem createMenuItem(String menuId, String text, JComponent parent,
											  int itemId)
	{
		// Create the menu item
		InstanceMenuItem menuItem = clientHost.getPeerMenuAPI().skin.getSkin().skinMenu.constructMenuItem(menuId, text, clientHost.toolEventHandler,
																 parent, itemId);

		// Associate this object with the menu item
		menuItem.putClientProperty("ExternalClient", this);

		// All done
		return(menuItem);
	} // protected InstanceMenuItem createMenuItem()

	/*
	 * This function adds menu items to the new instance menu on behalf of
	 * the external client.
	 */
	protected void addMenuItems(InstanceMenu menuFor)
	{
	} // protected void addMenuItems(InstanceMenu)

	/*
	 * This function returns the icon associated with the specified protocol
	 * state.
	 */
	protected static ImageIcon getProtocolIcon(int protocol, int subtype,
											   int state)
	{
		// Based on type
		switch (protocol)
		{
			case AIM:
				return(ExternalClientAIM.getAccountIcon(state));

			case ICQ:
				return(ExternalClientICQ.getAccountIcon(state));

			case MSN:
				return(ExternalClientMSN.getAccountIcon(state));

			case YAHOO:
				return(ExternalClientYahoo.getAccountIcon(state));

			case JABBER:
				// Based on subtype
				switch (subtype)
				{
					case ProtocolAccount.TYPE_GOOGLE:
						return(ExternalClientGoogle.getAccountIcon(state));

					case ProtocolAccount.TYPE_ICHAT:
						return(ExternalClientIChat.getAccountIcon(state));

					default:
						return(ExternalClientJabber.getAccountIcon(state));
				} // switch (subtype)
		} // switch (protocol)

		// Unknown, just return null for now
		return(null);
	} // protected static ImageIcon getProtocolIcon(int, int, int)

	/*
	 * This function loads the specified icon.
	 */
	protected static ImageIcon loadIcon(Class classFor, ImageIcon iconOutput,
										String sIconName)
	{
		// Only construct if not already loaded
		if (iconOutput == null)
		{
			// Get URL out
			URL url = classFor.getResource(sIconName);
			if (url != null)
			{
				// Create from the URL
				Image img = Toolkit.getDefaultToolkit().createImage(url);
				if (img != null)
				{
					// Convert to icon
					iconOutput = new ImageIcon(img);
				} // if (img != null)
			} // if (url != null)
		} // if (iconOutput == null)

		// All done
		return(iconOutput);
	} // protected static ImageIcon loadIcon(Class, ImageIcon, String)

	/*
	 * This function returns the protocol name for the specified
	 * protocol type and subtype.
	 */
	public static String getProtocolName(int type, int subtype)
	{
		// Based on type
		switch (type)
		{
			case AIM:
				return(ExternalClientAIM.getClientProtocolName());

			case ICQ:
				return(ExternalClientICQ.getClientProtocolName());

			case MSN:
				return(ExternalClientMSN.getClientProtocolName());

			case YAHOO:
				return(ExternalClientYahoo.getClientProtocolName());

			case JABBER:
				switch (subtype)
				{
					case ProtocolAccount.TYPE_GOOGLE:
						return(ExternalClientGoogle.getClientProtocolName());

					case ProtocolAccount.TYPE_ICHAT:
						return(ExternalClientIChat.getClientProtocolName());

					default:
						return(ExternalClientJabber.getClientProtocolName());
				} // switch (subtype)
		} // switch (type)

		// Unknown, return an empty name
		return("");
	} // public static String getProtocolName(int, int)

	/*
	 * This function creates an external client from the supplied account
	 * information.
	 */
	protected static ExternalClient createClient(ExternalProtocolManager clientHost,
												 ProtocolAccount account,
												 boolean legacyAccount)
	{
		// Based on type
		switch (account.protocol)
		{
			case AIM:
				return(new ExternalClientAIM(clientHost, account, legacyAccount));

			case ICQ:
				return(new ExternalClientICQ(clientHost, account, legacyAccount));

			case MSN:
				return(new ExternalClientMSN(clientHost, account, legacyAccount));

			case YAHOO:
				return(new ExternalClientYahoo(clientHost, account, legacyAccount));

			case JABBER:
				// Based on type
				switch (account.accountType)
				{
					case ProtocolAccount.TYPE_GOOGLE:
						return(new ExternalClientGoogle(clientHost, account, legacyAccount));

					case ProtocolAccount.TYPE_ICHAT:
						return(new ExternalClientIChat(clientHost, account, legacyAccount));

					default:
						return(new ExternalClientJabber(clientHost, account, legacyAccount));
				} // switch (account.accountType)
		} // switch (account.protocol)

		// All done
		return(null);
	} // protected static ExternalClient createClient(ExternalProtocolManager, ProtocolAccount, boolean)

	/*
	 * This function records the protocol node.
	 */
	protected void setNode(PeerNodeWrapper node)
	{
		this.node = node;
	} // protected void setNode(PeerNodeWrapper)

	/*
	 * This function retrieves the protocol node.
	 */
	protected PeerNodeWrapper getNode()
	{
		return(node);
	} // protected PeerNodeWrapper getNode()

	/*
	 * This function indicates whether the server uses TLS/SSL channel encryption.
	 * Right now this is just present for Jabber.
	 */
	public boolean isSecure()
	{
		return(getProtocol() == JABBER ? account.sslEnabled : false);
	} // public boolean isSecure()

	/*
	 * This function returns the account record associated with the
	 * protocol instance.
	 */
	protected ProtocolAccount getConfig()
	{
		return(account);
	} // protected ProtocolAccount getConfig()

	/*
	 * This function retrieves the login name used to authenticate
	 * on the server.
	 */
	protected String getLoginName()
	{
		return(account.username);
	} // protected String getLoginName()

	/*
	 * This function retrieves a string that is meant to uniquely identify
	 * this client session.
	 */
	public String getIdentifier()
	{
		return(account.username);
	} // public String getIdentifier()

	/*
	 * This function retrieves the password used to authenticate
	 * on the server.
	 */
	protected String getPassword()
	{
		return(account.password);
	} // protected String getPassword()

	/*
	 * This function returns the auto-login flag for the client.  A true value
	 * indicates a connection should be reestablished when Qnext restarts.
	 */
	protected boolean isAutoConnect()
	{
		return(account.autoLogin);
	} // protected boolean isAutoConnect()

	/*
	 * This function sets the auto-connect flag for the protocol.  This is
	 * a flag that indicates if the server connection should be reestablished
	 * when the application is restarted.
	 */
	protected void setAutoConnect(boolean autoConnect)
	{
		account.autoLogin = autoConnect;
	} // protected void setAutoConnect(boolean)

	/*
	 * This function retrieves the auto-reconnect flag for the protocol.  This
	 * flag reflects whether the protocol will automatically reconnect to the
	 * server after an unplanned disconnect.
	 */
	protected boolean isAutoReconnect()
	{
		return(account.autoReconnect);
	} // protected boolean isAutoReconnect()

	/*
	 * This function sets the auto-reconnect flag for the protocol.  This is
	 * a flag that indicates if the client should reconnect after an
	 * unplanned disconnect.
	 */
	protected void setAutoReconnect(boolean autoReconnect)
	{
		account.autoReconnect = autoReconnect;
	} // protected void setAutoReconnect(boolean)

	/*
	 * This function returns the name of the client.
	 */
	public String getClientName()
	{
		return(getProtocolName() + " - " + getDisplayName());
	} // public String getClientName()

	/*
	 * This function returns the extended name for the client which
	 * includes the login ID and the nick-name.
	 */
	public String getDisplayName()
	{
		// Grab nick-name
		String nickName = getNickName();

		// Build name based on nick or no nick
		return((nickName.length() > 0) && (!nickName.equalsIgnoreCase(account.username)) ?
				nickName + " (" + account.username + ")" : account.username);
	} // public String getDisplayName()

	/*
	 * This function returns a nick-name for the client.
	 */
	protected String getNickName()
	{
		// Get nick name from client interface
		String sName = null;
		if (client != null)
			sName = client.getNickName();

		// All done
		return(sName != null ? sName : "");
	} // protected String getNickName()

	/*
	 * This function returns the current connection state.
	 */
	protected int getConnectionState()
	{
		// Based on the internal flags
		if (connecting)
			return(CONNECTING);
		else if (connected)
			return(CONNECTED);
		else
			return(NOT_CONNECTED);
	} // protected int getConnectionState()

	/*
	 * This function returns a boolean indicating whether the client
	 * is online with the server or not.
	 */
	protected boolean isOnline()
	{
		// Just check the underlying client state
		if (client == null)
			return(false);
		else
			return(client.isOnline());
	} // protected boolean isOnline()

	/*
	 * This function constructs a 24-byte crypt key from the username
	 * of the client instance.
	 */
	private byte[] buildCryptKey() throws Exception
	{
		// Start with username, its length and protocol
		String sCryptKey = account.username + account.username.length() +
						   getProtocol();

		// Double length until we have enough chars
		while (sCryptKey.length() < 24)
			sCryptKey += sCryptKey;

		// Continue building until we have at least 24
		while (sCryptKey.length() < 24)
			sCryptKey += sCryptKey;

		// Convert to byte array
		byte[] bufCharKey = sCryptKey.getBytes("utf-8");
		byte[] bufCryptKey = new byte[24];

		// Copy into key array and return
		System.arraycopy(bufCharKey, 0, bufCryptKey, 0, 24);
		return(bufCryptKey);
	} // private byte[] buildCryptKey()

	/*
	 * This function decrypts the password in the input string and returns it.
	 */
	private String decryptPassword(String sPass)
	{
		// Decode the hex string and decrypt the password
		try
		{
			byte[] bufCipherText = BitStream.decodeHexString(sPass);
			byte[] bufPassword = Toolbox.decryptData(bufCipherText,
													 buildCryptKey());
			return(new String(bufPassword));
		} // try
		catch (Exception exc) { return(""); }
	} // private String decryptPassword(String)

	/*
	 * This function encrypts the password associated with the client.
	 */
	private String encryptPassword()
	{
		// Encrypt the password and return as a hex string
		try
		{
			return(BitStream.encodeHexString(Toolbox.encryptData(getPassword().getBytes(),
																 buildCryptKey())));
		} // try
		catch (Exception exc) { return(null); }
	} // private String encryptPassword()

	/*
	 * This function connects the external client.
	 */
	protected void connect(boolean waitForOnline)
	{
		// Permission
		System.getSecurityManager().checkPermission(new QnextPermission("Universal IM connect()"));

		// Ignore everything if we're already trying
		if (connecting) return;

		// Don't connect if we're already online
		if (client.isOnline())
		{
			return;
		} // if (client.isOnline())

		// Lock ourselves and set the wantConnected flag.
		synchronized(this)
		{
			wantConnected = true;
			notifyAll();

			// Optional wait
			if (waitForOnline)
				waitForOnline(true);
		} // synchronized(this)
	} // protected void connect(boolean)

	/*
	 * This function is the opposite of connect().  It disconnects the
	 * client from the server.
	 */
	protected void disconnect()
	{
		// Permission
		System.getSecurityManager().checkPermission(new QnextPermission("Universal IM disconnect()"));

		// Ignore if already connecting
		if (connecting) return;

		// Abort all pending file transfers
		fileHandler.cancelAll();

		// Lock ourselves and set the wantConnected flag.
		synchronized(this)
		{
			wantConnected = false;
			notifyAll();
		} // synchronized(this)
	} // protected void disconnect()

	/*
	 * This function sets the status of the user in the buddy list and
	 * on the server.  If the value is zero, then the status stored in
	 * the account is left unchanged.
	 */
	protected void setStatus(int value, String message)
	{
		try
		{
			// Set the status on the server (if online)
			if (getConnectionState() != NOT_CONNECTED)
			{
				// Not used by all protocols
				if (value == STATE_ONLINE)
					message = null;

				// Set the status
				client.setStatus(value, message);
			} // if (getConnectionState() != NOT_CONNECTED)

			// If we're not disconnecting, then replace message
			if (value != STATE_OFFLINE)
			{
				// Update value in the account
				account.status = value;
				account.statusMessage = message;
			} // if (value != STATE_OFFLINE)

			// Also need to update node presentation
			clientHost.scheduleIconUpdate(this);
		} // try
		catch (Exception exc) { }
	} // protected void setStatus(int, String)

	/*
	 * This function notifies the user via a popup dialog that
	 * something has occured (that may or may not prevent us from logging
	 * in).
	 */
	private void notifyUser(boolean signedOff, String message)
	{
		// Create the notifier if not done already
		if (notifier == null)
			notifier = new ProtocolAdminDialog(clientHost.getPeerMenuAPI());

		// Pass on the message to the notifier
		notifier.showAlert(this, signedOff, message);
	} // private void notifyUser(boolean, String)

	/*
	 * This function sets the status for the client (applies to all protocols
	 * listed in the global state).
	 */
	public void setGlobalState(int status, String msg)
	{
	} // public setGlobalState(int, String)

	/*
	 * This function shows the user interface for adding a new add buddy
	 * request.
	 */
	public void showAddFriend()
	{
		// Invoke the tool event handler routine
		ToolEventHandler.showAddFriend(null, clientHost, this);
	} // public void showAddFriend()

	/*
	 * This function moves a node to the friends menu by removing the
	 * buddy and requesting it again.
	 */
	public void moveToFriends(int handle)
	{
		// Get node out
		PeerNodeWrapper peerNode = getPeerMenuApi().getNode(handle);

		// Remove if possible and add buddy back
		if (removeBuddy(peerNode, false))
		{
			// Contact protocol server and ask for buddy add
			addBuddyRequest(((ExternalPeerNode) peerNode.getPeerNodeSubscriber()).getName(),
							null, "", true);
		} // if (removeBuddy(PeerNodeWrapper, boolean))
	} // public void moveToFriends(int)

	/*
	 * This function removes a buddy from the buddy list.
	 */
	public void removeFriend(int handle, boolean saveData)
	{
		// Get node out and remove
		removeBuddy(getPeerMenuApi().getNode(handle), saveData);
	} // public void removeFriend(int, boolean)

	/*
	 * This function removes a buddy from the list.
	 */
	private boolean removeBuddy(PeerNodeWrapper peerNode, boolean saveData)
	{
		// Get node out
		ExternalPeerNode buddyNode = (ExternalPeerNode) peerNode.getPeerNodeSubscriber();

		// Remove from all groups - do this first, to insure lack of side
		// effect
		Enumeration en = client.getBuddyList().getAllGroupsForBuddy(buddyNode.getName());
		while (en.hasMoreElements())
		{
			// Get group
			try
			{
				String sGroup = (String) en.nextElement();
				client.removeBuddy(buddyNode.getName(), sGroup);
			} // try
			catch (Exception exc)
			{
				exc.printStackTrace();
				return(false);
			} // catch (Exception)
		} // while (en.hasMoreElements())

		// Remove local buddy record from the registry
		buddyRegistry.removeFriend(buddyNode);

		// Remove local display name if available
		LocalDisplayName localName = clientHost.displayList.find(getProtocol(),
																 getLoginName(),
																 buddyNode.getName());
		if (localName != null)
			clientHost.displayList.remove(localName);

		// Remove local options
		LocalOptions localOptions = clientHost.optionList.find(getProtocol(),
															   getLoginName(),
															   buddyNode.getName());
		if (localOptions != null)
			clientHost.optionList.remove(localOptions);

		// Send data update back out to the server
		if (saveData)
			sendConfigToServer();

		// Must return success
		return(true);
	} // private boolean removeBuddy(PeerNodeWrapper, boolean)

	/*
	 * This function adds a buddy node to the buddy list and delivers any
	 * pending events to it.
	 */
	private void addBuddyNode(ExternalPeerNode buddyNode)
	{
		// Just add this object to the registry
		buddyRegistry.addFriend(buddyNode);

		// Deliver all pending incoming events
		clientHost.deliverPendingEvents(buddyNode);
	} // private void addBuddyNode(ExternalPeerNode)

	/*
	 * This function renames a local group for the buddies in it.
	 */
	protected void renameGroup(String oldGroup, String newGroup)
	{
		// Have the buddy registry do it
		buddyRegistry.renameGroup(oldGroup, newGroup);
	} // protected void renameGroup(String, String)

	/*
	 * This function sends an authorization to the specified buddy as a
	 * result of a buddy authorization request.
	 */
	protected void grantAuthorization(AuthorizationReceived buddy)
	{
		// Make sure we were passed
		if (buddy == null) return;

		// Create a buddy acceptance for the server
		try
		{
			// Build message
			IMessage moBuddy = IMessageFactory.factory(5,
													   client, buddy.getUser(),
													   "");

			// Send and update status
			if (client.sendMessage(moBuddy))
				buddy.setStatus(AuthorizationReceived.STATUS_ACCEPTED);
		} // try
		catch (Exception exc)
		{
			exc.printStackTrace();
		} // catch (Exception)
	} // protected void grantAuthorization(AuthorizationReceived)

	/*
	 * This function denies authorization for a pending buddy authorization
	 * request.
	 */
	protected void denyAuthorization(AuthorizationReceived buddy)
	{
		// Make sure we were passed
		if (buddy == null) return;

		// Create a buddy denial for the server
		try
		{
			// Build message
			IMessage moBuddy = IMessageFactory.factory(6,
													   client, buddy.getUser(),
													   "");

			// Send and update status
			if (client.sendMessage(moBuddy))
				buddy.setStatus(AuthorizationReceived.STATUS_DENIED);
		} // try
		catch (Exception exc)
		{
			exc.printStackTrace();
		} // catch (Exception)
	} // protected void denyAuthorization(AuthorizationReceived)

	/*
	 * This function adds the specified buddy if needed and records an
	 * authorization request sent to them.
	 */
	protected int addBuddyRequest(String name, String alias, String requestText,
								  boolean onlineAdd)
	{
		// Create new buddy object for caller (may already be a buddy)
		try
		{
			// Can't add ourselves...
			if (name.equalsIgnoreCase(getLoginName()))
				return(ADD_SELF);

			// Add the buddy in the background if not present
			if (!isBuddyPresent(name))
			{
				new BackgroundTask(("Add Buddy: " + client.getName() + ": " + name),
								   true)
				{
					public void performTask()
					{
						// Have the client add the identifier
						try
						{
							// Add buddy
							if (client.addBuddy(name, null, "General"))
							{
								// Get buddy out
								IBuddy buddy = client.getBuddyList().getBuddyInGroup("General", name);
								if (buddy != null)
								{
									// Create a node for the buddy
									ExternalPeerInfo buddyInfo = new ExternalPeerInfo(buddy.getName(), buddy.getNickName(),
																					  buddy.getGroup(), buddy.getStatus(),
																					  buddy.getProperty(JABBER_RESOURCE_NAME));
									ExternalPeerNode externalNode = new ExternalPeerNode(ExternalClient.this, buddyInfo,
																						 true, alias);
									addBuddyNode(externalNode);
								} // if (buddy != null)

								// Update the server
								sendConfigToServer();
							} // if (added)
						} // try
						catch (Throwable t) { t.printStackTrace(); }
					} // public void performTask()
				}.start();
			} // if (!isBuddyPresent(name))
			else if (onlineAdd)
				return(ADD_EXISTS);

			// See if we've already requested authorization
			AuthorizationSent auth = sentAuthorizations.findActiveByUser(name);
			if (auth != null)
			{
				// See if we should allow
				if (!auth.canRequest())
					return(ADD_REQUEST_CAP);
			} // if (auth != null)
			else
			{
				// Add a new authorization object to the list
				auth = new AuthorizationSent(name, requestText);
				sentAuthorizations.addSent(auth);
			} // else

			// Update the count
			auth.setRequestCount(auth.getRequestCount() + 1);

			// Display the sent authorization if the screen is present
			if (ToolEventHandler.authorization != null)
			{
				ToolEventHandler.authorization.onSentChanged(this);
				ToolEventHandler.authorization.onSentAdded(this, auth);
			} // if (ToolEventHandler.authorization != null)

			// Success
			return(ADD_SUCCESS);
		} // try
		catch (Exception exc)
		{
			exc.printStackTrace();
			return(ADD_FAILED);
		} // catch (Exception)
	} // protected int addBuddyRequest(String, String, String, boolean)

	/*
	 * This function encodes the message text before adding it to the message
	 * being sent.
	 */
	protected String encodeMessageText(String messageText)
	{
		return(messageText);
	} // protected String encodeMessageText(String)

	/*
	 * This function sends a message to the specified buddy.
	 */
	public void sendMessage(String buddyName, String message,
							boolean asynch)
	{
		// Construct the thread
		ExternalClient.MessageThread messageThread = new ExternalClient.MessageThread(buddyName, message);
		if (asynch)
			messageThread.start();
		else
			messageThread.run();
	} // public void sendMessage(String, String, boolean)

	/*
	 * This function sends a typing notification to the specified buddy
	 * via a peer node.
	 */
	public void sendTyping(PeerNodeWrapper destNode, boolean typing)
	{
		new TypingThread(destNode, typing).start();
	} // public void sendTyping(PeerNodeWrapper, boolean)

	/*
	 * This is the callback for the typing timer - we'll only broadcast
	 * that this user is not typing at this point.  We track when the
	 * last notification was received, and only broadcast that they are
	 * no longer typing if it's been at least 6 seconds since the last
	 * typing notification.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Get last timestamp and see if we've been at least 6 seconds
		Long lastTyping = (Long)lastTypingTimes.get(e.getActionCommand());
		if (lastTyping != null)
		{
			// See if we've expired
			if ((System.currentTimeMillis() - lastTyping.longValue()) >= TYPING_DELAY_MS)
				setTyping(e.getActionCommand(), false);
		} // if (lastTyping != null)
	} // public void actionPerformed(ActionEvent)

	/*
	 * This function broadcasts that the specified buddy in the node list is
	 * typing so we can get updated to the screen.
	 */
	private void setTyping(String buddyName, boolean typing)
	{
		ExternalPeerNode buddyNode = buddyRegistry.getFriend(buddyName);
		if (buddyNode != null)
		{
			// Call typing method on the processor
			((MessageNode) getPeerMenuApi().getPeerNodeMenu("Instant Message")).
					processTyping(buddyNode.getNode(), typing);

			// If we're typing, then start counting times
			if (typing)
			{
				// Capture the time
				lastTypingTimes.put(buddyName, System.currentTimeMillis());

				// Set up timer to expire
				Timer timer = new Timer(TYPING_DELAY_MS, this);
				timer.setActionCommand(buddyName);
				timer.setRepeats(false);
				timer.start();
			} // if (typing)
		} // if (buddyNode != null)
	} // private void setTyping(String, boolean)

	/*
	 * This function formats the message text for insertion into the room
	 * window.  This should encompass any protocol-specific conversions we
	 * may need to deal with (smilies, etc...).
	 */
	protected String formatMessageText(String message)
	{
		return(message);
	} // protected String formatMessageText(String)

	/*
	 * This function normalizes the name of a buddy based on that buddy's
	 * protocol type.
	 */
	protected String normalizeName(String userName)
	{
		return(userName);
	} // protected String normalizeName(String)

	/*
	 * This function locates the peer node associated with the specified
	 * user.  If they do not already exist, then they are created.
	 */
	protected ExternalPeerNode findOrCreateNode(String user)
	{
		ExternalPeerNode peerNode = buddyRegistry.getFriend(normalizeName(user));
		MessageNode messageNode = (MessageNode)
				getPeerMenuApi().getPeerNodeMenu("Instant Message");
		if (peerNode == null)
		{
			// See if we can create a node for this guy
			if (!messageNode.getAllowVisitors())
				return(null);

			// Exists only as a phantom node
			ExternalPeerInfo buddyInfo = new ExternalPeerInfo(normalizeName(user),
															  normalizeName(user),
															  "General", STATE_ONLINE, null);
			peerNode = new ExternalPeerNode(this, buddyInfo, false, null);
			addBuddyNode(peerNode);
		} // if (peerNode == null)

		// All done
		return(peerNode);
	} // protected ExternalPeerNode findOrCreateNode(String)

	/*
	 * This function handles an incoming instant message to the node.
	 */
	private boolean handleInstantMessage(final IMessage message)
	{
		// Verify thread
		Skin.validateThread();

		// Turn off typing indication if present
		setTyping(normalizeName(message.getSender()), false);

		// Allocate a message wrapper to store the event
		MessageNode messaging = (MessageNode)
				getPeerMenuApi().getPeerNodeMenu("Instant Message");
		MessageWrapper nodeEvent = new MessageWrapper(formatMessageText(message.getMessage().trim()),
													  1,
													  0, 0L,
													  false, 0, null);

		// Configure the time
		nodeEvent.messageTime = message.getTimeStamp();
		if (nodeEvent.messageTime == null)
			MessageTypes.stampMessageTime(nodeEvent);

		// Handle the incoming message
		ExternalPeerNode fromNode = findOrCreateNode(message.getSender());
		if (fromNode == null)
			return(false);

		nodeEvent.message = messaging.processInstantMessage(fromNode.getNode(), false).
								wrapLinks(nodeEvent.message);

		// Send the event over the system event service
		NodeEvent event = new NodeEvent(messaging, nodeEvent,
										fromNode.getNode().getUID());
		messaging.processIncoming(fromNode.getNode());

		// Play the sound if required and permitted
		boolean bSound = messaging.getPlaySound();
		if (bSound)
			bSound = messaging.isSoundRequired(fromNode.getNode().getUID());
		if (bSound)
			SoundEffects.play("Instant Message");

		// Post the event
		getPeerMenuApi().addEvent(event);

		// Update the node list
		messaging.nodeUpdate(fromNode.getNode().getUID(), true);

		// All done
		return(true);
	} // private boolean handleInstantMessage(final IMessage)

	/*
	 * This function handles an incoming authorization request.
	 */
	private void handleAuthorizationRequest(IMessage message)
	{
		// Create a new message record and store to list
		AuthorizationReceived buddy =
				new AuthorizationReceived(normalizeName(message.getSender()),
										  "", message.getMessage());
		receivedStore.add(buddy);

		// Play sound
		SoundEffects.play(AUTHORIZATION_SOUND_NAME);

		// Pass the item to the display or queue for later display
		if (ToolEventHandler.authorization != null)
		{
			ToolEventHandler.authorization.onReceivedChanged(this);
			ToolEventHandler.authorization.alertReceived(this);
			if ((ToolEventHandler.authorization.getClient() == this) &&
				(ToolEventHandler.authorization.isShowing()))
			{
				return;
			} // if ((getClient() == this) && (isShowing()))
		} // if (ToolEventHandler.authorization != null)

		// Must not be added yet - put in the queue list
		authorizePrompts.enqueue(new AuthorizeMessage(this, "", buddy));
	} // private void handleAuthorizationRequest(IMessage)

	/*
	 * This function handles a server notice received from the remote
	 * protocol server.
	 */
	private void handleServerNotice(boolean signedOff, String notice)
	{
		// Start disconnect interval if required
		if (signedOff)
		{
			// Capture time and stop reconnective attempts
			lastDisconnectTime = System.currentTimeMillis();
			cancelReconnect();
		} // if (signedOff)

		// Display the notice to the user
		notifyUser(signedOff, notice);
	} // private void handleServerNotice(boolean, String)

	/*
	 * This function handles an administrative message incoming from the
	 * server.
	 */
	public void adminMessage(final IClient client, final IMessage message)
	{
		Toolbox.invokeLater(new Runnable()
		{
			public void run()
			{
				// Based on message type
				if ((message.getType() == 99) ||
					(message.getType() == 98))
				{
					// Handle server notices (such as shutdown warnings and such)
					handleServerNotice(message.getType() == 99,
									   message.getMessage());
				} // if ((message.getType() == 99) || (message.getType() == 98))
				else
				{
					// Trace message if flag set
					if (getPeerMenuApi().hasDebugToken("protocol"))
					{
						System.out.println("Admin Msg: " + getClientName() + " : " +
										   message.getMessage() + " : " + message.getType());
					} // if (getPeerMenuApi().hasDebugToken("protocol"))
				} // else
			} // public void run()
		});
	} // public void adminMessage(IClient, IMessage)

	/*
	 * This function handles a notification that we have disconnected from
	 * the server.
	 */
	public void connectionLost(final IClient client, final String reason)
	{
		Toolbox.invokeLater(new Runnable()
		{
			public void run()
			{
				// Trap two calls
				if (!connected) return;

				// May need to pop up the user disconnected dialog
				if (reason.toUpperCase().startsWith("USER BOOTED"))
					handleServerNotice(true, reason);

				// Message if token is set
				if (getPeerMenuApi().hasDebugToken("protocol"))
					System.out.println("Connection lost to server: " + getClientName() + " : " + reason);

				// Reset connection state and the node state
				connected = false;
				clientHost.scheduleIconUpdate(ExternalClient.this);

				// Update authorization
				if (ToolEventHandler.authorization != null)
					ToolEventHandler.authorization.onClientRemoved(ExternalClient.this);
				if (ToolEventHandler.authorizationView != null)
					ToolEventHandler.authorizationView.clientDisconnected(ExternalClient.this);

				// Clear buddies
				buddyRegistry.clear();

				// Recreate the underlying client object
				createClient(ExternalClient.this);

				// Schedule auto-reconnect if necessary
				scheduleReconnect();
			} // public void run()
		}); // Toolbox.invokeLater(new Runnable())
	} // public void connectionLost(IClient, String)

	/*
	 * This function is the callback for incoming buddy list entries (that is, entries
	 * that were on the client's buddy list when it signed on).
	 */
	public void incomingBuddy(final IClient client, final IBuddy buddy)
	{
		// Cannot pass a null buddy
		final ExternalClient owner = this;
		if (buddy == null) return;

		// Defer further processing via invokeLater
		Toolbox.invokeLater(new Runnable()
		{
			public void run()
			{
				// Copy out info
				ExternalPeerInfo buddyInfo =
						new ExternalPeerInfo(buddy.getName(), buddy.getNickName(),
											 buddy.getGroup(), buddy.getStatus(),
											 buddy.getProperty(JABBER_RESOURCE_NAME));
				ExternalPeerNode peerNode = buddyRegistry.getFriend(buddyInfo.getName());
				if (peerNode == null)
				{
					peerNode = new ExternalPeerNode(owner, buddyInfo, true, null);
					addBuddyNode(peerNode);

					// Fix up events if necessary
					if (buddyInfo.getStatusCode() != STATE_OFFLINE)
						getPeerMenuApi().setNodeOnline(peerNode.getNode().getUID(), true);
				} // if (peerNode == null)
				else
				{
					// Update online state if available
					boolean changed = false;
					if (!peerNode.isOnline())
					{
						if (buddyInfo.getStatusCode() != STATE_OFFLINE)
						{
							getPeerMenuApi().setNodeOnline(peerNode.getNode().getUID(), true);
							changed = true;
						} // if (buddyInfo.getStatusCode() != STATE_OFFLINE)
					} // if (!peerNode.isOnline())
					else if (buddyInfo.getStatusCode() == STATE_OFFLINE)
					{
						getPeerMenuApi().setNodeOnline(peerNode.getNode().getUID(), false);
						changed = true;
					} // else if (buddyInfo.getStatusCode() == STATE_OFFLINE)

					// Clear a pending authorization if required
					if (buddyInfo.getStatusCode() != STATE_OFFLINE)
					{
						AuthorizationSent auth = sentAuthorizations.findActiveByUser(buddyInfo.getName());
						if ((auth != null) && (auth.isActive()))
						{
							auth.setStatus(AuthorizationSent.STATUS_ACCEPTED);
							if (ToolEventHandler.authorization != null)
								ToolEventHandler.authorization.onSentChanged(owner);
						} // if ((auth != null) && (auth.isActive()))
					} // if (buddyInfo.getStatusCode() != STATE_OFFLINE)

					// Update the info on the node
					peerNode.updateInfo(buddyInfo);

					// Broadcast a friends list event for the node
					clientHost.getPeerMenuAPI().
							postEvent(new FriendEvent(peerNode.getNode().getUID(),
													  7));

					// Update the node presentation with the file transfer handler
					if (changed)
					{
						// Cast handler
						TransferNode transferNode = (TransferNode)
								getPeerMenuApi().getPeerNodeMenu("File Transfer");
						transferNode.nodeUpdate(peerNode.getNode().getUID(), false);
					} // if (changed)
				} // else
			} // public void run()
		});
	} // public void incomingBuddy(IClient, IBuddy)

	/*
	 * This function is the callback for incoming messages received from the server.
	 */
	public void incomingMessage(final IClient client, final IMessage message)
	{
		Toolbox.invokeLater(new Runnable()
		{
			public void run()
			{
				// Delegate processing based on type
				switch (message.getType())
				{
					case 0:
					case 1:
					case 2:
						handleInstantMessage(message);
						break;

					case 6:
					{
						// Our request was denied: the sent list shows it
						AuthorizationSent auth = sentAuthorizations.findActiveByUser(normalizeName(message.getSender()));
						if (auth != null)
						{
							auth.setStatus(AuthorizationSent.STATUS_DENIED);
							if (ToolEventHandler.authorization != null)
								ToolEventHandler.authorization.onSentChanged(ExternalClient.this);
						} // if (auth != null)
						break;
					}

					case 7:
						handleAuthorizationRequest(message);
						break;

					case 10:
					case 11:
						// Set typing indicator for the node
						setTyping(normalizeName(message.getSender()), message.getType() ==
																			10);
						break;

					default:
						// Trace message if flag set
						if (getPeerMenuApi().hasDebugToken("protocol"))
						{
							System.out.println("Standard Msg (" + message.getType() + "): " + getClientName() + " : " +
											   message.getMessage());
							System.out.println("From '" + normalizeName(message.getSender()) + "' to '" + message.getRecipient() + "'");
						} // if (getPeerMenuApi().hasDebugToken("protocol"))
						break;
				} // switch (message.getType())
			} // public void run()
		});
	} // public void incomingMessage(IClient, IMessage)

	/*
	 * This function writes out just the fields to the XML file.
	 */
	protected void writeXmlFields(StringBuffer serializedForm)
	{
		serializedForm.append("<" + MessageSettings.TAG_NAMES[MessageSettings.TAG_ID] + ">" + getProtocol() + "</" +
							  MessageSettings.TAG_NAMES[MessageSettings.TAG_ID] + ">");
		serializedForm.append("<" + MessageSettings.TAG_NAMES[MessageSettings.TAG_USERNAME] + ">" +
							  Utility.xmlEncode(getLoginName()) + "</" +
							  MessageSettings.TAG_NAMES[MessageSettings.TAG_USERNAME] + ">");
		serializedForm.append("<" + MessageSettings.TAG_NAMES[MessageSettings.TAG_PASSWORD] + ">" +
							  Utility.xmlEncode(encryptPassword()) +
							  "</" + MessageSettings.TAG_NAMES[MessageSettings.TAG_PASSWORD] +
							  ">");
		serializedForm.append("<" + MessageSettings.TAG_NAMES[MessageSettings.TAG_CONNECT] +
							  ">" + account.autoLogin + "</" + MessageSettings.TAG_NAMES[MessageSettings.TAG_CONNECT] + ">");
		serializedForm.append("<" + MessageSettings.TAG_NAMES[MessageSettings.TAG_RECONNECT] +
							  ">" + account.autoReconnect + "</" + MessageSettings.TAG_NAMES[MessageSettings.TAG_RECONNECT] + ">");

		// Add last known state
		serializedForm.append("<" + MessageSettings.TAG_NAMES[MessageSettings.TAG_STATE] +
							  ">" + account.status + "</" + MessageSettings.TAG_NAMES[MessageSettings.TAG_STATE] + ">");
	} // protected void writeXmlFields(StringBuffer)

	/*
	 * This function wraps the written fields in an entry tag.
	 */
	protected void writeXmlWrapped(StringBuffer serializedForm)
	{
		serializedForm.append("<" + MessageSettings.TAG_NAMES[MessageSettings.TAG_PROTOCOL] + ">");
		writeXmlFields(serializedForm);
		serializedForm.append("</" + MessageSettings.TAG_NAMES[MessageSettings.TAG_PROTOCOL] + ">");
	} // protected void writeXmlWrapped(StringBuffer)

	/*
	 * This function waits until the get online status returns the
	 * specified value.  The wait is based on the interval amount.
	 * If the value is not returned in the time-out period, then the
	 * function will return false.
	 */
	private boolean waitForOnline(boolean onlineState)
	{
		// Allocate start time
		long startTime = System.currentTimeMillis();

		// Synch on ourselves (so we don't miss changes)
		synchronized(this)
		{
			// Loop until success or failure
			while (client.isOnline() != onlineState)
			{
				// Jabber gets a shorter timeout when going offline
				if (!onlineState && (client.getProtocol() == JABBER))
				{
					if ((System.currentTimeMillis() - startTime) > JABBER_SETTLE_MS)
						return(false);
				} // if (!onlineState && (client.getProtocol() == JABBER))

				// See if we've timed out
				if ((System.currentTimeMillis() - startTime) > CONNECT_TIMEOUT_MS)
					return(false);

				// Wait for a little
				try { wait(WAIT_INTERVAL_MS); } catch (InterruptedException exc) { }
			} // while (client.isOnline() != onlineState)

			// Must be success
			return(true);
		} // synchronized(this)
	} // private boolean waitForOnline(boolean)

	/*
	 * This function copies the buddy list from the global buddies
	 * to the peer nodes associated with the protocol server.  We
	 * will only add new nodes and we won't remove existing nodes.
	 */
	private void syncBuddyList()
	{
		// Get the buddies from the underlying client
		Toolbox.invokeAndWait(new Runnable()
		{
			public void run()
			{
				// Enumerate the groups
				Enumeration enGroups = client.getBuddyList().getListOfGroups();
				while (enGroups.hasMoreElements())
				{
					// Get group out
					String sGroup = (String) enGroups.nextElement();
					Enumeration enBuddies = client.getBuddyList().getBuddiesInGroup(sGroup);
					while (enBuddies.hasMoreElements())
					{
						// See if we have this buddy
						IBuddy buddy = (IBuddy) enBuddies.nextElement();
						ExternalPeerNode buddyNode = buddyRegistry.getFriend(buddy.getName());
						if (buddyNode == null)
						{
							// Add node to the collection
							ExternalPeerInfo buddyInfo = new ExternalPeerInfo(buddy.getName(), buddy.getNickName(),
																			buddy.getGroup(), buddy.getStatus(),
																			buddy.getProperty(JABBER_RESOURCE_NAME));
							ExternalPeerNode newNode = new ExternalPeerNode(ExternalClient.this, buddyInfo,
																				 true, null);
							addBuddyNode(newNode);
						} // if (buddyNode == null)
					} // while (enBuddies.hasMoreElements())
				} // while (enGroups.hasMoreElements())
			} // public void run()
		});
	} // private void syncBuddyList()

	/*
	 * This function is the "connect" method invoked to establish
	 * the actual connection with the server.
	 */
	private synchronized boolean login()
	{
		// Try to perform the underlying client connect all at once
		try
		{
			// Put the buddy list on the global buddies
			syncBuddyList();

			// Set connection state
			connecting = true;
			clientHost.scheduleIconUpdate(this);

			// Just bag if account not set
			if (client == null)
				return(false);

			// Connect to the server - may fail if login and password not set
			if (!connectClient())
			{
				return(false);
			} // if (!connectClient())

			// Wait for us to achieve online status
			if (!waitForOnline(true))
			{
				return(false);
			} // if (!waitForOnline(true))

			// Set online state
			connected = true;
			cancelReconnect();
			return(true);
		} // try
		finally
		{
			// Reset connection state
			connecting = false;
			clientHost.scheduleIconUpdate(this);
		} // finally
	} // private synchronized boolean login()

	/*
	 * This function disconnects the client from the server and
	 * shuts it down.
	 */
	protected synchronized void shutdown()
	{
		// If client was set
		if ((client != null) && (!shuttingDown))
		{
			// Flag that we've started to shutdown
			shuttingDown = true;

			// Shutdown prompting
			authorizePrompts.stopFlashing();

			// Disconnect
			disconnect();

			// Wait for offline
			waitForOnline(false);
		} // if ((client != null) && (!shuttingDown))
	} // protected synchronized void shutdown()

	/*
	 * This function returns a boolean indicating whether the specified
	 * buddy name is present in our buddy list.
	 */
	protected boolean isBuddyPresent(String buddyName)
	{
		// Always check with the client to be safe
		return(client.getBuddyList().getGroupCountForBuddyName(buddyName) > 0);
	} // protected boolean isBuddyPresent(String)

	/*
	 * This function sends the client data out to the server, using whatever
	 * routine is appropriate for the IM network being serviced.
	 */
	protected boolean sendConfigToServer()
	{
		// Cast out
		try
		{
			// Based on protocol
			if (client.getProtocol() == ExternalClient.ICQ)
				((IIcqClient) client).sendConfigToServer();
			else if (client.getProtocol() == ExternalClient.AIM)
				((IAimClient) client).sendConfigToServer();
			else if (client.getProtocol() == ExternalClient.JABBER)
				((IJabberClient) client).sendConfigToServer();
			return(true);
		} // try
		catch (Exception exc)
		{
			exc.printStackTrace();
			return(false);
		} // catch (Exception)
	} // protected boolean sendConfigToServer()

	/*
	 * This routine sets up the reconnection thread - but only if the auto
	 * reconnect flag set for the protocol says that we should.
	 */
	private void scheduleReconnect()
	{
		// Bag if we're not to auto-reconnect
		if (!isAutoReconnect())
			return;

		// Verify that we should reconnect
		if (!wantConnected)
			return;

		// Bag if a reconnect is already running
		if (reconnector != null)
			return;

		// Make sure we're past the disconnect window
		if ((System.currentTimeMillis() - lastDisconnectTime) < RECONNECT_DELAY_MS)
			return;

		// Invoke the reconnector
		reconnector = new ReconnectThread();
		reconnector.start();
	} // private void scheduleReconnect()

	/*
	 * This routine cancels the reconnect thread if it is running.
	 */
	private void cancelReconnect()
	{
		// Cancel if required
		if (reconnector != null)
			reconnector.cancel();
		reconnector = null;
	} // private void cancelReconnect()

	/*
	 * The main body of the client code.  This runs as its own thread and
	 * connects or disconnects the client whenever the requested connection
	 * state changes.
	 */
	public synchronized void run()
	{
		// Run all night long
		for (;;)
		{
			// Bag if no client
			if (client == null)
			{
				if (clientHost.getPeerMenuAPI().hasDebugToken("protocol"))
					System.out.println("No client instance - client aborting: " + getClientName());
				return;
			} // if (client == null)

			synchronized(this)
			{
				// Wait for online state to change
				while ((wantConnected == client.isOnline()) && (!shuttingDown))
				{
					try { wait(); } catch (InterruptedException exc) { }
				} // while

				// Message if token is set
				if ((wantConnected != client.isOnline()) &&
					(clientHost.getPeerMenuAPI().hasDebugToken("protocol")))
				{
					System.out.println("Change in connection status request: " + getClientName() + " set to " + wantConnected);
				} // if (clientHost.getPeerMenuAPI().hasDebugToken("protocol"))
			} // synchronized(this)

			// Handle condition where we want to connect to the server
			if (wantConnected)
			{
				// Login to the server
				if (!login())
				{
					if (clientHost.getPeerMenuAPI().hasDebugToken("protocol"))
						System.out.println("Connection failed for: " + getClientName());
					wantConnected = false;
					continue;
				} // if (!login())

				// Set custom status - necessary for most protocols
				setStatus(account.status, account.statusMessage);
				if (clientHost.getPeerMenuAPI().hasDebugToken("protocol"))
					System.out.println("Connected: " + getClientName());
			} // if (wantConnected)
			else
			{
				// And log out if we aren't to be connected
				if (client.isOnline())
				{
					try { client.disconnect(); } catch (Exception exc) { exc.printStackTrace(); }
					waitForOnline(false);
					if (clientHost.getPeerMenuAPI().hasDebugToken("protocol"))
						System.out.println("Disconnected: " + getClientName());

					// MSN and Jabber need the disconnect event raised by hand
					if (client.getProtocol() == ExternalClient.MSN)
						connectionLost(this.client, "Manual Disconnect");
					else if (this.client.getProtocol() == ExternalClient.JABBER)
						connectionLost(this.client, "Manual Disconnect");
				} // if (client.isOnline())

				// If we're shutting down, then break
				if (shuttingDown)
				{
					// Update accounts and authorization
					clientHost.getPeerMenuAPI().
							setInstanceData(getReceivedKey(), receivedStore, false);
					clientHost.getPeerMenuAPI().
							setInstanceData(getSentKey(), sentAuthorizations, false);
					clientHost.getPeerMenuAPI().
							setInstanceData(getServerKey(), authorizePrompts, false);

					// Notify ourselves for those waiting on shutdown
					synchronized(this) { notifyAll(); }

					// All done
					return;
				} // if (shuttingDown)
			} // else
		} // for (;;)
	} // public synchronized void run()

	/*
	 * This class manages reconnection of the client.  We first delay for a certain period
	 * of time, and then try to reconnect.  After the first attempt the delay is
	 * lengthened.
	 */
	private class ReconnectThread extends Thread
	{
		// Flag indicating that we've been canceled
		private boolean cancelled = false;

		/************************** Constructor **************************/
		/*
		 * The constructor just creates the thread from the client and
		 * runs it as a daemon.
		 */
		public ReconnectThread()
		{
			// Create base object as a thread
			super(ExternalProtocolManager.getThreadGroup(), "External Client Reconnector: " + account.username);
			setDaemon(true);
		} // public ReconnectThread()
		/*****************************************************************/

		/*
		 * This function cancels the thread.
		 */
		public synchronized void cancel()
		{
			cancelled = true;
			notifyAll();
		} // public synchronized void cancel()

		/*
		 * This function checks to see if this thread should run or not.
		 */
		private boolean shouldStop()
		{
			return((shuttingDown) || (cancelled) || (getConnectionState() != NOT_CONNECTED));
		} // private boolean shouldStop()

		/*
		 * This function sleeps the thread for a period of time, but
		 * the sleep can be cut short by cancelling the thread.
		 */
		private void sleepFor(long delay)
		{
			synchronized(this)
			{
				// Sleep for the given delay
				try
				{
					wait(delay);
				} // try
				catch (InterruptedException exc) { }
			} // synchronized(this)
		} // private void sleepFor(long)

		/*
		 * Thread automation method.
		 */
		public void run()
		{
			// Set the initial delay
			long delay = RECONNECT_DELAY_MS;

			// Message if token is set
			if (clientHost.getPeerMenuAPI().hasDebugToken("protocol"))
				System.out.println("Reconnect start: " + account.username);

			// Loop until done
			while (!shouldStop())
			{
				// Wait for a time
				sleepFor(delay);

				// Stop the thread if we don't want a reconnect
				if (shouldStop())
					break;

				// Message if token is set
				if (clientHost.getPeerMenuAPI().hasDebugToken("protocol"))
					System.out.println("Reconnection attempt: " + account.username);

				// Perform the reconnection and increase the delay
				delay = RECONNECT_MAX_DELAY_MS;
				connect(true);
			} // while (!shouldStop())

			// Message if token is set
			if (clientHost.getPeerMenuAPI().hasDebugToken("protocol"))
				System.out.println("Reconnect end: " + account.username);
		} // public void run()
	} // private class ReconnectThread extends Thread

	/*
	 * This class sends messages out in an asynchronous thread.
	 */
	private class MessageThread extends Thread
	{
		// Internal properties
		private String buddyName;
		private String messageText;

		/********************* Constructor ************************/
		/*
		 * The constructor just copies stuff locally
		 */
		public MessageThread(String buddyName, String messageText)
		{
			super(ExternalProtocolManager.getThreadGroup(),
				  "Protocol Server Asynchronous Message Pump");
			this.buddyName = buddyName;
			this.messageText = messageText;
		} // public MessageThread(String, String)
		/**********************************************************/

		/*
		 * This function sends a message out to the buddy name passed to the
		 * constructor.
		 */
		public void run()
		{
			// Have the client create the message and send it
			try
			{
				// Build up message
				IMessage message = IMessageFactory.factory(0,
														   client, buddyName,
														   encodeMessageText(messageText));
				client.sendMessage(message);
			} // try
			catch (Exception exc)
			{
				exc.printStackTrace();
			} // catch (Exception)
		} // public void run()
	} // private class MessageThread extends Thread

	/*
	 * This class is a clone of the message thread, except that it sends
	 * a typing message out.
	 */
	private class TypingThread extends Thread
	{
		// Internal properties
		private PeerNodeWrapper peerNode;
		private boolean typing;

		/********************* Constructor ************************/
		/*
		 * This constructor copies the properties locally.
		 */
		public TypingThread(PeerNodeWrapper peerNode, boolean typing)
		{
			super(ExternalProtocolManager.getThreadGroup(),
				  "Protocol Server Asynchronous Typing Message Pump");
			this.peerNode = peerNode;
			this.typing = typing;
		} // public TypingThread(PeerNodeWrapper, boolean)
		/**********************************************************/

		/*
		 * This function sends the typing message.
		 */
		public void run()
		{
			// Make sure we aren't offline
			if (!peerNode.isOnline())
				return;

			// Send the typing message
			try
			{
				// Get the buddy node
				ExternalPeerNode buddy = (ExternalPeerNode) peerNode.getPeerNodeSubscriber();

				// Build the object and send to the server
				IMessage typingMessage =
						IMessageFactory.factory(typing ? 10 : 11,
												client, buddy.getName(), "");

				// Only send once a message has been sent on this client
				if (client.numberOfMessagesSent() > 0)
					client.sendMessage(typingMessage);
			} // try
			catch (Exception exc)
			{
				exc.printStackTrace();
			} // catch (Exception)
		} // public void run()
	} // private class TypingThread extends Thread
} // class ExternalClient extends Thread
