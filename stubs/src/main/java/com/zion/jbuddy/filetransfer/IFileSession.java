// Stand-in for the IM library: one file offered from one user of the IM service to another.
package com.zion.jbuddy.filetransfer;

import java.io.File;
import java.io.IOException;

public interface IFileSession
{
	void invite() throws IOException;

	void accept() throws IOException;

	void decline(String reason) throws IOException;

	void cancel(String reason) throws IOException;

	void disconnect();

	boolean isOutgoing();

	boolean isIncoming();

	String getSender();

	File getCurrentFile();

	String getFileName();

	long getFileSize();

	int getNumberOfFiles();

	long getCurrentFileProgress();

	void setDescription(String description);

	void setProgressThreadEnabled(boolean enabled);

	void setSaveToDirectory(File directory);

	void addFileSessionListener(IFileSessionListener listener);

	void removeFileSessionListener(IFileSessionListener listener);
}
