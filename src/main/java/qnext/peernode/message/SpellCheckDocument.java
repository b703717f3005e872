/*
 * Styled text model for the message entry box that caps its length, colors web and file links with
 * the pane's url style and marks unknown words with its error style. Each insert, removal or
 * attribute change calls spellCheckRange on the enclosing lines. That call first resets earlier
 * url and error coloring to the neighboring color and recolors links at once, but marks
 * misspellings only when the SpellCheckThread has a pending request. Edits schedule that request,
 * and the thread later calls back with checkSpelling set, so words are checked once typing pauses,
 * or at once when a space or newline is typed. The scan helpers share matchedUrl, matchedWord and
 * newlineOffset as side results.
 */
package qnext.peernode.message;

import com.qnext.skin.InstanceTextPane;
import com.qnext.skin.Skin;
import com.qnext.skin.UndoEventListener;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import qnext.services.emoticon.EmoticonDocument;

public class SpellCheckDocument extends DefaultStyledDocument implements UndoEventListener, EmoticonDocument
{
	/**
	 * Sentinels passed as offset1 to spellCheckRange in place of a real offset, selecting the
	 * whole text or the caret position.
	 */
	protected static final int WHOLE_DOCUMENT = -1;
	protected static final int CARET_POSITION = -2;

	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Side results of findNextUrl and findNextWord: the text of the last match, which callers read
	 * to step past it.
	 */
	private String matchedUrl = null;
	private String matchedWord = null;
	/**
	 * Count of '\r' characters seen so far in the current scan, subtracted from string positions
	 * to get document offsets; callers reset it before each scan.
	 */
	private int newlineOffset = 0;
	private SpellCheckThread spellThread = null;
	private InstantMessageContactPane pane = null;
	/**
	 * Cap on pane.getCharacterCount(), enforced by insertString and documentHasRoom.
	 */
	private int maxLength = 0;
	private InstanceTextPane textPane = null;

	public SpellCheckDocument(InstantMessageContactPane pane, InstanceTextPane textPane, int maxLength, int spellAttribute,
		String terminators)
	{
		super();
		this.pane = pane;
		this.maxLength = maxLength;
		this.textPane = textPane;
		startSpellThread();
	}

	@Override
	public void undoPerformed()
	{
	}

	/**
	 * Creates the thread only once. After stopSpellThread clears it, spellCheckRange does nothing
	 * until this is called again.
	 */
	protected void startSpellThread()
	{
		if (spellThread == null)
		{
			spellThread = new SpellCheckThread(pane, this);
			spellThread.start();
		}
	}

	protected void stopSpellThread()
	{
		if (spellThread != null)
		{
			spellThread.cancel();
			spellThread = null;
		}
	}

	protected SpellCheckThread getSpellThread()
	{
		return spellThread;
	}

	/**
	 * Gives each url-colored character the previous character's color and underline. With
	 * checkSpelling it also does this for error-colored characters. Offset 0 takes the pane's
	 * logical style.
	 */
	private void restyleRange(boolean checkSpelling, int offset1, int offset2)
	{
		Color urlColor = StyleConstants.getForeground(textPane.getStyle("url"));
		Color errColor = StyleConstants.getForeground(textPane.getStyle("error"));
		for (int i = offset1; i <= offset2; ++i)
		{
			AttributeSet prevAttr = (i > 0 ? getCharacterElement(i - 1).getAttributes() : textPane.getLogicalStyle());
			Color prevColor = StyleConstants.getForeground(prevAttr);
			boolean prevUnder = StyleConstants.isUnderline(prevAttr);
			AttributeSet attr = getCharacterElement(i).getAttributes();
			Color charColor = StyleConstants.getForeground(attr);
			if (charColor.equals(urlColor))
			{
				TextAttributes ta = new TextAttributes(StyleConstants.isBold(attr),
					StyleConstants.isItalic(attr), StyleConstants.isUnderline(attr),
					StyleConstants.getFontFamily(attr), StyleConstants.getFontSize(attr),
					StyleConstants.getForeground(attr));
				Style s = pane.createUnnamedStyle(ta);
				StyleConstants.setForeground(s, prevColor);
				StyleConstants.setUnderline(s, prevUnder);
				super.setCharacterAttributes(i, 1, s, true);
			}
			else if (charColor.equals(errColor) && checkSpelling)
			{
				//This character was colored when it should not be
				TextAttributes ta = new TextAttributes(StyleConstants.isBold(attr),
					StyleConstants.isItalic(attr), StyleConstants.isUnderline(attr),
					StyleConstants.getFontFamily(attr), StyleConstants.getFontSize(attr),
					StyleConstants.getForeground(attr));
				Style s = pane.createUnnamedStyle(ta);
				StyleConstants.setForeground(s, prevColor);
				super.setCharacterAttributes(i, 1, s, true);
			}
		}
	}

