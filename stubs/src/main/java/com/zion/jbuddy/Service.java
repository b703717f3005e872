// Stand-in for the IM library: the IM service inside this program, one namespace per protocol code; lists, grants and requests waiting for their recipient are kept in one file.
package com.zion.jbuddy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class Service
{
	private static Service instance = null;

	private final File file;

	// Buddy lists: user key -> group -> buddy name as entered -> alias (or null)
	private HashMap<String, LinkedHashMap<String, LinkedHashMap<String, String>>> lists = new HashMap<>();

	// Authorization requests made while the recipient was signed out: recipient's user key -> requester's name -> time asked
	private HashMap<String, LinkedHashMap<String, Date>> requests = new HashMap<>();

	// Granted authorizations: pairs of user keys that see each other's presence
	private HashSet<String> grants = new HashSet<>();

	// Signed-in users: user key -> client
	private final HashMap<String, Client> signedIn = new HashMap<>();

	static synchronized Service get()
	{
		if (instance == null)
		{
			String path = System.getProperty("jbuddy.service.file",
											 System.getProperty("user.home") + File.separator + ".im-service.dat");
			instance = new Service(new File(path));
		}
		return instance;
	}

	private Service(File file)
	{
		this.file = file;
		load();
	}

	/*
	 * A user's name without a resource, in the form names are compared.
	 */
	static String norm(String name)
	{
		int slash = name.indexOf('/');
		return ((slash >= 0) ? name.substring(0, slash) : name).trim().toLowerCase(Locale.ROOT);
	}

	static String key(int protocol, String name)
	{
		return protocol + ":" + norm(name);
	}

	private static String pair(String a, String b)
	{
		return (a.compareTo(b) < 0) ? a + "|" + b : b + "|" + a;
	}

	/*
	 * The entry of a list of names that stands for the given name, or null.
	 */
	static String find(Map<String, ?> names, String name)
	{
		for (String entry : names.keySet())
		{
			if (norm(entry).equals(norm(name)))
				return entry;
		}
		return null;
	}

	synchronized Map<String, LinkedHashMap<String, String>> groupsOf(String userKey)
	{
		LinkedHashMap<String, LinkedHashMap<String, String>> groups = lists.get(userKey);
		return (groups != null) ? groups : Collections.<String, LinkedHashMap<String, String>>emptyMap();
	}

	synchronized Client signedIn(int protocol, String name)
	{
		return signedIn.get(key(protocol, name));
	}

	synchronized void track(Client client, FileSession session)
	{
		client.sessions.add(session);
	}

	/*
	 * The name under which a user knows the sender: as on the user's buddy list, with the
	 * sender's resource for protocol 50.
	 */
	synchronized String senderName(String userKey, int protocol, String sender, Client from)
	{
		String name = sender;
		for (LinkedHashMap<String, String> members : groupsOf(userKey).values())
		{
			String entry = find(members, sender);
			if (entry != null)
			{
				name = entry;
				break;
			}
		}
		if ((protocol == 50) && (from != null) && from.online && (from.resource != null))
			name += "/" + from.resource;
		return name;
	}

	/*
	 * A buddy-list entry with what its owner may see of the buddy now.
	 */
	synchronized IBuddy buddy(String ownerKey, String group, String name, String alias)
	{
		String buddyKey = ownerKey.substring(0, ownerKey.indexOf(':') + 1) + norm(name);
		Client other = signedIn.get(buddyKey);
		boolean visible = grants.contains(pair(ownerKey, buddyKey)) && (other != null) && (other.status != 15);
		int status = visible ? other.status : 0;
		long now = System.currentTimeMillis();
		int idle = (status == 3) ? (int) ((now - other.statusSince) / 60000L) : 0;
		return new Buddy(name, (alias != null) ? alias : name, group, status, new Date(now), idle,
						 (status != 0) ? other.statusMessage : null,
						 ((status != 0) && (other.protocol == 50)) ? other.resource : null);
	}

	synchronized boolean signIn(Client client, String password)
	{
		if ((password == null) || (password.length() == 0) || (norm(client.name).length() == 0))
			return false;
		if (client.online)
			return true;

		// Signing in again elsewhere signs the older client out
		Client older = signedIn.get(client.key);
		if (older != null)
			signOff(older, "USER BOOTED: " + client.name + " signed on from another location");

		client.online = true;
		client.status = 1;
		client.statusMessage = null;
		client.statusSince = System.currentTimeMillis();
		signedIn.put(client.key, client);

		// The buddy list, with what this user may see of each buddy
		for (Map.Entry<String, LinkedHashMap<String, String>> group : groupsOf(client.key).entrySet())
		{
			for (Map.Entry<String, String> entry : group.getValue().entrySet())
			{
				IBuddy buddy = buddy(client.key, group.getKey(), entry.getKey(), entry.getValue());
				client.post(() -> client.gateway.incomingBuddy(client, buddy));
			}
		}

		// Authorization requests that waited for this user
		LinkedHashMap<String, Date> waiting = requests.get(client.key);
		if (waiting != null)
		{
			for (Map.Entry<String, Date> request : waiting.entrySet())
			{
				Client from = signedIn.get(key(client.protocol, request.getKey()));
				IMessage message = new Message(7, senderName(client.key, client.protocol, request.getKey(), from),
											   client.name, "", request.getValue());
				client.post(() -> client.gateway.incomingMessage(client, message));
			}
			requests.remove(client.key);
			save();
		}

		presenceChanged(client.key);
		return true;
	}

	/*
	 * Signs a client out: by its own disconnect (reason null) or because its name signed in
	 * again elsewhere.
	 */
	synchronized void signOff(Client client, String bootReason)
	{
		if (!client.online)
			return;
		client.online = false;
		client.status = 0;
		if (signedIn.get(client.key) == client)
			signedIn.remove(client.key);

		// Its file sessions lose their connection
		for (FileSession session : new ArrayList<FileSession>(client.sessions))
			session.disconnect();
		client.sessions.clear();

		if (bootReason != null)
		{
			IMessage notice = new Message(99, "", client.name,
										  "You have been signed off: " + client.name +
										  " signed on from another location.", new Date());
			client.post(() -> client.gateway.adminMessage(client, notice));
			client.post(() -> client.gateway.connectionLost(client, bootReason));
		}
		else if ((client.protocol != 30) && (client.protocol != 50))
		{
			// The plug-in raises this itself for protocols 30 and 50
			client.post(() -> client.gateway.connectionLost(client, "Signed off"));
		}
		presenceChanged(client.key);
	}

	synchronized void setStatus(Client client, int status, String message)
	{
		if (!client.online)
			return;
		if (status != client.status)
			client.statusSince = System.currentTimeMillis();
		client.status = status;
		client.statusMessage = message;
		presenceChanged(client.key);
	}

	/*
	 * Tells a watcher the presence of a user on the watcher's list, when the two are authorized.
	 */
	private void showPresence(String watcherKey, String userKey)
	{
		Client watcher = signedIn.get(watcherKey);
		if ((watcher == null) || watcherKey.equals(userKey) || !grants.contains(pair(watcherKey, userKey)))
			return;
		for (Map.Entry<String, LinkedHashMap<String, String>> group : groupsOf(watcherKey).entrySet())
		{
			for (Map.Entry<String, String> entry : group.getValue().entrySet())
			{
				if (key(watcher.protocol, entry.getKey()).equals(userKey))
				{
					IBuddy buddy = buddy(watcherKey, group.getKey(), entry.getKey(), entry.getValue());
					watcher.post(() -> watcher.gateway.incomingBuddy(watcher, buddy));
				}
			}
		}
	}

	private void presenceChanged(String userKey)
	{
		for (String watcherKey : new ArrayList<String>(signedIn.keySet()))
			showPresence(watcherKey, userKey);
	}

	synchronized boolean addBuddy(Client client, String name, String alias, String group)
	{
		String buddyKey = key(client.protocol, name);
		if (!client.online || buddyKey.equals(client.key) || (norm(name).length() == 0))
			return false;
		LinkedHashMap<String, String> members =
				lists.computeIfAbsent(client.key, k -> new LinkedHashMap<>()).computeIfAbsent(group, g -> new LinkedHashMap<>());
		if (find(members, name) != null)
			return false;
		members.put(name, alias);

		// Until the buddy grants it, adding asks for authorization
		if (!grants.contains(pair(client.key, buddyKey)))
		{
			removeRequest(buddyKey, client.name);
			Date asked = new Date();
			Client buddy = signedIn.get(buddyKey);
			if (buddy != null)
			{
				IMessage message = new Message(7, senderName(buddyKey, client.protocol, client.name, client),
											   buddy.name, "", asked);
				buddy.post(() -> buddy.gateway.incomingMessage(buddy, message));
			}
			else
				requests.computeIfAbsent(buddyKey, k -> new LinkedHashMap<>()).put(client.name, asked);
		}
		save();
		return true;
	}

	synchronized void removeBuddy(Client client, String name, String group)
	{
		if (!client.online)
			throw new IllegalStateException("Not signed in: " + client.name);
		LinkedHashMap<String, String> members = groupsOf(client.key).get(group);
		String entry = (members != null) ? find(members, name) : null;
		if (entry != null)
		{
			members.remove(entry);
			save();
		}
	}

	private boolean removeRequest(String recipientKey, String requester)
	{
		LinkedHashMap<String, Date> waiting = requests.get(recipientKey);
		String entry = (waiting != null) ? find(waiting, requester) : null;
		if (entry == null)
			return false;
		waiting.remove(entry);
		if (waiting.isEmpty())
			requests.remove(recipientKey);
		return true;
	}

	synchronized boolean send(Client client, IMessage message)
	{
		if (!client.online)
			return false;
		String toKey = key(client.protocol, message.getRecipient());
		Client to = signedIn.get(toKey);

		// Answers to authorization requests act on the service even if the asker is away
		if ((message.getType() == 5) || (message.getType() == 6))
		{
			removeRequest(client.key, message.getRecipient());
			if (message.getType() == 5)
			{
				grants.add(pair(client.key, toKey));
				showPresence(toKey, client.key);
				showPresence(client.key, toKey);
			}
			save();
			if (to != null)
				deliver(client, to, message);
			return true;
		}
		if (to == null)
			return false;
		deliver(client, to, message);
		return true;
	}

	private void deliver(Client from, Client to, IMessage message)
	{
		IMessage delivered = new Message(message.getType(), senderName(to.key, from.protocol, from.name, from),
										 message.getRecipient(), message.getMessage(), new Date());
		to.post(() -> to.gateway.incomingMessage(to, delivered));
	}

	@SuppressWarnings("unchecked")
	private void load()
	{
		if (!file.isFile())
			return;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
		{
			Object[] data = (Object[]) in.readObject();
			lists = (HashMap<String, LinkedHashMap<String, LinkedHashMap<String, String>>>) data[0];
			requests = (HashMap<String, LinkedHashMap<String, Date>>) data[1];
			grants = (HashSet<String>) data[2];
		}
		catch (Exception exc)
		{
			System.err.println("IM service: cannot read " + file + ", starting empty: " + exc);
		}
	}

	synchronized void save()
	{
		File temp = new File(file.getPath() + ".tmp");
		try
		{
			File folder = file.getAbsoluteFile().getParentFile();
			if (folder != null)
				folder.mkdirs();
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp)))
			{
				out.writeObject(new Object[] { lists, requests, grants });
			}
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException exc)
		{
			System.err.println("IM service: cannot write " + file + ": " + exc);
		}
	}
}
