/*
 * Gives Yahoo accounts their own presentation on top of ExternalClient. It caches skin images for
 * account and status-menu icons in static fields shared by every Yahoo instance, and fetches each
 * one lazily on first request. It reads status text from the skin string table, builds a status
 * menu with the full Yahoo away-message set, and maps a numeric global state onto a Yahoo status.
 * The status methods let a CONNECTING connection state win over whatever the client reports.
 * Unlike the MSN client, it does not override the message-text line-ending methods.
 */
package qnext.peernode.message.external;

import com.qnext.skin.InstanceMenu;
import com.qnext.skin.Skin;

import javax.swing.ImageIcon;

/**
 * Relies on the inherited clientHost, client, createMenuItem, setStatus and the connection/status
 * constants, exactly as the MSN client does.
 */
public final class ExternalClientYahoo extends ExternalClient
{
   // account icons
   private static ImageIcon onlineAccountIcon = null;
   /**
    * A null cache field means the image has not been fetched yet. A lookup that yields null is
    * tried again on the next call.
    */
   private static ImageIcon offlineAccountIcon = null;
   private static ImageIcon connectingAccountIcon = null;
   /**
    * The state-specific fields are filled only by getStatusIcon.
    */
   private static ImageIcon brbAccountIcon = null;                // state specific
   private static ImageIcon busyAccountIcon = null;               // state specific
   private static ImageIcon notAtHomeAccountIcon = null;          // state specific
   private static ImageIcon notAtDeskAccountIcon = null;          // state specific
   private static ImageIcon notInOfficeAccountIcon = null;        // state specific
   private static ImageIcon onPhoneAccountIcon = null;            // state specific
   private static ImageIcon onVacationAccountIcon = null;         // state specific
   private static ImageIcon atLunchAccountIcon = null;            // state specific
   private static ImageIcon steppedOutAccountIcon = null;         // state specific
   private static ImageIcon invisibleAccountIcon = null;          // state specific
   /**
    * Despite its name, this field is filled only for STATE_IDLE, since getStatusIcon has no
    * STATE_AWAY case.
    */
   private static ImageIcon awayAccountIcon = null;               // state specific

   // state (menu) icons
   private static ImageIcon onlineStateIcon = null;
   /**
    * Menu icon cache fields, filled only by getMenuIcon.
    */
   private static ImageIcon offlineStateIcon = null;
   private static ImageIcon brbStateIcon = null;
   private static ImageIcon onPhoneStateIcon = null;
   private static ImageIcon atLunchStateIcon = null;
   private static ImageIcon busyStateIcon = null;
   private static ImageIcon notAtHomeStateIcon = null;
   private static ImageIcon notAtDeskStateIcon = null;
   private static ImageIcon notInOfficeStateIcon = null;
   private static ImageIcon onVacationStateIcon = null;
   private static ImageIcon steppedOutStateIcon = null;
   private static ImageIcon invisibleStateIcon = null;
   /**
    * Like awayAccountIcon, this field is loaded only for STATE_IDLE in getMenuIcon.
    */
   private static ImageIcon awayStateIcon = null;

   /******************************************************************************************
    * ExternalClientYahoo
    ******************************************************************************************/
   protected ExternalClientYahoo(
      ExternalProtocolManager clientHost,
      ProtocolAccount account,
      boolean legacyAccount)
   {
      // Passes the manager, account and legacy flag straight to ExternalClient without adding
      // instance state.
      super(clientHost,account,legacyAccount);
   }

   /******************************************************************************************
    * getAccountIcon
    ******************************************************************************************/
   protected static ImageIcon getAccountIcon(int state)
   {
      // Three-way choice: CONNECTED gives online, CONNECTING gives connecting, and any other
      // value, such as NOT_CONNECTED from getStatusIcon, gives offline.
      switch (state) {
      case CONNECTED:
         if (onlineAccountIcon == null)
            onlineAccountIcon = Skin.findImage("Protocol.YAHOO.Account.Online");
         return onlineAccountIcon;
      case CONNECTING:
         if (connectingAccountIcon == null)
            connectingAccountIcon = Skin.findImage("Protocol.YAHOO.Account.Connecting");
         return connectingAccountIcon;
      default:
         if (offlineAccountIcon == null)
            offlineAccountIcon = Skin.findImage("Protocol.YAHOO.Account.Offline");
         return offlineAccountIcon;
      }
   }

