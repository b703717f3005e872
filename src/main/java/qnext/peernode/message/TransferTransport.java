package qnext.peernode.message;

import java.io.Serializable;

/**
 * Carries one encrypted instant message package to a peer.
 */
public class TransferTransport implements Serializable
{
	/**
	 * The encrypted package.
	 */
	public byte[] data;

	public TransferTransport(byte[] data)
	{
		this.data = data;
	}
}
