// Stand-in for the host client: an external IM account's file sender/receiver, as the file-transfer plug-in calls it.
package qnext.services.api;

public interface ExternalFileHandler
{
	boolean sendFile(int uid, Object xfer);

	void sendComplete(Object xfer);

	boolean isValidSend(int uid, String filename, long size);

	void queuedSendCancelled(int uid, Object xfer, long size);

	int getConcurrentSendLimit();

	void receiveComplete(Object xfer);

	void acceptReceiveFile(int uid, Object xfer, boolean silent, boolean assumeOverwrite);

	void declineReceiveFile(int uid, Object xfer);

	void cancelReceiveFile(int uid, Object xfer);
}
