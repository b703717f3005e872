// Stand-in for the IM library: a step of a file session; its source is the IFileSession.
package com.zion.jbuddy.filetransfer;

import java.util.EventObject;

public class FileSessionEvent extends EventObject
{
	public FileSessionEvent(IFileSession session)
	{
		super(session);
	}
}
