// Stand-in for the IM library: a file offered to this account, carrying the incoming IFileSession.
package com.zion.jbuddy.filetransfer;

import java.util.EventObject;

public class FileSessionInvitationEvent extends EventObject
{
	public FileSessionInvitationEvent(IFileSession session)
	{
		super(session);
	}

	public IFileSession getFileSession()
	{
		return (IFileSession) getSource();
	}
}
