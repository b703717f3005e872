/*
 * Presents a Jabber account to the shared external-client base. Its static appendProfileXml writes
 * the connection settings as XML and is also used by ExternalClientIChat. Names lose their
 * resource part before use. Status codes map to Jabber string-table entries and to skin icons that
 * are loaded once into static fields and shared by all instances. setGlobalState turns global
 * state codes into away, busy or online through setStatus.
 */
package qnext.peernode.message.external;

import com.qnext.sax.Utility;
import com.qnext.skin.InstanceMenu;
import com.qnext.skin.Skin;

import javax.swing.ImageIcon;

import qnext.peernode.message.MessageSettings;

public final class ExternalClientJabber extends ExternalClient {

	/**
	 * Public connection constants; against ExternalClientIChat the server matches, but the port,
	 * the secure flags and USE_XMPP differ.
	 */
	public static final String SERVER = "jabber.org";
	public static final int PORT = 5222;
	public static final boolean USE_SECURE = false;
	public static final boolean REQUIRE_SECURE = false;
	public static final boolean USE_XMPP = true;

	/**
	 * Static icon cache: each field is filled by Skin.findImage the first time it is needed and
	 * then reused by every instance.
	 */
	private static javax.swing.ImageIcon onlineAccountIcon = null;
	private static javax.swing.ImageIcon invisibleAccountIcon = null;
	private static javax.swing.ImageIcon connectingAccountIcon = null;
	private static javax.swing.ImageIcon awayAccountIcon = null;
	private static javax.swing.ImageIcon busyAccountIcon = null;
	private static javax.swing.ImageIcon offlineAccountIcon = null;
	private static javax.swing.ImageIcon onlineStateIcon = null;
	private static javax.swing.ImageIcon offlineStateIcon = null;
	private static javax.swing.ImageIcon awayStateIcon = null;
	private static javax.swing.ImageIcon busyStateIcon = null;
	private static javax.swing.ImageIcon invisibleStateIcon = null;

	protected ExternalClientJabber(ExternalProtocolManager manager, ProtocolAccount account, boolean legacyAccount) {
		super(manager, account, legacyAccount);
	}

	/**
	 * Appends seven elements to sb without clearing it, each wrapped in open and close tags named
	 * from MessageSettings.TAG_NAMES. Host and clientName pass through Utility.xmlEncode, while
	 * port, the three booleans and accountType are appended in their default string form, e.g. a
	 * port of 5222 gives the port tag around "5222".
	 */
	protected static void appendProfileXml(StringBuffer sb, ProtocolAccount account) {
		sb.append("<"+MessageSettings.TAG_NAMES[MessageSettings.TAG_SERVER]+">"+Utility.xmlEncode(account.host)+"</"+MessageSettings.TAG_NAMES[MessageSettings.TAG_SERVER]+">");
		sb.append("<"+MessageSettings.TAG_NAMES[MessageSettings.TAG_PORT]+">"+account.port+"</"+MessageSettings.TAG_NAMES[MessageSettings.TAG_PORT]+">");
		sb.append("<"+MessageSettings.TAG_NAMES[MessageSettings.TAG_SECURE]+">"+account.tlsRequired+"</"+MessageSettings.TAG_NAMES[MessageSettings.TAG_SECURE]+">");
		sb.append("<"+MessageSettings.TAG_NAMES[MessageSettings.TAG_REQUIRE_SECURE]+">"+account.sslEnabled+"</"+MessageSettings.TAG_NAMES[MessageSettings.TAG_REQUIRE_SECURE]+">");
		sb.append("<"+MessageSettings.TAG_NAMES[MessageSettings.TAG_XMPP]+">"+account.useXmpp+"</"+MessageSettings.TAG_NAMES[MessageSettings.TAG_XMPP]+">");
		sb.append("<"+MessageSettings.TAG_NAMES[MessageSettings.TAG_SUBTYPE]+">"+account.accountType+"</"+MessageSettings.TAG_NAMES[MessageSettings.TAG_SUBTYPE]+">");
		sb.append("<"+MessageSettings.TAG_NAMES[MessageSettings.TAG_RESOURCE]+">"+Utility.xmlEncode(account.clientName)+"</"+MessageSettings.TAG_NAMES[MessageSettings.TAG_RESOURCE]+">");
	}
	
	@Override
	protected void writeXmlFields(StringBuffer sb) {
		// Base fields come first, then the profile elements for the account returned by getConfig.
		super.writeXmlFields(sb);
		ExternalClientJabber.appendProfileXml(sb, getConfig());
	}
	
