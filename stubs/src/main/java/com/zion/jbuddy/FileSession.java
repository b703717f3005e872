// Stand-in for the IM library: one side of a file offered between two users of the IM service; the copy runs on a thread of the service.
package com.zion.jbuddy;

import com.zion.jbuddy.filetransfer.FileSessionEvent;
import com.zion.jbuddy.filetransfer.FileSessionInvitationEvent;
import com.zion.jbuddy.filetransfer.IFileSession;
import com.zion.jbuddy.filetransfer.IFileSessionInvitationListener;
import com.zion.jbuddy.filetransfer.IFileSessionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

final class FileSession implements IFileSession
{
	// States of a transfer
	private static final int NEW = 0;
	private static final int OFFERED = 1;
	private static final int TRANSFERRING = 2;
	private static final int DONE = 3;
	private static final int ENDED = 4;

	// What the two sides share
	private static final class Transfer
	{
		File source;
		String fileName;
		long size;
		volatile long progress = 0;
		volatile int state = NEW;
		FileSession outgoing;
		FileSession incoming;
	}

	private final Transfer transfer;
	private final Client owner;
	private final boolean outgoing;
	private final String peer;
	private final List<IFileSessionListener> listeners = new CopyOnWriteArrayList<IFileSessionListener>();
	private volatile boolean progressEvents = false;
	private volatile File saveDirectory = null;

	/*
	 * The sender's side: peer is the recipient.
	 */
	FileSession(Client sender, String recipient, File file)
	{
		this.transfer = new Transfer();
		this.owner = sender;
		this.outgoing = true;
		this.peer = recipient;
		transfer.source = file;
		transfer.fileName = file.getName();
		transfer.size = file.length();
		transfer.outgoing = this;
	}

	/*
	 * The recipient's side: peer is the sender, as the recipient names them.
	 */
	private FileSession(Transfer transfer, Client recipient, String sender)
	{
		this.transfer = transfer;
		this.owner = recipient;
		this.outgoing = false;
		this.peer = sender;
	}

	/*
	 * Queues a step for this side's listeners on its client's callback thread.
	 */
	private void fire(BiConsumer<IFileSessionListener, FileSessionEvent> step)
	{
		owner.post(() ->
		{
			FileSessionEvent event = new FileSessionEvent(this);
			for (IFileSessionListener listener : listeners)
				step.accept(listener, event);
		});
	}

	private void fireBoth(BiConsumer<IFileSessionListener, FileSessionEvent> step)
	{
		transfer.outgoing.fire(step);
		transfer.incoming.fire(step);
	}

	private void reportProgress()
	{
		if (transfer.outgoing.progressEvents)
			transfer.outgoing.fire(IFileSessionListener::updateProgress);
		if (transfer.incoming.progressEvents)
			transfer.incoming.fire(IFileSessionListener::updateProgress);
	}

	private FileSession other()
	{
		synchronized (transfer)
		{
			return outgoing ? transfer.incoming : transfer.outgoing;
		}
	}

	private boolean move(int from, int to)
	{
		synchronized (transfer)
		{
			if (transfer.state != from)
				return false;
			transfer.state = to;
			return true;
		}
	}

	/*
	 * Ends an offered or running transfer; returns whether it was one.
	 */
	private boolean end()
	{
		synchronized (transfer)
		{
			if ((transfer.state != OFFERED) && (transfer.state != TRANSFERRING))
				return false;
			transfer.state = ENDED;
			return true;
		}
	}

