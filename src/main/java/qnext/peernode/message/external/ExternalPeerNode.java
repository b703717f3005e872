/*
 * Presents one protocol contact, held as an ExternalPeerInfo, as a node in the peer menu tree. The
 * constructor merges the contact with settings stored under protocol, login name and contact name:
 * a saved display name and group from displayList, where an entry is created if none is found, and
 * log and time-display options from optionList. Only after that does it create the menu node and
 * attach it under the client's node. updateInfo swaps in fresh info, and the label, tooltip, state
 * and icon methods read the current info together with the local display name.
 */
package qnext.peernode.message.external;

import com.qnext.utility.Toolbox;

import javax.swing.ImageIcon;

import qnext.client.events.FriendEvent;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.PeerNodeSubscriber;
import qnext.services.peernode.PeerNodeWrapper;

public final class ExternalPeerNode implements PeerNodeSubscriber
{
   private ExternalClient client;
   private PeerNodeWrapper node;
   private ExternalPeerInfo info;
   private String displayName;
   private String groupName;
   private LocalOptions options;
   private boolean known;
   private String tooltipFormat;
   private String resource;
   
   protected ExternalPeerNode(final ExternalClient client, final ExternalPeerInfo info, final boolean known, final String groupName) {
      this.node = null;
      this.displayName = null;
      this.groupName = null;
      this.options = null;
      this.resource = null;
      this.client = client;
      this.info = info;
      this.known = known;
      this.tooltipFormat = client.getPeerMenuApi().skin.getSkin().findStringTableEntry("external.node.tooltip");
      // An empty group is replaced with the "contacts.general" text on the shared info object.
      if (info.getGroup().length() == 0) {
         info.setGroup(client.getPeerMenuApi().skin.getSkin().findStringTableEntry("contacts.general"));
      }
      // A stored entry wins: its non-empty name and group are used and the groupName argument is
      // ignored. An empty stored group leaves groupName null, which getLocalGroup reads as
      // "contacts.general".
      LocalDisplayName ldn = client.getClientHost().displayList.find(this.getProtocol(), client.getLoginName(), this.getName());
      if (ldn != null) {
         if (ldn.displayName.length() > 0) {
            this.displayName = ldn.displayName;
         }
         if (ldn.displayGroup.length() > 0) {
            this.groupName = ldn.displayGroup;
         }
      }
      else {
         // With no stored entry, the group is the argument or the account's default. It is added
         // to the menu and recorded in a new display entry, and instance data is flagged as
         // changed.
         if (groupName == null) {
            this.groupName = groupNameFor(client.getPeerMenuApi(), client);
         }
         else {
            this.groupName = groupName;
         }
         client.getPeerMenuApi().addGroup(this.groupName, true);
         ldn = client.getClientHost().displayList.add(this.getProtocol(), client.getLoginName(), this.getName());
         ldn.displayGroup = this.groupName;
         client.getPeerMenuApi().markInstanceDataDirty();
      }
      // The first non-empty resource is kept; later ones never replace it.
      this.setResourceIfEmpty(info.getResource());
      // The node is created last because createNode receives this object, whose group, display
      // name and options are set by now.
      this.options = client.getClientHost().optionList.add(this.getProtocol(), client.getLoginName(), this.getName());
      this.node = client.getPeerMenuApi().createNode(this);
      client.getNode().addChild(this.node);
   }
   
   /**
    * Fills "protocol.group.name" with %1 as protocol name and %2 as login name, giving each
    * account its own default group.
    */
   protected static String groupNameFor(final PeerMenuAPI api, final ExternalClient client) {
      return Toolbox.replaceAll(Toolbox.replaceAll(api.skin.getSkin().findStringTableEntry("protocol.group.name"), "%1", client.getProtocolName()), "%2", client.getLoginName());
   }
   
   public boolean isKnown() {
      return this.known;
   }
   
