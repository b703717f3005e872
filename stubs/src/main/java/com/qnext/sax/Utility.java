// Stand-in for the host client's XML text helpers: escaping of XML special characters and its inverse.
package com.qnext.sax;

public class Utility
{
	/**
	 * Escapes &amp; &lt; &gt; &quot; and &apos;; null gives "".
	 */
	public static String xmlEncode(String text)
	{
		if (text == null)
			return "";
		StringBuilder out = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Turns the five named entities and numeric ones (&amp;#65; &amp;#x41;) back into characters;
	 * anything else is kept as it is. null gives "".
	 */
	public static String xmlDecode(String text)
	{
		if (text == null)
			return "";
		if (text.indexOf('&') < 0)
			return text;
		StringBuilder out = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length())
		{
			char c = text.charAt(i);
			int end = c == '&' ? text.indexOf(';', i) : -1;
			String decoded = end > i ? entity(text.substring(i + 1, end)) : null;
			if (decoded == null)
			{
				out.append(c);
				i++;
			}
			else
			{
				out.append(decoded);
				i = end + 1;
			}
		}
		return out.toString();
	}

	private static String entity(String name)
	{
		switch (name)
		{
			case "amp": return "&";
			case "lt": return "<";
			case "gt": return ">";
			case "quot": return "\"";
			case "apos": return "'";
		}
		try
		{
			if (name.startsWith("#x") || name.startsWith("#X"))
				return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
			if (name.startsWith("#"))
				return new String(Character.toChars(Integer.parseInt(name.substring(1))));
		}
		catch (IllegalArgumentException e)
		{
		}
		return null;
	}
}
