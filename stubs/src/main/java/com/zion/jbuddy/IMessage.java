// Stand-in for the IM library: a message of some type between two users of the IM service.
package com.zion.jbuddy;

import java.util.Date;

public interface IMessage
{
	int getType();

	String getSender();

	String getRecipient();

	String getMessage();

	Date getTimeStamp();
}