   public String getUid() {
      // Joins protocol name, login name and contact name with dots: "P", "me" and "bob" give
      // "P.me.bob".
      return this.client.getProtocolName() + "." + this.client.getLoginName() + "." + this.getName();
   }
   
   public String getIdentifier() {
      return this.getName();
   }
   
   public String getName() {
      return this.info.getName();
   }
   
   public String getAlias() {
      return this.info.getAlias();
   }
   
   public String getResource() {
      return this.resource;
   }
   
   public void setLocalGroup(final String groupName) {
      this.groupName = groupName;
      final LocalDisplayName ldn = this.client.getClientHost().displayList.add(this.getProtocol(), this.client.getLoginName(), this.getName());
      ldn.displayGroup = groupName;
      this.client.getPeerMenuApi().markInstanceDataDirty();
   }
   
   public String getLocalGroup() {
      if (this.groupName != null) {
         return this.groupName;
      }
      return this.client.getPeerMenuApi().skin.getSkin().findStringTableEntry("contacts.general");
   }
   
   public int getStatusCode() {
      return this.info.getStatusCode();
   }
   
   /**
    * Maps protocol status codes onto menu state values. Online and invisible share 0, and any code
    * not listed gives 1.
    */
   public int getState() {
      switch (this.info.getStatusCode()) {
         case ExternalClient.STATE_OFFLINE: {
            return 99;
         }
         case ExternalClient.STATE_ONLINE:
         case ExternalClient.STATE_INVISIBLE: {
            return 0;
         }
         case ExternalClient.STATE_BRB: {
            return 5;
         }
         case ExternalClient.STATE_DND: {
            return 3;
         }
         case ExternalClient.STATE_NA: {
            return 2;
         }
         case ExternalClient.STATE_ONPHONE:
         case ExternalClient.STATE_BUSY:
         case ExternalClient.STATE_OCCUPIED: {
            return 4;
         }
         default: {
            return 1;
         }
      }
   }
   
   public void setLog(final boolean log) {
      this.options.log = log;
   }
   
   public boolean isLog() {
      return this.options.log;
   }
   
   public void setTimeDisplay(final boolean display) {
      this.options.timeDisplay = display;
   }
   
   public boolean isTimeDisplay() {
      return this.options.timeDisplay;
   }
   
   /**
    * Stores the name in memory and in the display entry, redraws the node, flags instance data and
    * posts a FriendEvent for this node's UID.
    */
   public void setDisplayName(final String displayName) {
      this.displayName = displayName;
      final LocalDisplayName ldn = this.client.getClientHost().displayList.add(this.getProtocol(), this.client.getLoginName(), this.getName());
      ldn.displayName = displayName;
      this.getNode().update();
      this.client.getPeerMenuApi().markInstanceDataDirty();
      this.client.getPeerMenuApi().postEvent(new FriendEvent(this.node.getUID(), 2));
   }
   
   /**
    * Uses the display name, else the alias, else the name. The name is appended in parentheses
    * unless the label equals it exactly: alias "Bob" with name "bob42" gives "Bob (bob42)".
    */
   public String getLabel() {
      String label = this.getAlias();
      if (this.displayName != null) {
         label = this.displayName;
      }
      if (label == null) {
         return this.getName();
      }
      if (label.equals(this.getName())) {
         return label;
      }
      return label + " (" + this.getName() + ")";
   }
   
   /**
    * Same precedence as getLabel, but the name is never appended.
    */
   public String getDisplayName() {
      if (this.displayName != null) {
         return this.displayName;
      }
      return (this.getAlias() != null) ? this.getAlias() : this.getName();
   }
   
   public int getProtocol() {
      return this.client.getProtocol();
   }
   
   /**
    * Invisible contacts count as online; only STATE_OFFLINE does not.
    */
   public boolean isOnline() {
      return this.getStatusCode() != ExternalClient.STATE_OFFLINE;
   }
   
