// Stand-in for the IM library: a connection of protocol 10, whose buddy list the plug-in uploads.
package com.zion.jbuddy;

public interface IAimClient extends IClient
{
	void sendConfigToServer();
}
