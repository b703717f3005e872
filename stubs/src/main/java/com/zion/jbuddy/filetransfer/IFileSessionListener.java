// Stand-in for the IM library: told of each step of a file session on its own side.
package com.zion.jbuddy.filetransfer;

public interface IFileSessionListener
{
	void accepted(FileSessionEvent event);

	void declined(FileSessionEvent event);

	void canceled(FileSessionEvent event);

	void connected(FileSessionEvent event);

	void couldNotConnect(FileSessionEvent event);

	void beginTransfer(FileSessionEvent event);

	void updateProgress(FileSessionEvent event);

	void endTransfer(FileSessionEvent event);

	void lostConnection(FileSessionEvent event);
}