	/**
	 * Keeps the smallest match index across several searches, with -1 meaning none yet: bestIndex
	 * 7 and a new hit at 3 give 3, while no new hit keeps 7.
	 */
	private int nextIndexOf(String source, String subString, int startIndex, int bestIndex)
	{
		int index = source.indexOf(subString, startIndex);
		if (index < 0) //Not found
			return bestIndex;
		if (bestIndex < 0) //Nothing else found
			return index;
		return Math.min(bestIndex, index);
	}

	/**
	 * Returns the index just past the token that starts at offset, whose first character is always
	 * included. Whitespace ends the token. With anyChar, any other character continues it;
	 * otherwise only letters, digits and apostrophes do.
	 */
	private int wordEnd(String text, int offset, boolean anyChar)
	{
		int retval = offset + 1;
		int len = text.length();
		while (retval < len)
		{
			char ch = text.charAt(retval);
			if (Character.isWhitespace(ch))
				break;
			if (anyChar || Character.isLetterOrDigit(ch))
				++retval;
			else if (ch == '\'')
				++retval;
			else
				break;
		}
		return retval;
	}

	private int findNextUrl(String text, int startIndex)
	{
		String lowerText = text.toLowerCase();
		int retval = nextIndexOf(lowerText, "file://", startIndex, -1);
		retval = nextIndexOf(lowerText, "www.", startIndex, retval);
		retval = nextIndexOf(lowerText, "qn://", startIndex, retval);
		retval = nextIndexOf(lowerText, "https://", startIndex, retval);
		retval = nextIndexOf(lowerText, "http://", startIndex, retval);
		retval = nextIndexOf(lowerText, "ftp://", startIndex, retval);
		if (retval < 0)
			return -1;
		// Only the '\r' characters between the search start and the match are added, so the count
		// grows as the scan moves forward.
		newlineOffset += countNewlines(text, startIndex, retval);
		int endIndex = wordEnd(lowerText, retval, true);
		if (endIndex < 0)
			matchedUrl = text.substring(retval);
		else
			matchedUrl = text.substring(retval, endIndex);
		return retval;
	}

	/**
	 * Skips to the next letter or apostrophe and sets matchedWord, so a word in apostrophes keeps
	 * them for isKnownWord. A '\r' counts as a newline only where the line separator is two
	 * characters.
	 */
	private int findNextWord(String text, int startIndex)
	{
		int index = startIndex;
		int len = text.length();
		while (index < len)
		{
			char ch = text.charAt(index);
			if (Character.isLetter(ch) || ch == '\'')
				break;
			if (LINE_SEPARATOR.length() == 2 && ch == '\r')
				++newlineOffset;
			++index;
		}
		if (index == text.length()) //There were some characters, but no letters found
			return -1;
		// Digits and apostrophes can continue a word once it has started, so "ab1c d" yields
		// "ab1c".
		int endIndex = wordEnd(text, index, false);
		if (endIndex < 0)
			matchedWord = text.substring(index);
		else
			matchedWord = text.substring(index, endIndex);
		return index;
	}

	private boolean isKnownWord(String word)
	{
		// Text with nothing to check counts as known, so it is never marked.
		if (word.length() == 0)
			return true;
		if (!Character.isLetter(word.charAt(0)) && (word.charAt(0) != '\''))
			return true;
		// Surrounding quote apostrophes are dropped, so "'hello'" is looked up as "hello", while
		// "don't" keeps its apostrophe.
		if (word.endsWith("'") && word.length() > 1)
			word = word.substring(word.startsWith("'") ? 1 : 0, word.length() - 1);
		// Trailing characters other than letters and apostrophes are trimmed, so "cat9" is looked
		// up as "cat".
		while (word.length() > 0 && !Character.isLetter(word.charAt(word.length() - 1)) && (word.charAt(word.length() - 1) != '\''))
			word = word.substring(0, word.length() - 1);
		if (word.length() == 0)
			return true;
		try
		{
			// A non-empty result from the main dictionary, queried in lower case, accepts the
			// word. If that lookup throws or finds nothing, the user dictionary decides, queried
			// with the original case.
			if (pane.getPeerApi().getDictionary().contains(word.toLowerCase(), false, false, false, false, true, true).length() > 0)
				return true;
		}
		catch (Exception e)
		{
		}
		return pane.getPeerApi().getUserDictionary().contains(word);
	}

