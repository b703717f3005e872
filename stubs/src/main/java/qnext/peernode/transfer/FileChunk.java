// Stand-in for the host's File Transfer plug-in: one piece of a file sent to a native peer.
package qnext.peernode.transfer;

import java.io.Serializable;

/**
 * A piece of one file of one send. data is encrypted by the sender's BroadcastNode; null data
 * means the sender cancelled the file.
 */
final class FileChunk implements Serializable
{
	private static final long serialVersionUID = 1L;

	final String sendId;
	final String relativePath;
	final long size;
	final long offset;
	final byte[] data;

	FileChunk(String sendId, String relativePath, long size, long offset, byte[] data)
	{
		this.sendId = sendId;
		this.relativePath = relativePath;
		this.size = size;
		this.offset = offset;
		this.data = data;
	}
}
