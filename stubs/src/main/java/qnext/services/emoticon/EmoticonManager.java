// Stand-in for the host client's emoticons: a few text codes with icons drawn in code, as pane styles and '#' placeholders.
package qnext.services.emoticon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

public class EmoticonManager
{
	/**
	 * The codes, longest first where one could start another, with their icons.
	 */
	static final Map<String, Icon> EMOTICONS = new LinkedHashMap<String, Icon>();

	static
	{
		String[] codes = { ":)", ":(", ";)", ":D", ":P", ":O" };
		for (String code : codes)
			EMOTICONS.put(code, drawFace(code));
	}

	private final EmoticonMenu menu = new EmoticonMenu(this);

	public EmoticonManager()
	{
	}

	/**
	 * The start of the style names of one emoticon set; a style name is this plus the code.
	 */
	public static String getPrefix(String prefix)
	{
		return "emoticon:" + prefix + ":";
	}

	/**
	 * Adds to the pane one style per code, named getPrefix(prefix) + code, that shows the icon.
	 */
	public void initializePaneStyles(String prefix, JTextPane pane)
	{
		for (Map.Entry<String, Icon> entry : EMOTICONS.entrySet())
		{
			Style style = pane.addStyle(getPrefix(prefix) + entry.getKey(), null);
			StyleConstants.setIcon(style, entry.getValue());
		}
	}

	/**
	 * The pane's style for the code, added first when the pane lacks it.
	 */
	Style findStyle(String prefix, JTextPane pane, String code)
	{
		Style style = pane.getStyle(getPrefix(prefix) + code);
		if (style == null)
		{
			initializePaneStyles(prefix, pane);
			style = pane.getStyle(getPrefix(prefix) + code);
		}
		return style;
	}

	/**
	 * Replaces every code from startOffset to the end of the pane's text with the '#' placeholder
	 * in the code's style. A code that ends in a letter counts only when no letter or digit
	 * follows it (":Date" is not ":D").
	 */
	public void convertTextToEmoticons(String prefix, JTextPane pane, int startOffset)
	{
		StyledDocument doc = pane.getStyledDocument();
		try
		{
			int start = Math.max(0, startOffset);
			String text = doc.getText(start, Math.max(0, doc.getLength() - start));
			List<int[]> found = new ArrayList<int[]>();
			List<String> codes = new ArrayList<String>();
			int i = 0;
			while (i < text.length())
			{
				String code = codeAt(text, i);
				if (code == null)
				{
					i++;
					continue;
				}
				found.add(new int[] { start + i, code.length() });
				codes.add(code);
				i += code.length();
			}
			// From the end backwards, so the offsets still to do stay valid.
			for (int n = found.size() - 1; n >= 0; n--)
			{
				int[] place = found.get(n);
				doc.remove(place[0], place[1]);
				doc.insertString(place[0], "#", findStyle(prefix, pane, codes.get(n)));
			}
		}
		catch (BadLocationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String codeAt(String text, int index)
	{
		for (String code : EMOTICONS.keySet())
		{
			if (!text.startsWith(code, index))
				continue;
			int after = index + code.length();
			if (Character.isLetter(code.charAt(code.length() - 1)) && after < text.length()
				&& Character.isLetterOrDigit(text.charAt(after)))
				continue;
			return code;
		}
		return null;
	}

	public EmoticonMenu getEmoticonMenu()
	{
		return menu;
	}

	/**
	 * Placeholder art: a 16x16 yellow face whose eyes and mouth follow the code.
	 */
	private static Icon drawFace(String code)
	{
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(255, 214, 0));
		g.fillOval(0, 0, 15, 15);
		g.setColor(new Color(120, 80, 0));
		g.drawOval(0, 0, 15, 15);
		g.setColor(Color.BLACK);
		// eyes: ";" winks with the left eye
		if (code.charAt(0) == ';')
			g.drawLine(4, 5, 6, 5);
		else
			g.fillRect(4, 4, 2, 3);
		g.fillRect(10, 4, 2, 3);
		g.setStroke(new BasicStroke(1.2f));
		switch (code.charAt(1))
		{
			case ')':
				g.drawArc(4, 6, 8, 5, 180, 180);
				break;
			case '(':
				g.drawArc(4, 10, 8, 5, 0, 180);
				break;
			case 'D':
				g.fillArc(4, 6, 8, 7, 180, 180);
				break;
			case 'P':
				g.drawLine(5, 10, 11, 10);
				g.setColor(new Color(230, 60, 80));
				g.fillRoundRect(7, 10, 3, 4, 2, 2);
				break;
			case 'O':
				g.drawOval(6, 9, 4, 4);
				break;
		}
		g.dispose();
		return new ImageIcon(image);
	}
}
