/*
 * Specializes the external client for Google accounts, which report the Jabber protocol id
 * together with a Google subtype and fixed server settings. It trims the resource suffix from
 * contact names and appends Jabber profile fields when writing account XML. It also supplies skin
 * icons, status strings and menu items, with icons loaded lazily into static fields shared by
 * every Google client. Unlike AIM, it has a busy status with its own text, icons and global state.
 */
package qnext.peernode.message.external;

import com.qnext.skin.InstanceMenu;
import com.qnext.skin.Skin;

import javax.swing.ImageIcon;

public final class ExternalClientGoogle extends ExternalClient {

	/**
	 * Port 5223 with secure transport both used and required.
	 */
	public static final String SERVER = "talk.google.com";
	public static final int PORT = 5223;
	public static final boolean USE_SECURE = true;
	public static final boolean REQUIRE_SECURE = true;
	public static final boolean USE_XMPP = false;

	public static int getClientProtocol() {
		return JABBER;
	}

	public static String getClientProtocolName() {
		return "Google";
	}	
	
	private static ImageIcon accountOnlineIcon = null;
	private static ImageIcon accountOfflineIcon = null;
	private static ImageIcon accountConnectingIcon = null;
	private static ImageIcon accountAwayIcon = null;
	private static ImageIcon accountInvisibleIcon = null;
	private static ImageIcon accountBusyIcon = null;

	private static ImageIcon stateOnlineIcon = null;
	private static ImageIcon stateOfflineIcon = null;
	private static ImageIcon stateAwayIcon = null;
	private static ImageIcon stateBusyIcon = null;
	private static ImageIcon stateInvisibleIcon = null;
	
	protected ExternalClientGoogle(ExternalProtocolManager manager, ProtocolAccount profile, boolean legacyAccount) {
		super(manager, profile, legacyAccount);
	}
	
	/**
	 * Lets code that sees only the JABBER protocol id tell these accounts apart;
	 * ExternalMessageHandler uses this subtype to turn file transfer off.
	 */
	@Override
	public int getSubtype() {
		return ProtocolAccount.TYPE_GOOGLE;
	}

	// Strips the resource part after '/' from the name
	@Override
	protected String normalizeName(String name) {
		int end = name.indexOf('/');
		return (end >= 0) ? name.substring(0, end) : name;
	}

	/**
	 * Writes the base fields first, then reuses ExternalClientJabber's profile XML writer on this
	 * client's config.
	 */
	@Override
	protected void writeXmlFields(StringBuffer buff) {
		super.writeXmlFields(buff);
		ExternalClientJabber.appendProfileXml(buff, getConfig());
	}

	/**
	 * CONNECTED and CONNECTING each have their own image; every other state, including
	 * NOT_CONNECTED, gets the offline image.
	 */
	protected static ImageIcon getAccountIcon(int state) {
		switch(state) {
		case CONNECTED:
			if(accountOnlineIcon == null)
				accountOnlineIcon = Skin.findImage("Protocol.Google.Account.Online");
			return accountOnlineIcon;

		case CONNECTING:
			if(accountConnectingIcon == null)
				accountConnectingIcon = Skin.findImage("Protocol.Google.Account.Connecting");
			return accountConnectingIcon;

		default:
			if(accountOfflineIcon == null)
				accountOfflineIcon = Skin.findImage("Protocol.Google.Account.Offline");
			return accountOfflineIcon;
		}
	}

	/**
	 * The connecting state takes priority over the client's status. Busy has its own key here, and
	 * any status without a case reads as online.
	 */
	@Override
	protected String getStatusDescription() {
		if(getConnectionState() == CONNECTING)
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.connecting");

		switch(client.getStatus()) {
		case STATE_AWAY:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.away");
		
		case STATE_INVISIBLE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.invisible");
		
		case STATE_IDLE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.idle");
		
		case STATE_BUSY:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.busy");
		
		case STATE_OFFLINE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.offline");

			default:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.online");
		}
	}