   /******************************************************************************************
    * getClientProtocol
    ******************************************************************************************/
   public static int getClientProtocol()
   {
      // Static protocol id lookup returning the inherited YAHOO constant.
      return YAHOO;
   }

   /******************************************************************************************
    * getClientProtocolName
    ******************************************************************************************/
   public static String getClientProtocolName()
   {
      return "Yahoo";
   }

   /******************************************************************************************
    * getStatusDescription
    ******************************************************************************************/
   @Override
   protected String getStatusDescription()
   {
      // Connecting overrides the reported status, as in the MSN client.
      if (getConnectionState() == CONNECTING)
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.connecting");
      switch (client.getStatus()) {
      case STATE_OFFLINE:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.offline");
      // Unlike the MSN version, idle has its own description key here.
      case STATE_IDLE:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.idle");
      case STATE_BRB:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.brb");
      case STATE_ONPHONE:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.onphone");
      case STATE_ATLUNCH:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.atlunch");
      case STATE_BUSY:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.busy");
      case STATE_NOT_AT_HOME:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.notathome");
      case STATE_NOT_AT_DESK:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.notatdesk");
      case STATE_NOT_IN_OFFICE:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.notinoffice");
      case STATE_ON_VACATION:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.onvacation");
      case STATE_STEPPED_OUT:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.steppedout");
      case STATE_INVISIBLE:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.invisible");
      // The default covers STATE_ONLINE and every unlisted value, including STATE_AWAY. It uses
      // "protocol.available", where the MSN client uses "protocol.online".
      default:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.available");
      }
   }

   /******************************************************************************************
    * getStatusText
    ******************************************************************************************/
   @Override
   protected String getStatusText(int status)
   {
      // Keyed by the status argument. Offline uses the shared "protocol.state.Offline" key and
      // everything else uses a yahoo-prefixed key. STATE_AWAY has no case and falls to the Online
      // text.
      switch (status) {
      case STATE_OFFLINE:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.state.Offline");
      case STATE_IDLE:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.Idle");
      case STATE_BRB:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.BRB");
      case STATE_ONPHONE:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.OnPhone");
      case STATE_ATLUNCH:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.AtLunch");
      case STATE_BUSY:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.Busy");
      case STATE_NOT_AT_HOME:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.NotAtHome");
      case STATE_NOT_AT_DESK:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.NotAtDesk");
      case STATE_NOT_IN_OFFICE:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.NotInOffice");
      case STATE_ON_VACATION:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.OnVacation");
      case STATE_STEPPED_OUT:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.SteppedOut");
      case STATE_INVISIBLE:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.Invisible");
      default:
         return clientHost.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.yahoo.state.Online");
      }
   }

