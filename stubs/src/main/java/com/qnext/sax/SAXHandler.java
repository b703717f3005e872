// Stand-in for the host client's SAX handler base: tag-index callbacks, the current element path, value parsers.
package com.qnext.sax;

import java.awt.Color;
import java.util.Arrays;

import org.xml.sax.SAXException;

public class SAXHandler
{
	/**
	 * Tag indexes of the open elements, the document root first; -1 for a name not in the tag list.
	 */
	private int[] path = new int[16];
	private int depth = 0;

	public SAXHandler()
	{
	}

	/**
	 * Called when an element named in the tag list opens; the path already ends with it.
	 */
	public void startElement(int tag) throws SAXException
	{
	}

	/**
	 * Called when an element named in the tag list closes; the path still ends with it.
	 */
	public void endElement(int tag) throws SAXException
	{
	}

	/**
	 * Called once with the whole text of a run (up to the next start or end tag), entities
	 * decoded, while the path is that of the element holding the text.
	 */
	public void characters(String text) throws SAXException
	{
	}

	/**
	 * True when the path of open elements below the document root is exactly tags; for example
	 * {0, 1} inside &lt;root&gt;&lt;a&gt;&lt;b&gt; when a and b have the indexes 0 and 1.
	 */
	protected boolean tokenPath(int[] tags)
	{
		if (depth == 0 || tags.length != depth - 1)
			return false;
		return Arrays.equals(path, 1, depth, tags, 0, tags.length);
	}

	/**
	 * "true" in any case, ignoring surrounding white space, is true; anything else is false.
	 */
	protected boolean parseBoolean(String text)
	{
		return text != null && text.trim().equalsIgnoreCase("true");
	}

	/**
	 * Reads the decimal "r,g,b" form (an optional fourth number is alpha).
	 */
	protected Color parseEncodedColor(String text) throws SAXException
	{
		String[] parts = text.trim().split("\\s*,\\s*");
		if (parts.length != 3 && parts.length != 4)
			throw new SAXException("Not an r,g,b colour: " + text);
		try
		{
			int red = Integer.parseInt(parts[0]);
			int green = Integer.parseInt(parts[1]);
			int blue = Integer.parseInt(parts[2]);
			int alpha = parts.length == 4 ? Integer.parseInt(parts[3]) : 255;
			return new Color(red, green, blue, alpha);
		}
		catch (IllegalArgumentException e)
		{
			throw new SAXException("Not an r,g,b colour: " + text, e);
		}
	}

	void push(int tag)
	{
		if (depth == path.length)
			path = Arrays.copyOf(path, depth * 2);
		path[depth++] = tag;
	}

	void pop()
	{
		depth--;
	}

	void reset()
	{
		depth = 0;
	}
}