   public ClientSubscriber getClient() {
      return this.client;
   }
   
   /**
    * Falls back to the status text when the contact has no away message.
    */
   public String getStateString() {
      String awayMessage = this.client.getAwayMessage(this.getName());
      if (awayMessage.length() == 0) {
         awayMessage = this.client.getStatusText(this.getStatusCode());
      }
      return awayMessage;
   }
   
   /**
    * Drops every trailing newline, so "a\nb\n\n" becomes "a\nb", then collapses doubled newlines
    * into one.
    */
   private String stripTrailingNewlines(String tooltip) {
      if (tooltip != null) {
         while (tooltip.endsWith("\n")) {
            tooltip = tooltip.substring(0, tooltip.length() - 1);
         }
         tooltip = Toolbox.replaceAll(tooltip, "\n\n", "\n");
      }
      return tooltip;
   }
   
   /**
    * Fills the "external.node.tooltip" format read at construction: %1 label, %2 status text, %3
    * away message, %4 idle text, %5 mobile marker or empty, %6 protocol, %7 login.
    */
   public String getToolTip() {
      String p = this.tooltipFormat;
      p = Toolbox.replaceAll(p, "%1", this.getLabel());
      p = Toolbox.replaceAll(p, "%2", this.client.getStatusText(this.getStatusCode()));
      p = Toolbox.replaceAll(p, "%3", this.client.getAwayMessage(this.getName()));
      final int idleTime = this.client.getIdleMinutes(this.getName());
      String pp;
      // Idle minutes are split into hours and minutes: 135 gives %1 = 2 and %2 = 15 in the idle
      // format. Zero or less uses the not-available text.
      if (idleTime > 0) {
         pp = Toolbox.replaceAll(p, "%4", Toolbox.replaceAll(Toolbox.replaceAll(this.client.getPeerMenuApi().skin.getSkin().findStringTableEntry("external.node.idle.format"), "%1", Integer.toString(idleTime / 60)), "%2", Integer.toString(idleTime % 60)));
      }
      else {
         pp = Toolbox.replaceAll(p, "%4", this.client.getPeerMenuApi().skin.getSkin().findStringTableEntry("external.node.idle.na"));
      }
      p = Toolbox.replaceAll(pp, "%5", this.client.isMobileBuddy(this.getName()) ? this.client.getPeerMenuApi().skin.getSkin().findStringTableEntry("external.node.mobile") : "");
      pp = Toolbox.replaceAll(p, "%6", this.client.getProtocolName());
      pp = Toolbox.replaceAll(pp, "%7", this.client.getLoginName());
      pp = this.stripTrailingNewlines(pp);
      return pp;
   }
   
   public PeerNodeWrapper getNode() {
      return this.node;
   }
   
   /**
    * Detaches the node and, when its parent is a group left with no children, removes that group
    * too. A node with no parent is left alone.
    */
   public void removeFromParent() {
      final PeerNodeWrapper nodeParent = this.getNode().getParent();
      if (nodeParent != null) {
         this.getNode().remove();
         if (nodeParent.isGroup() && nodeParent.getChildCount() == 0) {
            nodeParent.remove();
         }
      }
   }
   
   /**
    * ExternalPeerInfo.getResource returns "" for a null resource, which the length check rejects.
    */
   private void setResourceIfEmpty(final String resource) {
      if (this.resource == null && resource != null && resource.length() > 0) {
         this.resource = resource;
      }
   }
   
   private void refresh() {
      this.getNode().update();
      this.getNode().resort();
   }
   
   protected void updateInfo(final ExternalPeerInfo info) {
      // The new resource is checked before info is replaced, then the node is redrawn and resorted.
      this.setResourceIfEmpty(info.getResource());
      this.info = info;
      this.refresh();
   }
   
   public ImageIcon getStateIcon() {
      return this.client.getMenuIcon(this.info.getStatusCode());
   }
}
