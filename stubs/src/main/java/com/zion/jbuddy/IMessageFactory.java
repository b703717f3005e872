// Stand-in for the IM library: makes a message of a type from a client's user to a recipient.
package com.zion.jbuddy;

public class IMessageFactory
{
	public static IMessage factory(int type, IClient client, String recipient, String text)
	{
		return new Message(type, client.getName(), recipient, text, null);
	}
}
