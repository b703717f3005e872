/*
 * Shows protocol warnings and errors in a skin dialog named "PROTOCOL_ADMIN", built once in the
 * constructor with labels for protocol, level and message. showAlert fills the labels and shows
 * the dialog, hide hides it and destroy disposes it, and each first checks the calling thread with
 * Skin.validateThread. If creating the dialog throws, the exception is printed and dialog stays
 * null, so later calls do nothing.
 */
package qnext.peernode.message.external;

import com.qnext.skin.ApplicationCallback;
import com.qnext.skin.InstanceLabel;
import com.qnext.skin.InstanceQuery;
import com.qnext.skin.Skin;
import com.qnext.skin.SkinDialog;

import qnext.services.api.PeerMenuAPI;

public class ProtocolAdminDialog implements ApplicationCallback
{
   private InstanceLabel protocolLabel;
   private InstanceLabel levelLabel;
   private InstanceLabel messageLabel;
   private SkinDialog dialog;
   private PeerMenuAPI api;
   
   public ProtocolAdminDialog(final PeerMenuAPI api) {
      this.protocolLabel = null;
      this.levelLabel = null;
      this.messageLabel = null;
      this.dialog = null;
      Skin.validateThread();
      this.api = api;
      try {
         this.buildDialog();
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   /**
    * Actions the skin reports for this dialog are ignored.
    */
   public void parseAction(final InstanceQuery query, final String[] parms, final int count) {
   }
   
   public void showAlert(final ExternalClient client, final boolean error, final String message) {
      Skin.validateThread();
      if (this.dialog != null) {
         this.protocolLabel.setText(client.getProtocolName());
         // Shows the "protocol.admin.Error" text when error is true, else the
         // "protocol.admin.Warning" text.
         final String level = error ? this.api.skin.getSkin().findStringTableEntry("protocol.admin.Error") : this.api.skin.getSkin().findStringTableEntry("protocol.admin.Warning");
         this.levelLabel.setText(level);
         this.messageLabel.setText(message);
         ProtocolAccountDialog.setProtocolIcon(this.dialog, client.getProtocol(), client.getSubtype());
         this.dialog.setVisible(true);
      }
   }
   
   public void hide() {
      Skin.validateThread();
      if (this.dialog != null) {
         this.dialog.setVisible(false);
      }
   }
   
   public void destroy() {
      Skin.validateThread();
      if (this.dialog != null) {
         this.dialog.dispose();
      }
   }
   
   /**
    * Each label is looked up by its component name in the dialog's content pane.
    */
   private void buildDialog() throws Exception {
      this.dialog = this.api.skin.getUtility().createSkinDialog(this, this.api.skin.getFrame(0), "PROTOCOL_ADMIN", false, null);
      this.protocolLabel = (InstanceLabel)this.dialog.getSkinContentPane().findComponent("PROTOCOL_ADMIN.protocol", InstanceLabel.class, true);
      this.levelLabel = (InstanceLabel)this.dialog.getSkinContentPane().findComponent("PROTOCOL_ADMIN.level", InstanceLabel.class, true);
      this.messageLabel = (InstanceLabel)this.dialog.getSkinContentPane().findComponent("PROTOCOL_ADMIN.message", InstanceLabel.class, true);
   }
}
