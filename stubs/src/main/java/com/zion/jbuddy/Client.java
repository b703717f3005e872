// Stand-in for the IM library: an account's connection, a user of the IM service held in this program.
package com.zion.jbuddy;

import com.zion.jbuddy.filetransfer.IFileSession;
import com.zion.jbuddy.filetransfer.IFileSessionInvitationListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class Client implements IClient
{
	final Service service = Service.get();
	final IGateway gateway;
	final int protocol;
	final String name;
	final String key;
	private final String password;
	private final BuddyList buddyList = new BuddyList(this);
	private final AtomicInteger messagesSent = new AtomicInteger();
	final List<IFileSessionInvitationListener> invitationListeners = new CopyOnWriteArrayList<IFileSessionInvitationListener>();

	// Callbacks to this client run one after another on a thread of the service
	private final ExecutorService callbacks;

	// Presence and open file sessions, guarded by the service
	volatile boolean online = false;
	int status = 0;
	String statusMessage = null;
	long statusSince = 0;
	String resource = null;
	final ArrayList<FileSession> sessions = new ArrayList<FileSession>();

	Client(IGateway gateway, int protocol, String name, String password)
	{
		this.gateway = gateway;
		this.protocol = protocol;
		this.name = name;
		this.password = password;
		this.key = Service.key(protocol, name);
		this.callbacks = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
			runnable ->
			{
				Thread thread = new Thread(runnable, "IM service callbacks: " + protocol + ":" + name);
				thread.setDaemon(true);
				return thread;
			});
	}

	/*
	 * Queues a callback to this client behind the ones already queued.
	 */
	void post(Runnable callback)
	{
		callbacks.execute(() ->
		{
			try
			{
				callback.run();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		});
	}

	public boolean connect()
	{
		return service.signIn(this, password);
	}

	public boolean connect(String host, int port) throws IOException
	{
		// The service runs in this program: only this machine reaches it
		String target = (host != null) ? host.trim() : "";
		if (!target.equalsIgnoreCase("localhost") && !target.equals("127.0.0.1"))
			throw new UnknownHostException(target);
		return connect();
	}

	public void disconnect()
	{
		service.signOff(this, null);
	}

	public boolean isOnline()
	{
		return online;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public String getName()
	{
		return name;
	}

	public String getNickName()
	{
		return name;
	}

	public int getStatus()
	{
		synchronized (service)
		{
			return online ? status : 0;
		}
	}

	public void setStatus(int status, String message)
	{
		service.setStatus(this, status, message);
	}

	public void setPermitMode(int mode)
	{
		// The service lets every user reach every other; it has no other privacy mode to set
	}

	public BuddyList getBuddyList()
	{
		return buddyList;
	}

	public boolean addBuddy(String name, String alias, String group)
	{
		return service.addBuddy(this, name, alias, group);
	}

	public void removeBuddy(String name, String group)
	{
		service.removeBuddy(this, name, group);
	}

	public boolean sendMessage(IMessage message)
	{
		boolean sent = service.send(this, message);
		if (sent && (message.getType() >= 0) && (message.getType() <= 2))
			messagesSent.incrementAndGet();
		return sent;
	}

	public int numberOfMessagesSent()
	{
		return messagesSent.get();
	}

	public void addFileSessionInvitationListener(IFileSessionInvitationListener listener)
	{
		invitationListeners.add(listener);
	}

	public IFileSession createFileSession(String recipient, File file) throws IOException
	{
		if (!online)
			throw new IOException("Not signed in: " + name);
		if (!file.isFile())
			throw new FileNotFoundException(file.getPath());
		FileSession session = new FileSession(this, recipient, file);
		service.track(this, session);
		return session;
	}

	/*
	 * Stores this user's buddy list with the service.
	 */
	public void sendConfigToServer()
	{
		service.save();
	}

	static final class Aim extends Client implements IAimClient
	{
		Aim(IGateway gateway, String name, String password)
		{
			super(gateway, 10, name, password);
		}
	}

	static final class Icq extends Client implements IIcqClient
	{
		Icq(IGateway gateway, String name, String password)
		{
			super(gateway, 20, name, password);
		}
	}

	static final class Jabber extends Client implements IJabberClient
	{
		Jabber(IGateway gateway, String name, String password)
		{
			super(gateway, 50, name, password);
		}

		public void setResourceName(String resource)
		{
			synchronized (service)
			{
				this.resource = resource;
			}
		}

		public void setUseXMPP(boolean useXMPP)
		{
			// The service inside this program has no wire protocol to choose
		}

		public void setSecure(boolean tlsRequired, boolean sslEnabled)
		{
			// The service inside this program has no transport to secure
		}
	}
}
