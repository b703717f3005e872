// Stand-in for the IM library: a connection of protocol 20, whose buddy list the plug-in uploads.
package com.zion.jbuddy;

public interface IIcqClient extends IClient
{
	void sendConfigToServer();
}
