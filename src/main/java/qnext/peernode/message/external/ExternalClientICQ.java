/*
 * Maps ICQ account status to display text, icons and menu entries for the shared external-client
 * base class, and rewrites '##icqimage' tokens in message text. Text comes from the skin string
 * table reached through clientHost. Icons come from Skin.findImage and are cached in static fields
 * that every instance shares. getStatusIcon hands the offline and online cases to the static
 * getAccountIcon, so both read the same cache fields. setGlobalState turns global state codes into
 * ICQ statuses through setStatus.
 */
package qnext.peernode.message.external;

import com.qnext.skin.InstanceMenu;
import com.qnext.skin.Skin;

import javax.swing.ImageIcon;

public final class ExternalClientICQ extends ExternalClient {
	
	/**
	 * Each cache field starts null and is filled by Skin.findImage the first time its icon is
	 * asked for, then reused by every instance; if the lookup returns null, it is repeated on the
	 * next call. The Account fields feed the account status icon and the State fields feed the
	 * status menu.
	 */
	private static javax.swing.ImageIcon connectingAccountIcon = null;
	private static javax.swing.ImageIcon onlineAccountIcon = null;
	private static javax.swing.ImageIcon offlineAccountIcon = null;
	private static javax.swing.ImageIcon awayAccountIcon = null;
	private static javax.swing.ImageIcon dndAccountIcon = null;
	private static javax.swing.ImageIcon naAccountIcon = null;
	private static javax.swing.ImageIcon invisibleAccountIcon = null;
	private static javax.swing.ImageIcon occupiedAccountIcon = null;
	private static javax.swing.ImageIcon onlineStateIcon = null;
	private static javax.swing.ImageIcon offlineStateIcon = null;
	private static javax.swing.ImageIcon awayStateIcon = null;
	private static javax.swing.ImageIcon dndStateIcon = null;
	private static javax.swing.ImageIcon naStateIcon = null;
	private static javax.swing.ImageIcon invisibleStateIcon = null;
	private static javax.swing.ImageIcon occupiedStateIcon = null;
	
	protected ExternalClientICQ(ExternalProtocolManager manager, ProtocolAccount account, boolean legacyAccount) {
		super(manager, account, legacyAccount);
	}

	// Makes sure every "##icqimage" token (15 characters long) is preceded by '<'
	@Override
	protected String formatMessageText(String message) {
		// The loop copies the text before each token and adds '<' unless the character before the
		// token is already '<'. It then copies the token plus up to 5 more characters, clamped by
		// Math.min at the end of the string, e.g. "a##icqimage12345b" gives "a<##icqimage12345b".
		// A token at index 0 always gets '<', and an empty message returns "".
		String result = "";
		for (;;) {
			if (message.length() <= 0) {
				break;
			}
			int tokenIndex = message.indexOf("##icqimage");
			if (tokenIndex < 0) {
				result = result + message;
				break;
			}
			boolean lt = false;
			if (tokenIndex > 0) {
				lt = (message.charAt(tokenIndex - 1) == '<');
			}
			result = result + message.substring(0, tokenIndex);
			if (!lt) {
				result = result + "<";
			}
			result = result + message.substring(tokenIndex, Math.min(tokenIndex + 15, message.length()));
			// Scanning resumes after the copied token so it is not matched again; a token near the
			// end copies to the end of the string and leaves an empty remainder, which ends the
			// loop.
			message = message.substring(Math.min(tokenIndex + 15, message.length()));
		}
		return result;
	}
	
	@Override
	protected String getStatusDescription() {
		// The connecting check runs before the status switch, so while connecting the text is the
		// connecting entry whatever status the client reports. Any status not listed below,
		// STATE_ONLINE included, gets the online entry.
		if (getConnectionState() == CONNECTING) {
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.connecting");
		}
		switch (client.getStatus()) {
		case STATE_OFFLINE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.offline");
		case STATE_AWAY:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.away");
		case STATE_DND:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.dnd");
		case STATE_INVISIBLE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.invisible");
		case STATE_NA:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.na");
		case STATE_OCCUPIED:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.occupied");
		default:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.online");
		}
	}

	@Override
	protected String getStatusText(int status) {
		// Maps the status passed in rather than the client's current one; offline uses the generic
		// "protocol.state.Offline" key while the other keys are ICQ-specific.
		switch (status) {
		case STATE_OFFLINE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.state.Offline");
		case STATE_AWAY:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.icq.state.Away");
		case STATE_DND:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.icq.state.DND");
		case STATE_INVISIBLE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.icq.state.Invisible");
		case STATE_NA:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.icq.state.NA");
		case STATE_OCCUPIED:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.icq.state.Occupied");
		default:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.icq.state.user.Online");
		}
	}