	/**
	 * Uses Google-specific keys for each state except offline, which shares the generic
	 * protocol.state.Offline key.
	 */
	@Override
	protected String getStatusText(int state) {
		switch(state) {
		case STATE_OFFLINE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.state.Offline");
			
		case STATE_IDLE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.google.state.Idle");

		case STATE_AWAY:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.google.state.Away");
			
		case STATE_BUSY:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.google.state.Busy");
			
		case STATE_INVISIBLE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.google.state.Invisible");
			
		default:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.google.state.Online");
		}
	}
	
	/**
	 * Adds the same two items as the AIM client, with ids 1001 and 1002. Busy, invisible and idle
	 * have no menu entry.
	 */
	@Override
	protected void addMenuItems(InstanceMenu menu) {
		createMenuItem("Menu.Google.State.Online", "???",menu, 1001);
		clientHost.getPeerMenuAPI().skin.getSkin().skinMenu.addSeparator(menu);
		createMenuItem("Menu.Google.State.Away", "???",menu, 1002);
	}

	/**
	 * While connecting, the base class picks the icon. Idle shares the away image and busy has its
	 * own. Offline and any unlisted status reuse getAccountIcon, so those images are cached in the
	 * account fields.
	 */
	@Override
	protected ImageIcon getStatusIcon() {
		if(getConnectionState() == CONNECTING)
			return super.getStatusIcon();

		switch(client.getStatus()) {
		case STATE_AWAY:
		case STATE_IDLE:
			if(accountAwayIcon == null)
				accountAwayIcon = Skin.findImage("Protocol.Google.Account.Away");
			return accountAwayIcon;

		case STATE_OFFLINE:
			return getAccountIcon(NOT_CONNECTED);

		case STATE_INVISIBLE:
			if(accountInvisibleIcon == null)
				accountInvisibleIcon = Skin.findImage("Protocol.Google.Account.Invisible");
			return accountInvisibleIcon;
			
		case STATE_BUSY:
			if(accountBusyIcon == null)
				accountBusyIcon = Skin.findImage("Protocol.Google.Account.Busy");
			return accountBusyIcon;
			
		default:
			return getAccountIcon(CONNECTED);
		}
	}

	/**
	 * Mirrors getStatusIcon using the State image set, with no connection-state check, so the
	 * result depends only on the argument.
	 */
	@Override
	protected ImageIcon getMenuIcon(int state) {
		switch(state) {
		case STATE_AWAY:
		case STATE_IDLE:
			if(stateAwayIcon == null)
				stateAwayIcon = Skin.findImage("Protocol.Google.State.Away");
			return stateAwayIcon;

		case STATE_OFFLINE:
			if(stateOfflineIcon == null)
				stateOfflineIcon = Skin.findImage("Protocol.Google.State.Offline");
			return stateOfflineIcon;

		case STATE_INVISIBLE:
			if(stateInvisibleIcon == null)
				stateInvisibleIcon = Skin.findImage("Protocol.Google.State.Invisible");
			return stateInvisibleIcon;
		
		case STATE_BUSY:
			if(stateBusyIcon == null)
				stateBusyIcon = Skin.findImage("Protocol.Google.State.Busy");
			return stateBusyIcon;
			
		default:
			if(stateOnlineIcon == null)
				stateOnlineIcon = Skin.findImage("Protocol.Google.State.Online");
			return stateOnlineIcon;
		}
	}
	
	/**
	 * For example, state 4 sets busy, states 1, 2, 3 and 5 set away, and state 0 sets online. Any
	 * other value is ignored and the status stays as it was.
	 */
	@Override
	public void setGlobalState(int state, String message) {
		switch(state)
		{
		case 0:
			setStatus(STATE_ONLINE, message);
			break;

		case 1:
		case 2:
		case 3:
		case 5:
			setStatus(STATE_AWAY, message);
			break;

		case 4:
			setStatus(STATE_BUSY, message);
			break;

		default:
			break;
		}
	}

}
