package qnext.peernode.message;

/**
 * Stores information about a message that was displayed in the text pane.
 */
public class MessageRecord
{
	/**
	 * Stores a reference to the message that was displayed.
	 */
	protected MessageWrapper wrapper = null;

	/**
	 * Stores the character offsets of the message entry.
	 */
	protected int start = 0;
	/**
	 * start and end are character offsets into the text pane where this message is shown.
	 */
	protected int end = 0;

	/**
	 * Construct a message entry.
	 * 
	 * @param wrapper Message to display.
	 * @param start Character offset of the start of the message.
	 * @param end Character offset of the end of the message.
	 */
	public MessageRecord(MessageWrapper wrapper, int start, int end)
	{
		this.wrapper = wrapper;
		this.start = start;
		this.end = end;
	}
}
