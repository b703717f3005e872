/*
 * Presents an IChat account, which runs over the Jabber protocol: getClientProtocol returns
 * JABBER, but getSubtype reports TYPE_ICHAT. It reuses ExternalClientJabber.appendProfileXml, so
 * IChat accounts save the same server fields as Jabber accounts. It strips the resource part from
 * names. Statuses map to IChat string-table entries and to skin icons cached in static fields;
 * idle shares the away icons but keeps its own text.
 */
package qnext.peernode.message.external;

import com.qnext.skin.InstanceMenu;
import com.qnext.skin.Skin;

import javax.swing.ImageIcon;

public final class ExternalClientIChat extends ExternalClient {

	/**
	 * Public connection constants; against ExternalClientJabber the server is the same, but the
	 * port, both secure flags and USE_XMPP differ.
	 */
	public static final String SERVER = "jabber.org";
	public static final int PORT = 5223;
	public static final boolean USE_SECURE = true;
	public static final boolean REQUIRE_SECURE = true;
	public static final boolean USE_XMPP = false;

	/**
	 * Static icon cache shared by all instances, each field filled by Skin.findImage on first
	 * request and then reused.
	 */
	private static javax.swing.ImageIcon busyStateIcon = null;
	private static javax.swing.ImageIcon offlineAccountIcon = null;
	private static javax.swing.ImageIcon connectingAccountIcon = null;
	private static javax.swing.ImageIcon awayAccountIcon = null;
	private static javax.swing.ImageIcon offlineStateIcon = null;
	private static javax.swing.ImageIcon busyAccountIcon = null;
	private static javax.swing.ImageIcon onlineStateIcon = null;
	private static javax.swing.ImageIcon invisibleAccountIcon = null;
	private static javax.swing.ImageIcon awayStateIcon = null;
	private static javax.swing.ImageIcon onlineAccountIcon = null;
	private static javax.swing.ImageIcon invisibleStateIcon = null;

	protected ExternalClientIChat(ExternalProtocolManager manager, ProtocolAccount account, boolean legacyAccount) {
		super(manager, account, legacyAccount);
	}

	@Override
	protected void writeXmlFields(StringBuffer sb) {
		// The base fields are written first, then the profile elements built from the account that
		// getConfig returns.
		super.writeXmlFields(sb);
		ExternalClientJabber.appendProfileXml(sb, getConfig());
	}
	
	// Strips the resource part ("/...") from the name
	@Override
	protected String normalizeName(String s) {
		// Only the first '/' counts: "name/res/x" becomes "name"; a name without '/' is returned
		// unchanged and one starting with '/' becomes empty.
		int slash = s.indexOf('/');
		if (slash >= 0) {
			s = s.substring(0, slash);
		}
		return s;
	}

	/**
	 * Static, so it hides rather than overrides any same-named method, and the calls in
	 * getStatusIcon use this class's IChat images. Values other than CONNECTED and CONNECTING get
	 * the offline icon.
	 */
	protected static ImageIcon getAccountIcon(int state) {
		// Find the appropriate image
		switch (state) {
		case CONNECTED:
			if (onlineAccountIcon == null) {
				onlineAccountIcon = Skin.findImage("Protocol.IChat.Account.Online");
			}
			return onlineAccountIcon;
		case CONNECTING:
			if (connectingAccountIcon == null) {
				connectingAccountIcon = Skin.findImage("Protocol.IChat.Account.Connecting");
			}
			return connectingAccountIcon;
		}
		if (offlineAccountIcon == null) {
			offlineAccountIcon = Skin.findImage("Protocol.IChat.Account.Offline");
		}
		return offlineAccountIcon;
	}

	@Override
	public int getSubtype() {
		// This subtype is what separates IChat accounts from Jabber ones, since both report JABBER
		// as their protocol.
		return ProtocolAccount.TYPE_ICHAT;
	}
	
	public static int getClientProtocol() {
		return JABBER;
	}

	public static String getClientProtocolName() {
		return "IChat";
	}