	// Strips the resource part ("/...") from the name
	@Override
	protected String normalizeName(String s) {
		// Cuts at the first '/': "name/res" becomes "name", a name without '/' is returned
		// unchanged, and a leading '/' gives an empty string.
		int slash = s.indexOf('/');
		if (slash >= 0) {
			s = s.substring(0, slash);
		}
		return s;
	}

	/**
	 * Static, so getStatusIcon's calls resolve here; CONNECTED and CONNECTING have their own icons
	 * and any other state falls through to the offline icon.
	 */
	protected static ImageIcon getAccountIcon(int state) {
		// Find the appropriate image
		switch (state) {
		case CONNECTED:
			if (onlineAccountIcon == null) {
				onlineAccountIcon = Skin.findImage("Protocol.Jabber.Account.Online");
			}
			return onlineAccountIcon;
		case CONNECTING:
			if (connectingAccountIcon == null) {
				connectingAccountIcon = Skin.findImage("Protocol.Jabber.Account.Connecting");
			}
			return connectingAccountIcon;
		}
		if (offlineAccountIcon == null) {
			offlineAccountIcon = Skin.findImage("Protocol.Jabber.Account.Offline");
		}
		return offlineAccountIcon;
	}

	public static int getClientProtocol() {
		return JABBER;
	}

	public static String getClientProtocolName() {
		return "Jabber";
	}

	@Override
	protected String getStatusDescription() {
		// The connecting check comes first, so a connecting account never shows the client's
		// reported status; unlisted statuses get the online entry.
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
		// Offline uses the generic key; the other states use Jabber-specific keys.
		switch (status) {
		case STATE_OFFLINE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.state.Offline");
		case STATE_AWAY:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.jabber.state.Away");
		case STATE_IDLE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.jabber.state.Idle");
		case STATE_BUSY:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.jabber.state.Busy");
		case STATE_INVISIBLE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.jabber.state.Invisible");
		default:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.jabber.state.Online");
		}
	}

	@Override
	protected void addMenuItems(InstanceMenu menu) {
		// Offers only online and away, separated, even though busy and invisible have text and
		// icons here.
		createMenuItem("Menu.Jabber.State.Online", "???", menu, 1001);
		clientHost.getPeerMenuAPI().skin.getSkin().skinMenu.addSeparator(menu);
		createMenuItem("Menu.Jabber.State.Away", "???", menu, 1002);
	}

	@Override
	protected ImageIcon getStatusIcon() {
		// Connecting uses the base icon; away and idle share one cached icon; offline and the
		// online default go through getAccountIcon.
		if (getConnectionState() == CONNECTING) {
			return super.getStatusIcon();
		}
		switch (client.getStatus()) {
		case STATE_OFFLINE:
			return getAccountIcon(NOT_CONNECTED);
		case STATE_AWAY:
		case STATE_IDLE:
			if (awayAccountIcon == null) {
				awayAccountIcon = Skin.findImage("Protocol.Jabber.Account.Away");
			}
			return awayAccountIcon;
		case STATE_BUSY:
			if (busyAccountIcon == null) {
				busyAccountIcon = Skin.findImage("Protocol.Jabber.Account.Busy");
			}
			return busyAccountIcon;
		case STATE_INVISIBLE:
			if (invisibleAccountIcon == null) {
				invisibleAccountIcon = Skin.findImage("Protocol.Jabber.Account.Invisible");
			}
			return invisibleAccountIcon;
		default:
			return getAccountIcon(CONNECTED);
		}
	}

	@Override
	protected ImageIcon getMenuIcon(int state) {
		// Keyed by the state argument, not the current status; idle reuses the away icon and
		// unlisted states get the online icon.
		switch (state) {
		case STATE_OFFLINE:
			if (offlineStateIcon == null) {
				offlineStateIcon = Skin.findImage("Protocol.Jabber.State.Offline");
			}
			return offlineStateIcon;
		case STATE_AWAY:
		case STATE_IDLE:
			if (awayStateIcon == null) {
				awayStateIcon = Skin.findImage("Protocol.Jabber.State.Away");
			}
			return awayStateIcon;
		case STATE_BUSY:
			if (busyStateIcon == null) {
				busyStateIcon = Skin.findImage("Protocol.Jabber.State.Busy");
			}
			return busyStateIcon;
		case STATE_INVISIBLE:
			if (invisibleStateIcon == null) {
				invisibleStateIcon = Skin.findImage("Protocol.Jabber.State.Invisible");
			}
			return invisibleStateIcon;
		default:
			if (onlineStateIcon == null) {
				onlineStateIcon = Skin.findImage("Protocol.Jabber.State.Online");
			}
			return onlineStateIcon;
		}
	}

	/**
	 * Code 0 sets online; 1, 2, 3 and 5 set away; 4 sets busy; any other code leaves the status as
	 * it was.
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
