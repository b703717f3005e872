// Stand-in for the host client's emoticon document: a document the emoticon menu asks for room before it inserts.
package qnext.services.emoticon;

public interface EmoticonDocument
{
	/**
	 * True when len more characters fit in the document.
	 */
	boolean documentHasRoom(int len);
}
