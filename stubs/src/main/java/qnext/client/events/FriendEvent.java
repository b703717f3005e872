// Stand-in for the host client: a change in the contact list (0 added, 1 removed, 2 renamed, 4 group renamed, 7 state changed).
package qnext.client.events;

public class FriendEvent extends PeerEvent
{
	private final int reason;

	public FriendEvent(int uid, int reason)
	{
		super(uid);
		this.reason = reason;
	}

	public int getReason()
	{
		return reason;
	}

	/**
	 * For reason 4 (group renamed): the old name; this host renames no groups, so none.
	 */
	public String getPreviousName()
	{
		return null;
	}

	/**
	 * For reason 4 (group renamed): the new name; none here.
	 */
	public String getName()
	{
		return null;
	}
}
