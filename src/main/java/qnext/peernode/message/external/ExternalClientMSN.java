/*
 * Gives MSN accounts their own presentation on top of ExternalClient. It looks up skin images for
 * account and status-menu icons, looks up skin string-table text for status descriptions, builds
 * the status menu, maps a numeric global state onto an MSN status, and converts line endings.
 * Icons live in static fields shared by every MSN instance. Each icon is fetched from Skin on
 * first request and then reused. The status methods check the inherited connection state first and
 * only then look at client.getStatus().
 */
package qnext.peernode.message.external;

import com.qnext.skin.InstanceMenu;
import com.qnext.skin.Skin;
import com.qnext.utility.Toolbox;

import javax.swing.ImageIcon;

/**
 * Relies on members it inherits and does not declare: the clientHost and client references, the
 * CONNECTED/CONNECTING/NOT_CONNECTED and STATE_* constants, and the createMenuItem and setStatus
 * helpers.
 */
public final class ExternalClientMSN extends ExternalClient
{
   // account icons
   private static ImageIcon onlineAccountIcon = null;
   /**
    * Account-icon cache fields: a null value means the image has not been looked up yet, and a
    * lookup that leaves the field null is simply repeated on the next call.
    */
   private static ImageIcon offlineAccountIcon = null;
   private static ImageIcon connectingAccountIcon = null;
   /**
    * The fields marked state specific are filled only by getStatusIcon, never by getAccountIcon.
    */
   private static ImageIcon busyAccountIcon = null;               // state specific
   private static ImageIcon brbAccountIcon = null;                // state specific
   private static ImageIcon awayAccountIcon = null;               // state specific
   private static ImageIcon onPhoneAccountIcon = null;            // state specific
   private static ImageIcon atLunchAccountIcon = null;            // state specific
   private static ImageIcon invisibleAccountIcon = null;          // state specific

   // state (menu) icons
   private static ImageIcon onlineStateIcon = null;
   /**
    * State (menu) icon fields are filled only by getMenuIcon and are kept apart from the account
    * icons, so the same status can show different images in the menu and on the account.
    */
   private static ImageIcon offlineStateIcon = null;
   private static ImageIcon busyStateIcon = null;
   private static ImageIcon brbStateIcon = null;
   private static ImageIcon awayStateIcon = null;
   private static ImageIcon onPhoneStateIcon = null;
   private static ImageIcon atLunchStateIcon = null;
   private static ImageIcon invisibleStateIcon = null;

   /******************************************************************************************
    * ExternalClientMSN
    ******************************************************************************************/
   protected ExternalClientMSN(
      ExternalProtocolManager clientHost,
      ProtocolAccount account,
      boolean legacyAccount)
   {
      // All three arguments go unchanged to ExternalClient; this class adds no per-instance state
      // of its own.
      super(clientHost,account,legacyAccount);
   }

   /******************************************************************************************
    * getAccountIcon
    ******************************************************************************************/
   protected static ImageIcon getAccountIcon(int state)
   {
      // Only CONNECTED and CONNECTING have their own icons. Every other value, including the
      // NOT_CONNECTED passed by getStatusIcon for an offline status, falls to the offline icon.
      switch (state) {
      case CONNECTED:
         if (onlineAccountIcon == null)
            onlineAccountIcon = Skin.findImage("Protocol.MSN.Account.Online");
         return onlineAccountIcon;
      case CONNECTING:
         if (connectingAccountIcon == null)
            connectingAccountIcon = Skin.findImage("Protocol.MSN.Account.Connecting");
         return connectingAccountIcon;
      default:
         if (offlineAccountIcon == null)
            offlineAccountIcon = Skin.findImage("Protocol.MSN.Account.Offline");
         return offlineAccountIcon;
      }
   }

   /******************************************************************************************
    * getClientProtocol
    ******************************************************************************************/
   public static int getClientProtocol()
   {
      // Static, so callers can learn the protocol id without an instance; it returns the inherited
      // MSN constant.
      return MSN;
   }

   /******************************************************************************************
    * getClientProtocolName
    ******************************************************************************************/
   public static String getClientProtocolName()
   {
      return "MSN";
   }

