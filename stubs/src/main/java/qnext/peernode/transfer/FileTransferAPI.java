// Stand-in for the host's File Transfer plug-in: its public API as other plug-ins call it.
package qnext.peernode.transfer;

import qnext.client.implement.PeerNodeAPI;
import qnext.services.api.ExternalFileInvitation;
import qnext.services.peernode.PeerNodeWrapper;

public class FileTransferAPI extends PeerNodeAPI
{
	FileTransferAPI(TransferNode parent)
	{
		super(parent);
	}

	private TransferNode node()
	{
		return (TransferNode) parent;
	}

	public FileRegisterSend getMultiFileCollector(int uid)
	{
		return new FileRegisterSend(node(), uid);
	}

	/**
	 * Shows a file that an external contact offers, so that the user can accept or decline it.
	 */
	public void addIncomingExternalFile(PeerNodeWrapper contact, ExternalFileInvitation invitation)
	{
		node().addIncoming(contact, invitation);
	}

	/**
	 * The contact withdrew the offer: it ends, cancelled by the peer.
	 */
	public void cancelIncomingExternalFile(PeerNodeWrapper contact, ExternalFileInvitation invitation)
	{
		node().cancelIncoming(invitation);
	}

	/**
	 * The newest transfer still under way with uid for fileName, in the given direction; path
	 * (the local send or receive path) narrows it unless null. Null when there is none.
	 */
	public FileEvent findEvent(int uid, String fileName, String path, boolean outgoing)
	{
		return node().findEvent(uid, fileName, path, outgoing);
	}
}
