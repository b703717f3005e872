/*
 * Supplies AIM accounts with their protocol id and name, skin icons, status strings, menu items
 * and the mapping from a global presence state to an AIM status. Icons are loaded from the skin on
 * first use and kept in static fields shared by every AIM client. Status text is looked up in the
 * skin string table on each call. The status icon and description check the connection state
 * before the client's status, so a connecting account shows the connecting look whatever its last
 * status was.
 */
package qnext.peernode.message.external;

import com.qnext.skin.InstanceMenu;
import com.qnext.skin.Skin;

import javax.swing.ImageIcon;

public final class ExternalClientAIM extends ExternalClient {

	public static int getClientProtocol() {
		return AIM;
	}

	public static String getClientProtocolName() {
		return "AIM";
	}	

	/**
	 * A null field means the image has not been found yet. A lookup that returns null is therefore
	 * repeated on the next call instead of being cached.
	 */
	private static ImageIcon accountOnlineIcon = null;
	private static ImageIcon accountOfflineIcon = null;
	private static ImageIcon accountConnectingIcon = null;
	private static ImageIcon accountAwayIcon = null;
	private static ImageIcon accountInvisibleIcon = null;

	private static ImageIcon stateOnlineIcon = null;
	private static ImageIcon stateOfflineIcon = null;
	private static ImageIcon stateAwayIcon = null;
	private static ImageIcon stateInvisibleIcon = null;
	
	protected ExternalClientAIM(ExternalProtocolManager manager, ProtocolAccount profile, boolean legacyAccount) {
		super(manager, profile, legacyAccount);
	}

	/**
	 * Maps a connection state to an account image: CONNECTED and CONNECTING each have their own,
	 * and every other state, including NOT_CONNECTED, gets the offline image.
	 */
	protected static ImageIcon getAccountIcon(int state) {
		switch(state) {
		case CONNECTED:
			if(accountOnlineIcon == null)
				accountOnlineIcon = Skin.findImage("Protocol.AIM.Account.Online");
			return accountOnlineIcon;

		case CONNECTING:
			if(accountConnectingIcon == null)
				accountConnectingIcon = Skin.findImage("Protocol.AIM.Account.Connecting");
			return accountConnectingIcon;

		default:
			if(accountOfflineIcon == null)
				accountOfflineIcon = Skin.findImage("Protocol.AIM.Account.Offline");
			return accountOfflineIcon;
		}
	}

	/**
	 * Chooses the string table key from the connection state first and the client's status second.
	 * Any status without its own case, including online, reads as online.
	 */
	@Override
	protected String getStatusDescription() {
		if(getConnectionState() == CONNECTING)
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.connecting");

		switch(client.getStatus()) {
		case STATE_AWAY:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.away");
		
		case STATE_IDLE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.idle");
		
		case STATE_OFFLINE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.offline");
		
		case STATE_INVISIBLE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.invisible");

		default:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.online");
		}
	}

	/**
	 * Takes the state as an argument rather than reading the client, and uses AIM-specific keys.
	 * The exception is offline, which shares the generic protocol.state.Offline key.
	 */
	@Override
	protected String getStatusText(int state) {
		switch(state) {
		case STATE_AWAY:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.aim.state.Away");
			
		case STATE_IDLE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.aim.state.Idle");
			
		case STATE_OFFLINE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.state.Offline");
			
		case STATE_INVISIBLE:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.aim.state.Invisible");
			
		default:
			return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.aim.state.Online");
		}
	}
	
	/**
	 * Adds two items with ids 1001 and 1002, separated by a skin separator. Invisible and idle get
	 * no menu entry here.
	 */
	@Override
	protected void addMenuItems(InstanceMenu menu) {
		createMenuItem("Menu.AIM.State.Online", "???",menu, 1001);
		clientHost.getPeerMenuAPI().skin.getSkin().skinMenu.addSeparator(menu);
		createMenuItem("Menu.AIM.State.Away", "???",menu, 1002);
	}

	/**
	 * While connecting, the base class picks the icon. Idle shares the away image. Offline and any
	 * unlisted status reuse getAccountIcon, so those images sit in the account fields rather than
	 * in separate ones.
	 */
	@Override
	protected ImageIcon getStatusIcon() {
		if(getConnectionState() == CONNECTING)
			return super.getStatusIcon();

		switch(client.getStatus()) {
		case STATE_AWAY:
		case STATE_IDLE:
			if(accountAwayIcon == null)
				accountAwayIcon = Skin.findImage("Protocol.AIM.Account.Away");
			return accountAwayIcon;

		case STATE_OFFLINE:
			return getAccountIcon(NOT_CONNECTED);
		case STATE_INVISIBLE:
			if(accountInvisibleIcon == null)
				accountInvisibleIcon = Skin.findImage("Protocol.AIM.Account.Invisible");
			return accountInvisibleIcon;

		default:
			return getAccountIcon(CONNECTED);
		}
	}

	/**
	 * Uses the same status-to-image mapping as getStatusIcon but draws on the State image set and
	 * has no connection-state check. The result depends only on the argument.
	 */
	@Override
	protected ImageIcon getMenuIcon(int state) {
		switch(state) {
		case STATE_AWAY:
		case STATE_IDLE:
			if(stateAwayIcon == null)
				stateAwayIcon = Skin.findImage("Protocol.AIM.State.Away");
			return stateAwayIcon;

		case STATE_OFFLINE:
			if(stateOfflineIcon == null)
				stateOfflineIcon = Skin.findImage("Protocol.AIM.State.Offline");
			return stateOfflineIcon;

		case STATE_INVISIBLE:
			if(stateInvisibleIcon == null)
				stateInvisibleIcon = Skin.findImage("Protocol.AIM.State.Invisible");
			return stateInvisibleIcon;
			
		default:
			if(stateOnlineIcon == null)
				stateOnlineIcon = Skin.findImage("Protocol.AIM.State.Online");
			return stateOnlineIcon;
		}
	}
	
	/**
	 * Global state 0 becomes online, and 1 through 5 all become away. Unlike the Google client, 4
	 * maps to away here rather than busy. Any other value, such as -1 or 6, is ignored and leaves
	 * the status unchanged.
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
		case 4:
		case 5:
			setStatus(STATE_AWAY, message);
			break;

		default:
			break;
		}
	}

}