	/**
	 * Returns one {document offset, length} pair per link in source. newlineOffset is reset so
	 * each link's offset is shifted back by the '\r' count before it.
	 */
	protected ArrayList findUrls(String source)
	{
		Skin.validateThread();
		ArrayList retval = new ArrayList();
		if (source == null)
			return retval;
		newlineOffset = 0;
		int urlPos = findNextUrl(source, 0);
		while (urlPos >= 0)
		{
			int[] positions = new int[2];
			//Adjust for the fact that CRLF is counted as 1 character, but may 
			//actually be two characters in the document
			positions[0] = urlPos - newlineOffset;
			positions[1] = matchedUrl.length();
			urlPos = findNextUrl(source, urlPos + matchedUrl.length());
			retval.add(positions);
		}
		return retval;
	}

	/**
	 * Walks one character at a time in direction until a '\n' or the end of the text. With
	 * searchBackward a newline at the starting offset itself is skipped, and the walk stops at 0
	 * without testing it; forward it stops at getLength(). In "ab\ncd\nef", offset 4 gives 2
	 * backward and 5 forward.
	 */
	private int findLineBoundary(int originalOffset, int direction, boolean searchBackward)
	{
		int endingPosition = 0;
		int len = getLength();
		int position = originalOffset;
		// An offset at or past the end is pulled back onto the last character.
		if (position >= len)
			--position;
		if (position == 0 && direction > 0)
			endingPosition = -1;
		while (position > endingPosition && position < len)
		{
			try
			{
				String testText = textPane.getText(position, 1);
				if (testText.equals("\n"))
				{
					if (!searchBackward || (originalOffset != position))
						return position;
				}
			}
			catch (BadLocationException e)
			{
			}
			position += direction;
		}
		return position;
	}

	/**
	 * Restyles the whole lines around offset1..offset2. Nothing happens once the thread is
	 * stopped. With schedule and no checkSpelling, a delayed check is queued.
	 */
	public void spellCheckRange(boolean checkSpelling, boolean schedule, int offset1, int offset2)
	{
		Skin.validateThread();
		if (spellThread == null)
			return;
		if (offset1 == CARET_POSITION)
		{
			offset1 = textPane.getCaret().getDot();
			offset2 = offset1;
		}
		else if (offset1 == WHOLE_DOCUMENT)
		{
			offset1 = 0;
			offset2 = getLength();
		}
		try
		{
			int startOffset = findLineBoundary(offset1, -1, true);
			int endOffset = findLineBoundary(offset2, 1, false);
			// The line range is recorded once as a LinkAdjustEdit, and the listener then ignores
			// the attribute changes below, so undo does not replay each recoloring. The finally
			// block turns recording back on even if restyling throws.
			textPane.getUndoListener().add(new LinkAdjustEdit(startOffset, (endOffset - startOffset)));
			textPane.getUndoListener().setIgnore(true);

			// Earlier url and error coloring is cleared first, so text that no longer forms a link
			// or an unknown word loses its color.
			restyleRange(checkSpelling, startOffset, endOffset);

			String docChunk = "";
			try
			{
				docChunk = textPane.getText(startOffset, endOffset - startOffset);
			}
			catch (BadLocationException e)
			{
			}
			String precedingChunk = "";
			try
			{
				precedingChunk = textPane.getText(0, startOffset);
			}
			catch (BadLocationException e)
			{
			}
			// '\r' characters before the chunk are counted so positions within it map back to
			// document offsets.
			int initialNewlineOffset = countNewlines(precedingChunk, 0, startOffset - 1);
			Style urlStyle = textPane.getStyle("url");
			Color urlColor = StyleConstants.getForeground(urlStyle);

			newlineOffset = initialNewlineOffset;
			int position = findNextUrl(docChunk, 0);
			while (position >= 0)
			{
				// super is called so the overriding setCharacterAttributes does not run
				// spellCheckRange again from inside itself.
				super.setCharacterAttributes(position - newlineOffset + startOffset, matchedUrl.length(), urlStyle, false);
				position = findNextUrl(docChunk, position + matchedUrl.length());
			}
			if (pane.getMessageNode().getSpellChecking() && checkSpelling)
			{
				// Words are marked only when a check has been requested through scheduleCheck.
				// clearPending below consumes that request whether or not words were checked.
				if (spellThread.isPending())
				{
					Style errorStyle = textPane.getStyle("error");
					newlineOffset = initialNewlineOffset;
					position = findNextWord(docChunk, 0);
					while (position >= 0)
					{
						Color color = StyleConstants.getForeground(getCharacterElement(position + startOffset).getAttributes());
						// Characters already in the url color belong to a link and are not spell
						// checked.
						if (!color.equals(urlColor))
						{
							if (!isKnownWord(matchedWord))
							{
								super.setCharacterAttributes(position - newlineOffset + startOffset, matchedWord.length(), errorStyle, false);
							}
						}
						position = findNextWord(docChunk, position + matchedWord.length());
					}
				}
			}
			spellThread.clearPending();
			// A light pass caused by editing queues a full check of the same lines. The thread's
			// own pass arrives with checkSpelling set and schedules nothing more.
			if (pane.getMessageNode().getSpellChecking() && schedule && !checkSpelling)
				spellThread.scheduleCheck(startOffset, endOffset);
			pane.updateFormattingControls();
		}
		finally
		{
			textPane.getUndoListener().setIgnore(false);
		}
	}