   /******************************************************************************************
    * addMenuItems
    ******************************************************************************************/
   @Override
   protected void addMenuItems(InstanceMenu skinMenu)
   {
      // Each item gets a skin key, the placeholder "???", the target menu and a command id. Items
      // appear in call order, not id order. The shared states use the same ids as the Yahoo menu
      // (1001 online, 1004 BRB, 1005 on phone, 1006 at lunch, 1007 busy), while 1002 for away
      // appears only here.
      createMenuItem("Menu.MSN.State.Online","???",skinMenu,1001);
      // This separator and the one below split the menu into three groups: online, the away-style
      // states, and appear offline.
      clientHost.getPeerMenuAPI().skin.getSkin().skinMenu.addSeparator(skinMenu);

      createMenuItem("Menu.MSN.State.Busy","???",skinMenu,1007);
      createMenuItem("Menu.MSN.State.BRB","???",skinMenu,1004);
      createMenuItem("Menu.MSN.State.Away","???",skinMenu,1002);
      createMenuItem("Menu.MSN.State.OnPhone","???",skinMenu,1005);
      createMenuItem("Menu.MSN.State.AtLunch","???",skinMenu,1006);
      clientHost.getPeerMenuAPI().skin.getSkin().skinMenu.addSeparator(skinMenu);

      // Uses the same command id, 1015, that the Yahoo menu gives to Invisible.
      createMenuItem("Menu.MSN.State.AppearOffline","???",skinMenu,1015);
   }

   /******************************************************************************************
    * getStatusDescription
    ******************************************************************************************/
   @Override
   protected String getStatusDescription()
   {
      // A connection in progress takes priority, so whatever status the client reports is ignored
      // until connecting ends.
      if (getConnectionState() == CONNECTING)
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.connecting");
      // STATE_IDLE has no case here, so an idle client falls to the default and is described with
      // "protocol.online", even though getStatusText gives idle its own entry.
      switch (client.getStatus()) {
      case STATE_OFFLINE:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.offline");
      case STATE_AWAY:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.away");
      case STATE_BRB:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.brb");
      case STATE_ONPHONE:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.onphone");
      case STATE_ATLUNCH:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.atlunch");
      case STATE_BUSY:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.busy");
      case STATE_INVISIBLE:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.invisible");
      default:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.online");
      }
   }

   /******************************************************************************************
    * getStatusText
    ******************************************************************************************/
   @Override
   protected String getStatusText(int status)
   {
      // Works from the status argument rather than the client's current status. Only offline uses
      // the protocol-neutral key "protocol.state.Offline"; every other state uses an msn-prefixed
      // key.
      switch (status) {
      case STATE_OFFLINE:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.state.Offline");
      case STATE_AWAY:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.Away");
      case STATE_IDLE:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.Idle");
      case STATE_BRB:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.BRB");
      case STATE_ONPHONE:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.OnPhone");
      case STATE_ATLUNCH:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.AtLunch");
      case STATE_BUSY:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.Busy");
      case STATE_INVISIBLE:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.Invisible");
      default:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.Online");
      }
   }

   /******************************************************************************************
    * getStatusIcon
    ******************************************************************************************/
   @Override
   protected ImageIcon getStatusIcon()
   {
      // client is busy connecting, so use default "connecting" icon
      if (getConnectionState() == CONNECTING)
         return super.getStatusIcon();

      // otherwise return the icon for the current status
      switch (client.getStatus()) {
      // Passes through getAccountIcon, whose default branch returns the cached offline account
      // icon.
      case STATE_OFFLINE:
         return getAccountIcon(NOT_CONNECTED);
      // STATE_IDLE is absent from this switch, so an idle client shows the online account icon
      // from the default branch, while getMenuIcon shows idle with the away image.
      case STATE_AWAY:
         if (awayAccountIcon == null)
            awayAccountIcon = Skin.findImage("Protocol.MSN.Account.Away");
         return awayAccountIcon;
      case STATE_BRB:
         if (brbAccountIcon == null)
            brbAccountIcon = Skin.findImage("Protocol.MSN.Account.BRB");
         return brbAccountIcon;
      case STATE_ONPHONE:
         if (onPhoneAccountIcon == null)
            onPhoneAccountIcon = Skin.findImage("Protocol.MSN.Account.OnPhone");
         return onPhoneAccountIcon;
      case STATE_ATLUNCH:
         if (atLunchAccountIcon == null)
            atLunchAccountIcon = Skin.findImage("Protocol.MSN.Account.AtLunch");
         return atLunchAccountIcon;
      case STATE_BUSY:
         if (busyAccountIcon == null)
            busyAccountIcon = Skin.findImage("Protocol.MSN.Account.Busy");
         return busyAccountIcon;
      case STATE_INVISIBLE:
         if (invisibleAccountIcon == null)
            invisibleAccountIcon = Skin.findImage("Protocol.MSN.Account.Invisible");
         return invisibleAccountIcon;
      default:
         // Covers STATE_ONLINE and any status not listed above, such as idle, by reusing the
         // CONNECTED icon from getAccountIcon.
         return getAccountIcon(CONNECTED);
      }
   }

