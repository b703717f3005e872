/*
 * Connects the client's file-transfer UI, which works with FileEvent objects, to protocol file
 * sessions. sendFile opens and invites a session, wraps it in an ExternalFileTransfer listener and
 * maps the event to it, so sendComplete and queuedSendCancelled can find it later. Incoming offers
 * enter through registerIncoming, which attaches the client's shared file listener and gives a
 * FileTransferInvitation to the file-transfer API; acceptReceiveFile later swaps that listener for
 * a per-transfer one. Sessions from sendFile and registerIncoming are kept in activeSessions,
 * which receiveComplete, cancelIncoming and cancelAll consult.
 */
package qnext.peernode.message.external;

import com.qnext.skin.Skin;
import com.qnext.utility.Toolbox;
import com.zion.jbuddy.filetransfer.IFileSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JFrame;

import qnext.peernode.transfer.FileEvent;
import qnext.peernode.transfer.FileTransferAPI;
import qnext.peernode.transfer.TransferNode;
import qnext.services.api.ExternalFileHandler;
import qnext.services.api.SkinAPI;
import qnext.services.cpanel.ContactWindow;
import qnext.services.peernode.PeerNodeWrapper;

public final class ExternalFileTransferHandler implements ExternalFileHandler
{
   private ExternalClient client;
   private Hashtable transfersByEvent;
   /**
    * Every read or change of this list happens in a block synchronized on the list.
    */
   private final ArrayList activeSessions;
   
   public ExternalFileTransferHandler(final ExternalClient client) {
      this.transfersByEvent = new Hashtable();
      this.activeSessions = new ArrayList();
      this.client = client;
   }
   
   private void mapTransfer(final FileEvent event, final ExternalFileTransfer transfer) {
      this.transfersByEvent.put(event, transfer);
   }
   
   private void unmapTransfer(final FileEvent event) {
      this.transfersByEvent.remove(event);
   }
   
   private ExternalFileTransfer findTransfer(final FileEvent event) {
      return (ExternalFileTransfer)this.transfersByEvent.get(event);
   }
   
   private boolean isTracked(final IFileSession session) {
      synchronized (this.activeSessions) {
         return this.activeSessions.contains(session);
      }
   }
   
   private void track(final IFileSession session) {
      synchronized (this.activeSessions) {
         this.activeSessions.add(session);
      }
   }
   
   private void untrack(final IFileSession session) {
      synchronized (this.activeSessions) {
         this.activeSessions.remove(session);
      }
   }
   
   private void disconnectSession(final IFileSession session) {
      session.disconnect();
   }
   
   private void cancelSession(final IFileSession session) {
      // A failed cancel or decline is ignored, so callers still go on to disconnect or update
      // status.
      try {
         session.cancel("cancel");
      }
      catch (IOException ex) {}
   }
   
   private void declineSession(final IFileSession session) {
      try {
         session.decline("decline");
      }
      catch (IOException ex) {}
   }
   
   private void acceptSession(final IFileSession session) throws IOException {
      session.accept();
   }
   
   public boolean isPausable() {
      return false;
   }
   
   public boolean isSecure() {
      return false;
   }
   
   /**
    * Returns the protocol.login.name identifier built by ExternalPeerNode.getUid, or null when uid
    * has no node.
    */
   public String getUniqueIdentifier(final int uid) {
      final PeerNodeWrapper pnw = this.client.getPeerMenuApi().getNode(uid);
      return (pnw != null) ? ((ExternalPeerNode)pnw.getPeerNodeSubscriber()).getUid() : null;
   }
   
   public String getTitle(final int uid) {
      final PeerNodeWrapper pnw = this.client.getPeerMenuApi().getNode(uid);
      if (pnw != null) {
         final ExternalPeerNode node = (ExternalPeerNode)pnw.getPeerNodeSubscriber();
         final String protocol = this.client.getProtocolName();
         String remoteUser = node.getDisplayName();
         final String name = node.getName();
         // The contact name is appended in parentheses only when it differs from the display name
         // beyond letter case: "Bob" with "bob42" gives "Bob (bob42)", while "BOB" with "bob"
         // stays "BOB".
         if (!remoteUser.equalsIgnoreCase(name)) {
            remoteUser = remoteUser + " (" + name + ")";
         }
         // Fills the "im.ft.external.title" template: %1 is the remote user text built above, %2
         // the protocol name, %3 this account's display name.
         return Toolbox.replaceAll(Toolbox.replaceAll(Toolbox.replaceAll(this.client.getPeerMenuApi().skin.getSkin().findStringTableEntry("im.ft.external.title"), "%1", remoteUser), "%2", protocol), "%3", this.client.getDisplayName());
      }
      return "???";
   }
   
   private String peerKey(final ExternalPeerNode node) {
      final String resource = node.getResource();
      // With name "alice" and resource "home" the key is "alice/home". With no resource it is just
      // "alice".
      return node.getName() + ((resource != null) ? ("/" + resource) : "");
   }
   