   /******************************************************************************************
    * addMenuItems
    ******************************************************************************************/
   @Override
   protected void addMenuItems(InstanceMenu skinMenu)
   {
      // Command ids follow the same scheme as the MSN menu for shared states (1001, 1004, 1005,
      // 1006, 1007). Ids 1008 to 1012 belong only to the Yahoo-specific states, and items appear
      // in call order rather than id order.
      createMenuItem("Menu.YAHOO.State.Online","???",skinMenu,1001);
      // The separators make three groups: online, the away-message states, and invisible.
      clientHost.getPeerMenuAPI().skin.getSkin().skinMenu.addSeparator(skinMenu);

      createMenuItem("Menu.YAHOO.State.BRB","???",skinMenu,1004);
      createMenuItem("Menu.YAHOO.State.Busy","???",skinMenu,1007);
      createMenuItem("Menu.YAHOO.State.NotAtHome","???",skinMenu,1008);
      createMenuItem("Menu.YAHOO.State.NotAtDesk","???",skinMenu,1009);
      createMenuItem("Menu.YAHOO.State.NotInOffice","???",skinMenu,1010);
      createMenuItem("Menu.YAHOO.State.OnPhone","???",skinMenu,1005);
      createMenuItem("Menu.YAHOO.State.OnVacation","???",skinMenu,1011);
      createMenuItem("Menu.YAHOO.State.AtLunch","???",skinMenu,1006);
      createMenuItem("Menu.YAHOO.State.SteppedOut","???",skinMenu,1012);
      clientHost.getPeerMenuAPI().skin.getSkin().skinMenu.addSeparator(skinMenu);

      // Invisible uses id 1015, the same id the MSN menu gives to Appear Offline.
      createMenuItem("Menu.YAHOO.State.Invisible","???",skinMenu,1015);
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
      // Resolves to the offline account icon through getAccountIcon's default branch.
      case STATE_OFFLINE:
         return getAccountIcon(NOT_CONNECTED);
      // Idle is shown with the away account image. Loading it under the awayAccountIcon field
      // means only idle ever fills that field.
      case STATE_IDLE:
         if (awayAccountIcon == null)
            awayAccountIcon = Skin.findImage("Protocol.YAHOO.Account.Away");
         return awayAccountIcon;
      case STATE_BRB:
         if (brbAccountIcon == null)
            brbAccountIcon = Skin.findImage("Protocol.YAHOO.Account.BRB");
         return brbAccountIcon;
      case STATE_ONPHONE:
         if (onPhoneAccountIcon == null)
            onPhoneAccountIcon = Skin.findImage("Protocol.YAHOO.Account.OnPhone");
         return onPhoneAccountIcon;
      case STATE_ATLUNCH:
         if (atLunchAccountIcon == null)
            atLunchAccountIcon = Skin.findImage("Protocol.YAHOO.Account.AtLunch");
         return atLunchAccountIcon;
      case STATE_BUSY:
         if (busyAccountIcon == null)
            busyAccountIcon = Skin.findImage("Protocol.YAHOO.Account.Busy");
         return busyAccountIcon;
      case STATE_NOT_AT_HOME:
         if (notAtHomeAccountIcon == null)
            notAtHomeAccountIcon = Skin.findImage("Protocol.YAHOO.Account.NotAtHome");
         return notAtHomeAccountIcon;
      case STATE_NOT_AT_DESK:
         if (notAtDeskAccountIcon == null)
            notAtDeskAccountIcon = Skin.findImage("Protocol.YAHOO.Account.NotAtDesk");
         return notAtDeskAccountIcon;
      case STATE_NOT_IN_OFFICE:
         if (notInOfficeAccountIcon == null)
            notInOfficeAccountIcon = Skin.findImage("Protocol.YAHOO.Account.NotInOffice");
         return notInOfficeAccountIcon;
      case STATE_ON_VACATION:
         if (onVacationAccountIcon == null)
            onVacationAccountIcon = Skin.findImage("Protocol.YAHOO.Account.OnVacation");
         return onVacationAccountIcon;
      case STATE_STEPPED_OUT:
         if (steppedOutAccountIcon == null)
            steppedOutAccountIcon = Skin.findImage("Protocol.YAHOO.Account.SteppedOut");
         return steppedOutAccountIcon;
      case STATE_INVISIBLE:
         if (invisibleAccountIcon == null)
            invisibleAccountIcon = Skin.findImage("Protocol.YAHOO.Account.Invisible");
         return invisibleAccountIcon;
      // STATE_ONLINE, STATE_AWAY and any other unlisted status all reuse the online account icon.
      default:
         return getAccountIcon(CONNECTED);
      }
   }

   /******************************************************************************************
    * getMenuIcon
    ******************************************************************************************/
   @Override
   protected ImageIcon getMenuIcon(int status)
   {
      // Maps a status to its menu image. Unlisted values, including STATE_ONLINE and STATE_AWAY,
      // get the online image.
      switch (status) {
      case STATE_OFFLINE:
         if (offlineStateIcon == null)
            offlineStateIcon = Skin.findImage("Protocol.YAHOO.State.Offline");
         return offlineStateIcon;
      // Only idle reaches the away menu image, because this switch has no STATE_AWAY case.
      case STATE_IDLE:
         if (awayStateIcon == null)
            awayStateIcon = Skin.findImage("Protocol.YAHOO.State.Away");
         return awayStateIcon;
      case STATE_BRB:
         if (brbStateIcon == null)
            brbStateIcon = Skin.findImage("Protocol.YAHOO.State.BRB");
         return brbStateIcon;
      case STATE_ONPHONE:
         if (onPhoneStateIcon == null)
            onPhoneStateIcon = Skin.findImage("Protocol.YAHOO.State.OnPhone");
         return onPhoneStateIcon;
      case STATE_ATLUNCH:
         if (atLunchStateIcon == null)
            atLunchStateIcon = Skin.findImage("Protocol.YAHOO.State.AtLunch");
         return atLunchStateIcon;
      case STATE_BUSY:
         if (busyStateIcon == null)
            busyStateIcon = Skin.findImage("Protocol.YAHOO.State.Busy");
         return busyStateIcon;
      case STATE_NOT_AT_HOME:
         if (notAtHomeStateIcon == null)
            notAtHomeStateIcon = Skin.findImage("Protocol.YAHOO.State.NotAtHome");
         return notAtHomeStateIcon;
      case STATE_NOT_AT_DESK:
         if (notAtDeskStateIcon == null)
            notAtDeskStateIcon = Skin.findImage("Protocol.YAHOO.State.NotAtDesk");
         return notAtDeskStateIcon;
      case STATE_NOT_IN_OFFICE:
         if (notInOfficeStateIcon == null)
            notInOfficeStateIcon = Skin.findImage("Protocol.YAHOO.State.NotInOffice");
         return notInOfficeStateIcon;
      case STATE_ON_VACATION:
         if (onVacationStateIcon == null)
            onVacationStateIcon = Skin.findImage("Protocol.YAHOO.State.OnVacation");
         return onVacationStateIcon;
      case STATE_STEPPED_OUT:
         if (steppedOutStateIcon == null)
            steppedOutStateIcon = Skin.findImage("Protocol.YAHOO.State.SteppedOut");
         return steppedOutStateIcon;
      case STATE_INVISIBLE:
         if (invisibleStateIcon == null)
            invisibleStateIcon = Skin.findImage("Protocol.YAHOO.State.Invisible");
         return invisibleStateIcon;
      default:
         if (onlineStateIcon == null)
            onlineStateIcon = Skin.findImage("Protocol.YAHOO.State.Online");
         return onlineStateIcon;
      }
   }

   /******************************************************************************************
    * setGlobalState
    ******************************************************************************************/
   @Override
   public void setGlobalState(int state,String customMessage)
   {
      // map the global state onto the closest Yahoo status
      switch (state) {
      // Worked mapping: 0 gives online, 1 gives not at desk, 2 gives not at home, 3 and 4 give
      // busy, and 5 gives BRB. States 1 and 2 stay distinct here, while the MSN client folds both
      // into away.
      case 0:
         setStatus(STATE_ONLINE,customMessage);
         break;
      case 1:
         setStatus(STATE_NOT_AT_DESK,customMessage);
         break;
      case 2:
         setStatus(STATE_NOT_AT_HOME,customMessage);
         break;
      case 3:
      case 4:
         setStatus(STATE_BUSY,customMessage);
         break;
      case 5:
         setStatus(STATE_BRB,customMessage);
         break;
      // Unmapped values call nothing, leaving the current Yahoo status and message untouched.
      default:
         break;
      }
   }
}