	@Override
	protected ImageIcon getStatusIcon() {
		// Connecting uses the base class icon; offline and the online default go through
		// getAccountIcon, while each other status has its own cached field.
		if (getConnectionState() == CONNECTING) {
			return super.getStatusIcon();
		}
		switch(client.getStatus()) {
		case STATE_OFFLINE:
			return getAccountIcon(NOT_CONNECTED);
		case STATE_AWAY:
			if (awayAccountIcon == null) {
				awayAccountIcon = Skin.findImage("Protocol.ICQ.Account.Away");
			}
			return awayAccountIcon;
		case STATE_DND:
			if (dndAccountIcon == null) {
				dndAccountIcon = Skin.findImage("Protocol.ICQ.Account.DND");
			}
			return dndAccountIcon; 
		case STATE_INVISIBLE:
			if (invisibleAccountIcon == null) {
				invisibleAccountIcon = Skin.findImage("Protocol.ICQ.Account.Invisible");
			}
			return invisibleAccountIcon; 
		case STATE_NA:
			if (naAccountIcon == null) {
				naAccountIcon = Skin.findImage("Protocol.ICQ.Account.NA");
			}
			return naAccountIcon; 
		case STATE_OCCUPIED:
			if (occupiedAccountIcon == null) {
				occupiedAccountIcon = Skin.findImage("Protocol.ICQ.Account.Occupied");
			}
			return occupiedAccountIcon;
		default:
			return getAccountIcon(CONNECTED);
		}
	}

	@Override
	protected ImageIcon getMenuIcon(int state) {	
		// Keyed by the state argument, so every menu entry can show its own icon regardless of the
		// current status; unlisted states get the online icon.
		switch (state) {
		case STATE_OFFLINE:
			if (offlineStateIcon == null) {
				offlineStateIcon = Skin.findImage("Protocol.ICQ.State.Offline");
			}
			return offlineStateIcon;
		case STATE_AWAY:
			if (awayStateIcon == null) {
				awayStateIcon = Skin.findImage("Protocol.ICQ.State.Away");
			}
			return awayStateIcon;
		case STATE_DND:
			if (dndStateIcon == null) {
				dndStateIcon = Skin.findImage("Protocol.ICQ.State.DND");
			}
			return dndStateIcon;
		case STATE_INVISIBLE:
			if (invisibleStateIcon == null) {
				invisibleStateIcon = Skin.findImage("Protocol.ICQ.State.Invisible");
			}
			return invisibleStateIcon;
		case STATE_NA:
			if (naStateIcon == null) {
				naStateIcon = Skin.findImage("Protocol.ICQ.State.NA");
			}
			return naStateIcon;
		case STATE_OCCUPIED:
			if (occupiedStateIcon == null) {
				occupiedStateIcon = Skin.findImage("Protocol.ICQ.State.Occupied");
			}
			return occupiedStateIcon; 
		default:
			if (onlineStateIcon == null) {
				onlineStateIcon = Skin.findImage("Protocol.ICQ.State.Online");
			}
			return onlineStateIcon;
		}
	}

	@Override
	protected void addMenuItems(InstanceMenu menu) {
		// Menu order is online, separator, away, NA, occupied, DND, separator, invisible; each id
		// is passed to createMenuItem unchanged.
		createMenuItem("Menu.ICQ.State.Online", "???", menu, 1001);
		clientHost.getPeerMenuAPI().skin.getSkin().skinMenu.addSeparator(menu);
		createMenuItem("Menu.ICQ.State.Away", "???", menu, 1002);
		createMenuItem("Menu.ICQ.State.NA", "???", menu, 1016);
		createMenuItem("Menu.ICQ.State.Occupied", "???", menu, 1017);
		createMenuItem("Menu.ICQ.State.DND", "???", menu, 1014);
		clientHost.getPeerMenuAPI().skin.getSkin().skinMenu.addSeparator(menu);
		createMenuItem("Menu.ICQ.State.Invisible", "???", menu, 1015);
	}

	/**
	 * Static, so the calls in getStatusIcon resolve to this class's version; only CONNECTED and
	 * CONNECTING have their own icons, and any other value, NOT_CONNECTED included, gets the
	 * offline icon.
	 */
	protected static ImageIcon getAccountIcon(int state) {
		// Find the appropriate image
		switch (state) {
		case CONNECTED:
			if (onlineAccountIcon == null) {
				onlineAccountIcon = Skin.findImage("Protocol.ICQ.Account.Online");
			}
			return onlineAccountIcon;
		case CONNECTING:
			if (connectingAccountIcon == null) {
				connectingAccountIcon = Skin.findImage("Protocol.ICQ.Account.Connecting");
			}
			return connectingAccountIcon;
		}
		if (offlineAccountIcon == null) {
			offlineAccountIcon = Skin.findImage("Protocol.ICQ.Account.Offline");
		}
		return offlineAccountIcon;
	}

	public static int getClientProtocol() {
		return ICQ;
	}
	
	public static String getClientProtocolName() {
		return "ICQ";
	}
	
	/**
	 * Code 0 sets online; 1, 4 and 5 set away; 2 sets NA; 3 sets DND. Any other code matches no
	 * case and leaves the status unchanged.
	 */
	@Override
	public void setGlobalState(int state, String description) {
		// Update the account status
		switch (state) {
		case 0:
			setStatus(STATE_ONLINE, description);
			break;
		case 1:
		case 4:
		case 5:
			setStatus(STATE_AWAY, description);
			break;
		case 2:
			setStatus(STATE_NA, description);
			break;
		case 3:
			setStatus(STATE_DND, description);
			break;
		}
	}

}
