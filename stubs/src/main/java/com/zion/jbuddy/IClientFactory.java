// Stand-in for the IM library: makes an account's connection to the IM service for a protocol code.
package com.zion.jbuddy;

public class IClientFactory
{
	public static IClient factory(IGateway gateway, int protocol, String user, String password)
	{
		switch (protocol)
		{
			case 10:
				return new Client.Aim(gateway, user, password);
			case 20:
				return new Client.Icq(gateway, user, password);
			case 30:
			case 40:
				return new Client(gateway, protocol, user, password);
			case 50:
				return new Client.Jabber(gateway, user, password);
			default:
				throw new IllegalArgumentException("Unknown protocol: " + protocol);
		}
	}
}
