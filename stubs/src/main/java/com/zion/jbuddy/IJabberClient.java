// Stand-in for the IM library: a connection of protocol 50, with its resource name and connection options.
package com.zion.jbuddy;

public interface IJabberClient extends IClient
{
	void setResourceName(String resource);

	void setUseXMPP(boolean useXMPP);

	void setSecure(boolean tlsRequired, boolean sslEnabled);

	void sendConfigToServer();
}
