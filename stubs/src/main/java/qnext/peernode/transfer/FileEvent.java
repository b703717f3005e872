// Stand-in for the host's File Transfer plug-in: one file transfer, as its transfers window shows it.
package qnext.peernode.transfer;

import qnext.services.api.ExternalFileHandler;
import qnext.services.api.ExternalFileInvitation;

/**
 * Status codes: 0 offered (incoming, waiting for the user), 2 queued, 1 invitation sent,
 * 13 connected, 7 accepted, 4 sending, 5 receiving, and the ends 3 declined by the contact,
 * 10 ended (see the reason) and 11 completed. Reasons: 0 error, 2 could not connect,
 * 3 cancelled by the contact, 5 connection lost, 6 declined, 7 cancelled.
 */
public class FileEvent
{
	private final TransferNode node;
	private final int uid;
	private final boolean outgoing;
	private final String filename;
	private final long size;
	private final String sendPath;
	private final ExternalFileInvitation invitation;
	/** The external contact's file handler; null for a native peer. */
	final ExternalFileHandler handler;
	private volatile String receivePath;
	private volatile int status;
	private volatile int reason = 0;
	private volatile long processed = 0;
	/** Set once the end of the transfer has been handled. */
	boolean finished = false;
	/** Set once an outgoing external send was handed to its handler. */
	boolean started = false;

	FileEvent(TransferNode node, int uid, boolean outgoing, String filename, long size, String sendPath, String receivePath, ExternalFileInvitation invitation, ExternalFileHandler handler, int status)
	{
		this.node = node;
		this.uid = uid;
		this.outgoing = outgoing;
		this.filename = filename;
		this.size = size;
		this.sendPath = sendPath;
		this.receivePath = receivePath;
		this.invitation = invitation;
		this.handler = handler;
		this.status = status;
	}

	public int getUID()
	{
		return uid;
	}

	public String getFilename()
	{
		return filename;
	}

	public long getSize()
	{
		return size;
	}

	public String getSendPath()
	{
		return sendPath;
	}

	public String getReceivePath()
	{
		return receivePath;
	}

	public ExternalFileInvitation getExternalFileInvitation()
	{
		return invitation;
	}

	/**
	 * False once the transfer ended (declined, failed or cancelled, or completed).
	 */
	public boolean isActive()
	{
		return !isEnded(status);
	}

	/**
	 * A transfer that ended stays ended (a late "accepted" after "completed" is ignored).
	 */
	public void setStatus(int status)
	{
		synchronized (this)
		{
			if (isEnded(this.status))
				return;
			this.status = status;
		}
		node.eventChanged(this);
	}

	public void setReason(int reason)
	{
		this.reason = reason;
		node.eventChanged(this);
	}

	public void setProcessed(long processed)
	{
		this.processed = processed;
		node.eventChanged(this);
	}

	static boolean isEnded(int status)
	{
		return status == 3 || status == 10 || status == 11;
	}

	void setReceivePath(String receivePath)
	{
		this.receivePath = receivePath;
	}

	boolean isOutgoing()
	{
		return outgoing;
	}

	int getStatus()
	{
		return status;
	}

	long getProcessed()
	{
		return processed;
	}

	String getStatusText()
	{
		switch (status)
		{
			case 0: return "offered";
			case 1: return "waiting for the contact";
			case 2: return "queued";
			case 3: return "declined by the contact";
			case 4: return "sending";
			case 5: return "receiving";
			case 7: return "accepted";
			case 11: return "completed";
			case 13: return "connected";
			case 10:
				switch (reason)
				{
					case 2: return "could not connect";
					case 3: return "cancelled by the contact";
					case 5: return "connection lost";
					case 6: return "declined";
					case 7: return "cancelled";
					default: return "failed";
				}
			default: return "status " + status;
		}
	}
}
