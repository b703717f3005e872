// Stand-in for the IM library: told when another user offers this account a file.
package com.zion.jbuddy.filetransfer;

public interface IFileSessionInvitationListener
{
	void invitationReceived(FileSessionInvitationEvent event);
}
