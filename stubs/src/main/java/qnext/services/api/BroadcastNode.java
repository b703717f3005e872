// Stand-in for the host client: the secure channel to one peer of the native peer network.
package qnext.services.api;

public interface BroadcastNode
{
	void broadcast(Object data) throws Exception;

	byte[] encryptToBytes(byte[] data) throws Exception;

	byte[] decryptToBytes(byte[] data) throws Exception;

	int getActiveThreadID();
}
