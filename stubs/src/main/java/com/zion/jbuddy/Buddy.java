// Stand-in for the IM library: a buddy-list entry with the presence the service reported at one moment.
package com.zion.jbuddy;

import java.util.Date;

final class Buddy implements IBuddy
{
	private final String name;
	private final String nickName;
	private final String group;
	private final int status;
	private final Date statusTimeStamp;
	private final int idleMinutes;
	private final String awayMessage;
	private final String resource;

	Buddy(String name, String nickName, String group, int status, Date statusTimeStamp, int idleMinutes,
		  String awayMessage, String resource)
	{
		this.name = name;
		this.nickName = nickName;
		this.group = group;
		this.status = status;
		this.statusTimeStamp = statusTimeStamp;
		this.idleMinutes = idleMinutes;
		this.awayMessage = awayMessage;
		this.resource = resource;
	}

	public String getName()
	{
		return name;
	}

	public String getNickName()
	{
		return nickName;
	}

	public String getGroup()
	{
		return group;
	}

	public int getStatus()
	{
		return status;
	}

	public Date getStatusTimeStamp()
	{
		return statusTimeStamp;
	}

	public int getIdleTime()
	{
		return idleMinutes;
	}

	public String getCustomAwayMessage()
	{
		return awayMessage;
	}

	public boolean isMobile()
	{
		// Every user of this service signs in from this program, none from a phone
		return false;
	}

	public String getProperty(String key)
	{
		return "jabber.resourceName".equals(key) ? resource : null;
	}
}
