// Stand-in for the host client: an incoming file offer of an external IM account, as the file-transfer plug-in shows it.
package qnext.services.api;

public interface ExternalFileInvitation
{
	String getDisplayName();

	String getName();

	long getSize();
}