   public boolean sendFile(final int uid, final Object xfer) {
      final FileEvent event = (FileEvent)xfer;
      System.err.println("Send: " + event.getSendPath() + "\nSize: " + event.getSize());
      try {
         final File fileToSend = new File(event.getSendPath());
         final PeerNodeWrapper recipient = this.client.getPeerMenuApi().getNode(uid);
         if (recipient == null) {
            // A missing contact becomes an IOException so it takes the same failure path below:
            // status 10, reason 0 and a false result.
            throw new IOException("Contact not found - UID: " + uid);
         }
         final ExternalPeerNode node = (ExternalPeerNode)recipient.getPeerNodeSubscriber();
         // The session is addressed with peerKey, so a contact with a known resource is reached at
         // that resource.
         final IFileSession session = this.client.client.createFileSession(this.peerKey(node), fileToSend);
         this.track(session);
         final ExternalFileTransfer transfer = new ExternalFileTransfer(this.client, session, event);
         // Listener and progress reporting are set up before invite(), so session events after the
         // invitation reach the transfer; the event is mapped only once invite returns.
         session.addFileSessionListener(transfer);
         session.setProgressThreadEnabled(true);
         session.setDescription(event.getFilename());
         session.invite();
         this.mapTransfer(event, transfer);
         event.setStatus(1);
         System.err.println("Invitation sent to " + node.getName() + " for " + event.getSendPath());
         return true;
      }
      catch (IOException e) {
         event.setStatus(10);
         event.setReason(0);
         e.printStackTrace();
         return false;
      }
   }
   
   /**
    * The session is untracked and the event unmapped before cancelAndDisconnect, so later lookups
    * for this event find nothing. An event with no mapped transfer is only logged.
    */
   public void sendComplete(final Object xfer) {
      final FileEvent event = (FileEvent)xfer;
      final ExternalFileTransfer transfer = this.findTransfer(event);
      if (transfer != null) {
         this.untrack(transfer.getSession());
         this.unmapTransfer(event);
         transfer.cancelAndDisconnect();
      }
      System.err.println("Send Finalized: " + event.getSendPath() + "\nSize: " + event.getSize());
   }
   
   public boolean isValidSend(final int uid, final String filename, final long size) {
      System.err.println("Queue: " + filename + "\nSize: " + size);
      return true;
   }
   
   /**
    * Acts only when the event has a mapped transfer, cancelling the session first and then
    * disconnecting it.
    */
   public void queuedSendCancelled(final int uid, final Object xfer, final long size) {
      final FileEvent event = (FileEvent)xfer;
      final ExternalFileTransfer transfer = this.findTransfer(event);
      if (transfer != null) {
         final IFileSession session = transfer.getSession();
         this.cancelSession(session);
         this.disconnectSession(session);
         System.err.println("Send Cancel: " + event.getSendPath() + "\nSize: " + size);
      }
   }
   
   public int getConcurrentSendLimit() {
      return 1;
   }
   
   /**
    * Copies the list under the lock and walks the copy, so untrack can remove each session without
    * disturbing the loop. Outgoing sessions are cancelled, incoming ones declined, and each is
    * then disconnected.
    */
   protected void cancelAll() {
      final Object[] sessions;
      synchronized (this.activeSessions) {
         sessions = this.activeSessions.toArray();
      }
      for (int i = 0; i < sessions.length; ++i) {
         final IFileSession session = (IFileSession)sessions[i];
         this.untrack(session);
         if (session.isOutgoing()) {
            this.cancelSession(session);
         }
         else {
            this.declineSession(session);
         }
         this.disconnectSession(session);
      }
   }
   
   public void dispose() {
      this.cancelAll();
   }
   
   /**
    * Dialogs are owned by the contact's window for uid when it exists and is visible, otherwise by
    * the skin's frame 0.
    */
   private JFrame findParentFrame(final int uid) {
      JFrame parent = this.client.getPeerMenuApi().skin.getFrame(0);
      final ContactWindow cw = this.client.getPeerMenuApi().getContactWindowManager().getExistingContactWindow(uid);
      if (cw != null && cw.isVisible()) {
         parent = cw.getSkinFrame().getFrame();
      }
      return parent;
   }
   
   /**
    * With silent set, no dialog is shown and assumeOverwrite decides. Otherwise overwrite is
    * button 0 and cancel button 1, and only a result of 0 counts as consent.
    */
   private boolean confirmOverwrite(final FileEvent event, final boolean silent, final boolean assumeOverwrite) {
      if (silent) {
         return assumeOverwrite;
      }
      final SkinAPI skin = this.client.getPeerMenuApi().skin;
      final String[] responses = { skin.getSkin().findStringTableEntry("alert.overwrite"), skin.getSkin().findStringTableEntry("alert.cancel") };
      final int result = this.client.getPeerMenuApi().doAlertDialog(this.findParentFrame(event.getUID()), Skin.findImage("Common.Question"), "question", skin.getSkin().findStringTableEntry("alert.the.file.already"), event.getFilename(), responses, 1);
      return result == 0;
   }
   
