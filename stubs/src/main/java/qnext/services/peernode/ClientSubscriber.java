// Stand-in for the host client: an external IM account as the host's contact list shows it.
package qnext.services.peernode;

import qnext.services.api.ExternalFileHandler;

public interface ClientSubscriber
{
	String getClientName();

	ExternalFileHandler getFileHandler(int uid);
}
