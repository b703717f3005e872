// Stand-in for the IM library: one account's connection to the IM service held in this program.
package com.zion.jbuddy;

import com.zion.jbuddy.filetransfer.IFileSession;
import com.zion.jbuddy.filetransfer.IFileSessionInvitationListener;

import java.io.File;
import java.io.IOException;

public interface IClient
{
	boolean connect();

	boolean connect(String host, int port) throws IOException;

	void disconnect();

	boolean isOnline();

	int getProtocol();

	String getName();

	String getNickName();

	int getStatus();

	void setStatus(int status, String message);

	void setPermitMode(int mode);

	BuddyList getBuddyList();

	boolean addBuddy(String name, String alias, String group);

	void removeBuddy(String name, String group);

	boolean sendMessage(IMessage message);

	int numberOfMessagesSent();

	void addFileSessionInvitationListener(IFileSessionInvitationListener listener);

	IFileSession createFileSession(String recipient, File file) throws IOException;
}
