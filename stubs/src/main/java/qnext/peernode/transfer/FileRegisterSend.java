// Stand-in for the host's File Transfer plug-in: collects the files of one send to one contact.
package qnext.peernode.transfer;

import java.util.ArrayList;
import java.util.List;

public class FileRegisterSend
{
	private final TransferNode node;
	private final int uid;
	private final List<String[]> files = new ArrayList<String[]>();

	FileRegisterSend(TransferNode node, int uid)
	{
		this.node = node;
		this.uid = uid;
	}

	/**
	 * path is a plain file; baseDirectory the folder its path is kept relative to (may be "").
	 */
	public void add(String path, String baseDirectory)
	{
		files.add(new String[] { path, baseDirectory });
	}

	/**
	 * Starts sending the collected files; the collector is empty afterwards.
	 */
	public void commit()
	{
		List<String[]> batch = new ArrayList<String[]>(files);
		files.clear();
		node.send(uid, batch);
	}
}