	/**
	 * Counts '\r' characters from startOffset up to but not including endOffset; where the line
	 * separator is one character it always returns 0.
	 */
	private int countNewlines(String source, int startOffset, int endOffset)
	{
		int retval = 0;

		if (LINE_SEPARATOR.length() == 2)
		{
			int position = source.indexOf('\r', startOffset);
			while (position >= startOffset && position < endOffset)
			{
				++retval;
				position = source.indexOf('\r', position + 1);
			}
		}
		return retval;
	}

	public boolean documentHasRoom(int len)
	{
		Skin.validateThread();
		// With a count of 95 and maxLength 100, len 5 gives true and len 6 gives false.
		return pane.getCharacterCount() + len <= maxLength;
	}

	@Override
	public void setCharacterAttributes(int offset, int length, AttributeSet s, boolean replace)
	{
		Skin.validateThread();
		super.setCharacterAttributes(offset, length, s, replace);
		// Applied attribute changes rerun the link and error reset over the affected lines, but
		// neither check spelling nor schedule a check.
		spellCheckRange(false, false, offset, offset + length);
	}

	@Override
	public void remove(int offset, int length) throws BadLocationException
	{
		Skin.validateThread();
		super.remove(offset, length);
		// A removal collapses to one offset, so only the line around it is restyled and a delayed
		// check is queued.
		spellCheckRange(false, true, offset, offset);
		pane.setLengthLabel(pane.getCharacterCount());
	}

	@Override
	public void insertString(int offset, String string, AttributeSet s) throws BadLocationException
	{
		Skin.validateThread();
		int curLen = pane.getCharacterCount();
		int stringLen = string.length();
		// Text that would pass maxLength is cut to fit: with maxLength 10, 8 characters present
		// and "hello" inserted, only "he" goes in. With no room left, nothing is inserted.
		if (curLen + stringLen > maxLength)
		{
			stringLen = maxLength - curLen;
			string = string.substring(0, stringLen);
			if (string.length() == 0)
				return;
			stringLen = string.length();
		}
		super.insertString(offset, string, s);
		boolean force = false;
		// A typed space or newline ends a word, so a check is scheduled here and spellCheckRange
		// runs with checkSpelling set, marking errors at once while pending is true.
		// spellCheckRange then clears pending, leaving the thread nothing to run for this edit.
		if (string.equals(" ") || string.equals("\n"))
		{
			force = true;
			if (spellThread != null)
				spellThread.scheduleCheck(offset, offset + string.length());
		}
		spellCheckRange(force, true, offset, offset + string.length());
		// The label gets the count taken before insertion plus the inserted length, so no second
		// count is needed.
		pane.setLengthLabel(curLen + stringLen);
	}
}
