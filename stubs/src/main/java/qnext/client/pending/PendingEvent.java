// Stand-in for the host client: a package a plug-in queued for a contact that was offline, handed back when it comes online.
package qnext.client.pending;

public class PendingEvent
{
	private final int uid;
	private final Object data;

	public PendingEvent(int uid, Object data)
	{
		this.uid = uid;
		this.data = data;
	}

	public int getUID()
	{
		return uid;
	}

	public Object getData()
	{
		return data;
	}
}
