package qnext.peernode.message;

/**
 * Used to display incoming messages.
 */
public class StatusEntry
{
	/**
	 * Stores the kind of message being displayed.
	 */
	protected int kind = 0;

	/**
	 * Stores the text of the message being displayed.
	 */
	protected String text = null;

	/**
	 * Stores the link that is associated with the message.
	 */
	protected String link = null;

	/**
	 * kind selects how the entry is shown; link may be null when no link goes with the text.
	 */
	public StatusEntry(int kind, String text, String link)
	{
		this.kind = kind;
		this.text = text;
		this.link = link;
	}
}
