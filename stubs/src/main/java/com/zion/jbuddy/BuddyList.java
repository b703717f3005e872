// Stand-in for the IM library: an account's buddy list by group, as the IM service keeps it.
package com.zion.jbuddy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BuddyList
{
	private final Client client;

	BuddyList(Client client)
	{
		this.client = client;
	}

	private Map<String, LinkedHashMap<String, String>> groups()
	{
		return client.service.groupsOf(client.key);
	}

	public Enumeration<String> getListOfGroups()
	{
		synchronized (client.service)
		{
			return Collections.enumeration(new ArrayList<String>(groups().keySet()));
		}
	}

	public Enumeration<IBuddy> getBuddiesInGroup(String group)
	{
		ArrayList<IBuddy> buddies = new ArrayList<IBuddy>();
		synchronized (client.service)
		{
			LinkedHashMap<String, String> members = groups().get(group);
			if (members != null)
			{
				for (Map.Entry<String, String> entry : members.entrySet())
					buddies.add(client.service.buddy(client.key, group, entry.getKey(), entry.getValue()));
			}
		}
		return Collections.enumeration(buddies);
	}

	public IBuddy getBuddyInGroup(String group, String name)
	{
		synchronized (client.service)
		{
			LinkedHashMap<String, String> members = groups().get(group);
			String entry = (members != null) ? Service.find(members, name) : null;
			return (entry != null) ? client.service.buddy(client.key, group, entry, members.get(entry)) : null;
		}
	}

	public Enumeration<String> getAllGroupsForBuddy(String name)
	{
		ArrayList<String> found = new ArrayList<String>();
		synchronized (client.service)
		{
			for (Map.Entry<String, LinkedHashMap<String, String>> group : groups().entrySet())
			{
				if (Service.find(group.getValue(), name) != null)
					found.add(group.getKey());
			}
		}
		return Collections.enumeration(found);
	}

	public int getGroupCountForBuddyName(String name)
	{
		int count = 0;
		synchronized (client.service)
		{
			for (LinkedHashMap<String, String> members : groups().values())
			{
				if (Service.find(members, name) != null)
					count++;
			}
		}
		return count;
	}
}
