// Stand-in for the host client: one unread event saved at shutdown (who it is for, which plug-in, its data).
package qnext.client.pending;

public class NodeEventPersist implements java.io.Serializable
{
	public String uniquePath;
	public String handler;
	public Object data;

	public NodeEventPersist(String uniquePath, String handler, Object data)
	{
		this.uniquePath = uniquePath;
		this.handler = handler;
		this.data = data;
	}
}