	public void invite() throws IOException
	{
		if (!outgoing)
			throw new IOException("Only the sender invites");
		Client recipient = owner.service.signedIn(owner.protocol, peer);
		if (!owner.online || (recipient == null))
			throw new IOException(peer + " is not signed in");
		FileSession incoming = new FileSession(transfer, recipient,
				owner.service.senderName(recipient.key, owner.protocol, owner.name, owner));
		synchronized (transfer)
		{
			if (transfer.state != NEW)
				throw new IOException("Already invited: " + transfer.fileName);
			transfer.incoming = incoming;
			transfer.state = OFFERED;
		}
		owner.service.track(recipient, incoming);
		recipient.post(() ->
		{
			FileSessionInvitationEvent event = new FileSessionInvitationEvent(incoming);
			for (IFileSessionInvitationListener listener : recipient.invitationListeners)
				listener.invitationReceived(event);
		});
	}

	public void accept() throws IOException
	{
		if (outgoing || !move(OFFERED, TRANSFERRING))
			throw new IOException("No offer of " + transfer.fileName + " waits to be accepted");
		transfer.outgoing.fire(IFileSessionListener::accepted);
		File target = getCurrentFile();
		Thread copier = new Thread(() -> copy(target), "IM service file transfer: " + transfer.fileName);
		copier.setDaemon(true);
		copier.start();
	}

	/*
	 * Copies the file into the recipient's folder, reporting progress to both sides.
	 */
	private void copy(File target)
	{
		fireBoth(IFileSessionListener::connected);
		fireBoth(IFileSessionListener::beginTransfer);
		try
		{
			try (InputStream in = new FileInputStream(transfer.source);
				 OutputStream out = new FileOutputStream(target))
			{
				byte[] buffer = new byte[64 * 1024];
				long lastReport = System.currentTimeMillis();
				int count;
				while ((transfer.state == TRANSFERRING) && ((count = in.read(buffer)) > 0))
				{
					out.write(buffer, 0, count);
					transfer.progress += count;
					if (System.currentTimeMillis() - lastReport >= 100)
					{
						reportProgress();
						lastReport = System.currentTimeMillis();
					}
				}
			}
			if (move(TRANSFERRING, DONE))
			{
				reportProgress();
				fireBoth(IFileSessionListener::endTransfer);
				return;
			}
		}
		catch (IOException exc)
		{
			if (move(TRANSFERRING, ENDED))
				fireBoth(IFileSessionListener::lostConnection);
		}

		// Cancelled, disconnected or failed: no partial copy stays
		target.delete();
	}

	public void decline(String reason) throws IOException
	{
		if (outgoing || !move(OFFERED, ENDED))
			throw new IOException("No offer of " + transfer.fileName + " waits to be declined");
		transfer.outgoing.fire(IFileSessionListener::declined);
	}

	public void cancel(String reason) throws IOException
	{
		if (end())
			other().fire(IFileSessionListener::canceled);
		else
			move(NEW, ENDED);
	}

	public void disconnect()
	{
		if (end())
			other().fire(IFileSessionListener::lostConnection);
	}

	public boolean isOutgoing()
	{
		return outgoing;
	}

	public boolean isIncoming()
	{
		return !outgoing;
	}

	public String getSender()
	{
		return outgoing ? owner.name : peer;
	}

	public File getCurrentFile()
	{
		if (outgoing)
			return transfer.source;
		File folder = saveDirectory;
		return new File((folder != null) ? folder : new File(System.getProperty("user.home")), transfer.fileName);
	}

	public String getFileName()
	{
		return transfer.fileName;
	}

	public long getFileSize()
	{
		return transfer.size;
	}

	public int getNumberOfFiles()
	{
		// A session carries the one file it was created with
		return 1;
	}

	public long getCurrentFileProgress()
	{
		return transfer.progress;
	}

	public void setDescription(String description)
	{
		// The recipient sees the file's name; the service carries no description
	}

	public void setProgressThreadEnabled(boolean enabled)
	{
		progressEvents = enabled;
	}

	public void setSaveToDirectory(File directory)
	{
		saveDirectory = directory;
	}

	public void addFileSessionListener(IFileSessionListener listener)
	{
		listeners.add(listener);
	}

	public void removeFileSessionListener(IFileSessionListener listener)
	{
		listeners.remove(listener);
	}
}
