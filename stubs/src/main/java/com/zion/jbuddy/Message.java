// Stand-in for the IM library: a message as sent, or as delivered with its time stamp.
package com.zion.jbuddy;

import java.util.Date;

final class Message implements IMessage
{
	private final int type;
	private final String sender;
	private final String recipient;
	private final String text;
	private final Date timeStamp;

	Message(int type, String sender, String recipient, String text, Date timeStamp)
	{
		this.type = type;
		this.sender = sender;
		this.recipient = recipient;
		this.text = (text != null) ? text : "";
		this.timeStamp = timeStamp;
	}

	public int getType()
	{
		return type;
	}

	public String getSender()
	{
		return sender;
	}

	public String getRecipient()
	{
		return recipient;
	}

	public String getMessage()
	{
		return text;
	}

	public Date getTimeStamp()
	{
		return timeStamp;
	}
}