	@Override
	protected String getStatusDescription() {
		// Connecting takes priority over the client's status; unlisted statuses, online included,
		// get the online entry.
		if (getConnectionState() == CONNECTING) {
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.connecting");
		}
		switch (client.getStatus()) {
		case STATE_OFFLINE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.offline");
		case STATE_AWAY:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.away");
		case STATE_IDLE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.idle");
		case STATE_BUSY:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.busy");
		case STATE_INVISIBLE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.invisible");
		default:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.online");
		}
	}

	@Override
	protected String getStatusText(int status) {
		// Keys are IChat-specific except offline, which uses the generic state key.
		switch (status) {
		case STATE_OFFLINE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.state.Offline");
		case STATE_AWAY:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.ichat.state.Away");
		case STATE_IDLE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.ichat.state.Idle");
		case STATE_BUSY:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.ichat.state.Busy");
		case STATE_INVISIBLE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.ichat.state.Invisible");
		default:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.ichat.state.Online");
		}
	}

	@Override
	protected void addMenuItems(InstanceMenu menu) {
		// Only online and away are offered, split by a separator, even though the icon and text
		// methods also handle idle, busy and invisible.
		createMenuItem("Menu.IChat.State.Online", "???", menu, 1001);
		clientHost.getPeerMenuAPI().skin.getSkin().skinMenu.addSeparator(menu);
		createMenuItem("Menu.IChat.State.Away", "???", menu, 1002);
	}
	
	@Override
	protected ImageIcon getStatusIcon() {
		// Away and idle share one cached icon; offline and the online default go through
		// getAccountIcon.
		if (getConnectionState() == CONNECTING) {
			return super.getStatusIcon();
		}
		switch (client.getStatus()) {
		case STATE_OFFLINE:
			return getAccountIcon(NOT_CONNECTED);
		case STATE_AWAY:
		case STATE_IDLE:
			if (awayAccountIcon == null) {
				awayAccountIcon = Skin.findImage("Protocol.IChat.Account.Away");
			}
			return awayAccountIcon;
		case STATE_BUSY:
			if (busyAccountIcon == null) {
				busyAccountIcon = Skin.findImage("Protocol.IChat.Account.Busy");
			}
			return busyAccountIcon;
		case STATE_INVISIBLE:
			if (invisibleAccountIcon == null) {
				invisibleAccountIcon = Skin.findImage("Protocol.IChat.Account.Invisible");
			}
			return invisibleAccountIcon;
		default:
			return getAccountIcon(CONNECTED);
		}
	}

	@Override
	protected ImageIcon getMenuIcon(int state) {
		switch (state) {
		case STATE_OFFLINE:
			if (offlineStateIcon == null) {
				offlineStateIcon = Skin.findImage("Protocol.IChat.State.Offline");
			}
			return offlineStateIcon;
		case STATE_AWAY:
		case STATE_IDLE:
			if (awayStateIcon == null) {
				awayStateIcon = Skin.findImage("Protocol.IChat.State.Away");
			}
			return awayStateIcon;
		case STATE_BUSY:
			if (busyStateIcon == null) {
				busyStateIcon = Skin.findImage("Protocol.IChat.State.Busy");
			}
			return busyStateIcon;
		case STATE_INVISIBLE:
			if (invisibleStateIcon == null) {
				invisibleStateIcon = Skin.findImage("Protocol.IChat.State.Invisible");
			}
			return invisibleStateIcon;
		default:
			if (onlineStateIcon == null) {
				onlineStateIcon = Skin.findImage("Protocol.IChat.State.Online");
			}
			return onlineStateIcon;
		}
	}

	/**
	 * Code 0 sets online; 1, 2, 3 and 5 set away; 4 sets busy; other codes leave the status
	 * unchanged. For codes 2 and 3 this differs from ICQ, which uses NA and DND.
	 */
	@Override
	public void setGlobalState(int state, String description) {

		// Update the account status
		switch (state) {
		case 0:
			setStatus(STATE_ONLINE, description);
			break;
		case 1:
		case 2:
		case 3:
		case 5:
			setStatus(STATE_AWAY, description);
			break;
		case 4:
			setStatus(STATE_BUSY, description);
			break;
		}
	}
	
}
