// Stand-in for the host client: the public API object a plug-in hands to other components.
package qnext.client.implement;

public class PeerNodeAPI
{
	protected PeerNodeMenu parent;

	public PeerNodeAPI(PeerNodeMenu parent)
	{
		this.parent = parent;
	}

	public Object perform(Object[] args)
	{
		return null;
	}
}
