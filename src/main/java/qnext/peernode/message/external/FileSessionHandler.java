package qnext.peernode.message.external;

import com.zion.jbuddy.filetransfer.FileSessionEvent;
import com.zion.jbuddy.filetransfer.FileSessionInvitationEvent;
import com.zion.jbuddy.filetransfer.IFileSession;
import com.zion.jbuddy.filetransfer.IFileSessionInvitationListener;
import com.zion.jbuddy.filetransfer.IFileSessionListener;

/**
 * Routes file-session callbacks for one client to the transfer handler of the sender's node.
 */
public final class FileSessionHandler implements IFileSessionInvitationListener, IFileSessionListener {
private ExternalClient client;

protected FileSessionHandler(ExternalClient iclient) {
	client = iclient;
}

// IFileSessionInvitationListener
// -----------------------------------	
public void invitationReceived(FileSessionInvitationEvent eve) {
	// Grab file session, then read the user name.
	IFileSession session = eve.getFileSession();
	session.getSender();

	// Find the node for the sender.
	ExternalPeerNode node = client.findOrCreateNode(session.getSender());

	// Validate the node.
	if (node != null) {
		// Give the session.
		((ExternalFileTransferHandler) client.getFileHandler(node.getNode().getUID())).registerIncoming(node, session);
	} else {
		// Decline the invitation.
		try {
			System.err.println("Decline: " + session.getCurrentFile().getAbsolutePath() + "\nSender: " + session.getSender() + "\nClient: " + client.getDisplayName());
			session.decline("");
		} catch (Exception ex) {}
	}
}

// IFileSessionListener
// -----------------------------------
public void accepted(FileSessionEvent eve) {}

public void beginTransfer(FileSessionEvent eve) {}

public void canceled(FileSessionEvent eve) {
	// Grab file session, then read the user name.
	IFileSession session = (IFileSession) eve.getSource();
	session.getSender();

	// Find the node for the sender.
	ExternalPeerNode node = client.findOrCreateNode(session.getSender());

	// Validate the node.
	if (node != null)
		((ExternalFileTransferHandler) client.getFileHandler(node.getNode().getUID())).cancelIncoming(node, session);
}

public void connected(FileSessionEvent eve) {
}

public void couldNotConnect(FileSessionEvent eve) {}

public void declined(FileSessionEvent tran) {}

public void endTransfer(FileSessionEvent tran) {}

public void lostConnection(FileSessionEvent tran) {}

public void updateProgress(FileSessionEvent tran) {}
}
