// Stand-in for the IM library: the callbacks through which the IM service reaches an account.
package com.zion.jbuddy;

public interface IGateway
{
	void adminMessage(IClient client, IMessage message);

	void connectionLost(IClient client, String reason);

	void incomingBuddy(IClient client, IBuddy buddy);

	void incomingMessage(IClient client, IMessage message);
}
