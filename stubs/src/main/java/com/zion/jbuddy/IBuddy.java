// Stand-in for the IM library: one buddy-list entry with the presence its owner may see.
package com.zion.jbuddy;

import java.util.Date;

public interface IBuddy
{
	String getName();

	String getNickName();

	String getGroup();

	int getStatus();

	Date getStatusTimeStamp();

	int getIdleTime();

	String getCustomAwayMessage();

	boolean isMobile();

	String getProperty(String name);
}