   /******************************************************************************************
    * getMenuIcon
    ******************************************************************************************/
   @Override
   protected ImageIcon getMenuIcon(int status)
   {
      // Maps a status value to its menu image. Any value not listed, including STATE_ONLINE, gets
      // the online image.
      switch (status) {
      case STATE_OFFLINE:
         if (offlineStateIcon == null)
            offlineStateIcon = Skin.findImage("Protocol.MSN.State.Offline");
         return offlineStateIcon;
      case STATE_AWAY:
      // Away and idle share one cached image, so the first of them requested loads it for both.
      case STATE_IDLE:
         if (awayStateIcon == null)
            awayStateIcon = Skin.findImage("Protocol.MSN.State.Away");
         return awayStateIcon;
      case STATE_BRB:
         if (brbStateIcon == null)
            brbStateIcon = Skin.findImage("Protocol.MSN.State.BRB");
         return brbStateIcon;
      case STATE_ONPHONE:
         if (onPhoneStateIcon == null)
            onPhoneStateIcon = Skin.findImage("Protocol.MSN.State.OnPhone");
         return onPhoneStateIcon;
      case STATE_ATLUNCH:
         if (atLunchStateIcon == null)
            atLunchStateIcon = Skin.findImage("Protocol.MSN.State.AtLunch");
         return atLunchStateIcon;
      case STATE_BUSY:
         if (busyStateIcon == null)
            busyStateIcon = Skin.findImage("Protocol.MSN.State.Busy");
         return busyStateIcon;
      case STATE_INVISIBLE:
         if (invisibleStateIcon == null)
            invisibleStateIcon = Skin.findImage("Protocol.MSN.State.Invisible");
         return invisibleStateIcon;
      default:
         if (onlineStateIcon == null)
            onlineStateIcon = Skin.findImage("Protocol.MSN.State.Online");
         return onlineStateIcon;
      }
   }

   /******************************************************************************************
    * setGlobalState
    ******************************************************************************************/
   @Override
   public void setGlobalState(int state,String customMessage)
   {
      // map the global state onto the closest MSN status
      switch (state) {
      // Worked mapping: 0 gives online, 1 and 2 give away, 3 and 4 give busy, and 5 gives BRB. For
      // example, state 2 becomes STATE_AWAY here, whereas the Yahoo client turns it into
      // STATE_NOT_AT_HOME.
      case 0:
         setStatus(STATE_ONLINE,customMessage);
         break;
      case 1:
      case 2:
         setStatus(STATE_AWAY,customMessage);
         break;
      case 3:
      case 4:
         setStatus(STATE_BUSY,customMessage);
         break;
      case 5:
         setStatus(STATE_BRB,customMessage);
         break;
      // Any other value skips setStatus entirely, so the current status and custom message stay as
      // they were.
      default:
         break;
      }
   }

   /******************************************************************************************
    * formatMessageText
    ******************************************************************************************/
   @Override
   protected String formatMessageText(String data)
   {
      // replace all linefeeds from MSN with just '\n'
      return Toolbox.replaceAll(data,"\r\n","\n");
   }

   /******************************************************************************************
    * encodeMessageText
    ******************************************************************************************/
   @Override
   protected String encodeMessageText(String data)
   {
      // replace all '\n' with the standard "\r\n"
      return Toolbox.replaceAll(data,"\n","\r\n");
   }
}
