/*
 * Bridges one IFileSession's events to a FileEvent. Each callback acts only while
 * transfer.isActive() is true, and then writes a status, sometimes a reason or processed byte
 * count, and a stderr line. Once the transfer is no longer active, every later session event is
 * ignored. The logged path follows the session direction.
 */
package qnext.peernode.message.external;

import com.zion.jbuddy.filetransfer.FileSessionEvent;
import com.zion.jbuddy.filetransfer.IFileSession;
import com.zion.jbuddy.filetransfer.IFileSessionListener;

import qnext.peernode.transfer.FileEvent;

public final class ExternalFileTransfer implements IFileSessionListener
{
    private ExternalClient client;
	private IFileSession session;
	private FileEvent transfer;
	
	protected ExternalFileTransfer(ExternalClient client, 
            IFileSession session, FileEvent transfer)
	{
        this.client = client;
		this.session = session;
		this.transfer = transfer;
	}
    
    /**
     * Outgoing sessions report the send path; all other sessions report the receive path.
     */
    private String getStatusPath()
    {
        return(this.session.isOutgoing()?
                this.transfer.getSendPath():this.transfer.getReceivePath());
    }
	
	protected IFileSession getSession()
	{
		return(this.session);
	}
	
	/**
	 * Only outgoing sessions are cancelled, and incoming ones are just disconnected. A cancel that
	 * throws is printed and disconnect still runs.
	 */
	protected void cancelAndDisconnect()
	{
		if (this.transfer.isActive()==true)
		{
			try
			{
				if (this.session.isOutgoing()==true)
					this.session.cancel("");
			}
			catch (Exception error)
			{
				error.printStackTrace();
			}
			this.session.disconnect();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zion.jbuddy.filetransfer.IFileSessionListener#accepted(com.zion.jbuddy.filetransfer.FileSessionEvent)
	 */
	public void accepted(FileSessionEvent event)
	{
        if (this.transfer.isActive()==true)
		{
            this.transfer.setStatus(7);
            System.err.println("session accepted: "+this.getStatusPath());
        }
	}

	/*
	 * (non-Javadoc)
	 * @see com.zion.jbuddy.filetransfer.IFileSessionListener#beginTransfer(com.zion.jbuddy.filetransfer.FileSessionEvent)
	 */
	public void beginTransfer(FileSessionEvent event)
	{
        if (this.transfer.isActive()==true)
		{
            // The status value depends on direction. Processed is seeded with the progress already
            // reported so the count does not start from zero.
            this.transfer.setStatus(this.session.isOutgoing()?
                    4:5);
            this.transfer.setProcessed(this.session.getCurrentFileProgress());
            System.err.println("begin transfer: "+this.getStatusPath());
        }
	}

	/*
	 * (non-Javadoc)
	 * @see com.zion.jbuddy.filetransfer.IFileSessionListener#canceled(com.zion.jbuddy.filetransfer.FileSessionEvent)
	 */
	public void canceled(FileSessionEvent event)
	{
        if (this.transfer.isActive()==true)
		{
            // canceled, couldNotConnect and lostConnection's failure path set the same status
            // value, so only the reason code written after it tells them apart.
            this.transfer.setStatus(10);
            this.transfer.setReason(3);
            System.err.println("session cancelled: "+this.getStatusPath());
        }
	}

	/*
	 * (non-Javadoc)
	 * @see com.zion.jbuddy.filetransfer.IFileSessionListener#connected(com.zion.jbuddy.filetransfer.FileSessionEvent)
	 */
	public void connected(FileSessionEvent event)
	{
        if (this.transfer.isActive()==true)
		{
            this.transfer.setStatus(13);
            System.err.println("session connected: "+this.getStatusPath());
        }
	}

	/*
	 * (non-Javadoc)
	 * @see com.zion.jbuddy.filetransfer.IFileSessionListener#couldNotConnect(com.zion.jbuddy.filetransfer.FileSessionEvent)
	 */
	public void couldNotConnect(FileSessionEvent event)
	{
        if (this.transfer.isActive()==true)
        {
            this.transfer.setStatus(10);
            this.transfer.setReason(2);
            System.err.println("session not connected: "+this.getStatusPath());
        }
	}

	/*
	 * (non-Javadoc)
	 * @see com.zion.jbuddy.filetransfer.IFileSessionListener#declined(com.zion.jbuddy.filetransfer.FileSessionEvent)
	 */
	public void declined(FileSessionEvent event)
	{
        if (this.transfer.isActive()==true)
		{
            this.transfer.setStatus(3);
            System.err.println("session declined: "+this.getStatusPath());
        }
	}

	/*
	 * (non-Javadoc)
	 * @see com.zion.jbuddy.filetransfer.IFileSessionListener#endTransfer(com.zion.jbuddy.filetransfer.FileSessionEvent)
	 */
	public void endTransfer(FileSessionEvent event)
	{
        if (this.transfer.isActive()==true)
        {
            this.transfer.setStatus(11);
            System.err.println("session end: "+this.getStatusPath());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zion.jbuddy.filetransfer.IFileSessionListener#lostConnection(com.zion.jbuddy.filetransfer.FileSessionEvent)
	 */
	public void lostConnection(FileSessionEvent event)
	{
        if (this.transfer.isActive()==true)
		{
            if (this.session.isIncoming()==true)
            {
                // an incoming transfer that already has every byte counts as done
                if (this.session.getCurrentFileProgress()==this.transfer.getSize())
                {
                    this.transfer.setStatus(11);
                    System.err.println("session lost connect: "+this.getStatusPath());
                    return;
                }
            }
            this.transfer.setStatus(10);
            this.transfer.setReason(5);
            System.err.println("session lost connect: "+this.getStatusPath());
        }
	}

	/*
	 * (non-Javadoc)
	 * @see com.zion.jbuddy.filetransfer.IFileSessionListener#updateProgress(com.zion.jbuddy.filetransfer.FileSessionEvent)
	 */
	public void updateProgress(FileSessionEvent event)
	{
        if (this.transfer.isActive()==true)
		{
            // Copies the session's running byte count into the transfer each time progress is
            // reported.
            this.transfer.setProcessed(this.session.getCurrentFileProgress());
            System.err.println("session update progress: "+this.getStatusPath()+
               " "+this.session.getCurrentFileProgress()+
               " bytes");
        }
	}
}