   /**
    * Only a session still in activeSessions is handled, so a repeated call for the same event does
    * nothing.
    */
   public void receiveComplete(final Object xfer) {
      final FileEvent event = (FileEvent)xfer;
      final IFileSession session = ((FileTransferInvitation)event.getExternalFileInvitation()).getSession();
      if (this.isTracked(session)) {
         this.untrack(session);
         session.removeFileSessionListener(this.client.getFileListener());
         System.err.println("Receive Finalized: " + event.getReceivePath() + "\nSize: " + event.getSize());
      }
   }
   
   /**
    * Ignores untracked sessions. Otherwise it finds the UI event by contact UID and file name
    * through the "File Transfer" menu's API, and a match is cancelled there and marked status 10
    * with reason 3.
    */
   protected void cancelIncoming(final ExternalPeerNode node, final IFileSession session) {
      if (this.isTracked(session)) {
         final TransferNode pnm = (TransferNode)this.client.getPeerMenuApi().getPeerNodeMenu("File Transfer");
         final FileTransferAPI api = (FileTransferAPI)pnm.getPeerNodeAPI();
         final FileEvent event = api.findEvent(node.getNode().getUID(), session.getFileName(), null, false);
         if (event != null) {
            api.cancelIncomingExternalFile(node.getNode(), event.getExternalFileInvitation());
            event.setReason(3);
            event.setStatus(10);
         }
      }
   }
   
   /**
    * Tracks the session and attaches the shared listener, then wraps it in a
    * FileTransferInvitation. The accept, decline and cancel methods read the session back from
    * that invitation through event.getExternalFileInvitation().
    */
   protected void registerIncoming(final ExternalPeerNode node, final IFileSession session) {
      this.track(session);
      session.addFileSessionListener(this.client.getFileListener());
      final TransferNode pnm = (TransferNode)this.client.getPeerMenuApi().getPeerNodeMenu("File Transfer");
      final FileTransferAPI api = (FileTransferAPI)pnm.getPeerNodeAPI();
      final FileTransferInvitation inv = new FileTransferInvitation(this.client, session);
      api.addIncomingExternalFile(node.getNode(), inv);
   }
   
   public void acceptReceiveFile(final int uid, final Object xfer, final boolean silent, final boolean assumeOverwrite) {
      final FileEvent event = (FileEvent)xfer;
      final FileTransferInvitation inv = (FileTransferInvitation)event.getExternalFileInvitation();
      try {
         final IFileSession session = inv.getSession();
         final File saveFile = new File(event.getReceivePath());
         // An existing file needs consent. Refusal declines the offer and returns at once,
         // skipping the log line at the end, and a failed delete is ignored.
         if (saveFile.exists()) {
            if (!this.confirmOverwrite(event, silent, assumeOverwrite)) {
               this.declineReceiveFile(uid, xfer);
               return;
            }
            try {
               saveFile.delete();
            }
            catch (Exception ex) {}
         }
         session.setProgressThreadEnabled(true);
         final ExternalFileTransfer transfer = new ExternalFileTransfer(this.client, session, event);
         // The shared listener is replaced before accept(), so this transfer's progress and
         // completion go to the ExternalFileTransfer tied to this event.
         session.removeFileSessionListener(this.client.getFileListener());
         session.addFileSessionListener(transfer);
         // The save directory is the receive path itself when that is a directory, else its
         // parent: "/home/u/dl/a.txt" gives "/home/u/dl", which is created if missing.
         final File path = saveFile.isDirectory() ? saveFile : saveFile.getParentFile();
         if (!path.exists()) {
            path.mkdirs();
         }
         session.setSaveToDirectory(path);
         this.acceptSession(session);
         event.setStatus(7);
      }
      catch (Exception e) {
         // Any failure here, including in accept or the directory steps, marks status 10 with
         // reason 0. The log line below still runs.
         event.setStatus(10);
         event.setReason(0);
         e.printStackTrace();
      }
      System.err.println("Accept: " + event.getReceivePath() + "\nSize: " + event.getSize());
   }
   
   /**
    * Declines, then disconnects the session and marks status 10 with reason 6. acceptReceiveFile
    * also calls this when overwrite is refused.
    */
   public void declineReceiveFile(final int uid, final Object xfer) {
      final FileEvent event = (FileEvent)xfer;
      final FileTransferInvitation inv = (FileTransferInvitation)event.getExternalFileInvitation();
      final IFileSession session = inv.getSession();
      this.declineSession(session);
      this.disconnectSession(session);
      event.setReason(6);
      event.setStatus(10);
      System.err.println("Decline: " + event.getReceivePath() + "\nSize: " + event.getSize());
   }
   
   /**
    * Unlike declineReceiveFile, this sends no decline to the peer. It only disconnects and marks
    * status 10 with reason 7.
    */
   public void cancelReceiveFile(final int uid, final Object xfer) {
      final FileEvent event = (FileEvent)xfer;
      final FileTransferInvitation inv = (FileTransferInvitation)event.getExternalFileInvitation();
      final IFileSession session = inv.getSession();
      this.disconnectSession(session);
      event.setReason(7);
      event.setStatus(10);
      System.err.println("Cancelled: " + event.getReceivePath() + "\nSize: " + event.getSize());
   }
}
