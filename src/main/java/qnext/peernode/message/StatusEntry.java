package qnext.peernode.message;

/**
 * A spelling correction offered in the send pane's popup menu.
 */
public class StatusEntry
{
	/**
	 * Stores the offset of the misspelled word in the send pane.
	 */
	protected int offset = 0;

	/**
	 * Stores the misspelled word.
	 */
	protected String word = null;

	/**
	 * Stores the word that replaces it.
	 */
	protected String replacement = null;

	/**
	 * replacement is empty when the entry only carries the word to add to the dictionary.
	 */
	public StatusEntry(int offset, String word, String replacement)
	{
		this.offset = offset;
		this.word = word;
		this.replacement = replacement;
	}
}
