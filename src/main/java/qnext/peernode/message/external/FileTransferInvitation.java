/*
 * Exposes an incoming file session as an ExternalFileInvitation, reading name, size and file count
 * straight from the session.
 */
package qnext.peernode.message.external;

import com.qnext.utility.Toolbox;
import com.zion.jbuddy.filetransfer.IFileSession;

import qnext.services.api.ExternalFileInvitation;

public class FileTransferInvitation implements ExternalFileInvitation {
	private ExternalClient client;
	private IFileSession session;

	protected FileTransferInvitation(ExternalClient client, IFileSession session) {
		this.client = client;
		this.session = session;
	}

	public String getDisplayName() {
		// For several files the label is the skin's im.multi.file string with %1 set to the count,
		// e.g. 3; otherwise it is the session's file name.
		if (session.getNumberOfFiles() > 1) {
			return Toolbox.replaceAll(client.getPeerMenuApi().skin.getSkin().findStringTableEntry(
					"im.multi.file"), "%1", Integer.toString(session.getNumberOfFiles()));
		}
		return getName();
	}

	public String getName() {
		return session.getFileName();
	}

	public boolean isMultipleSend() {
		return session.getNumberOfFiles() > 1;
	}

	public long getSize() {
		return session.getFileSize();
	}

	protected IFileSession getSession() {
		return session;
	}
}
