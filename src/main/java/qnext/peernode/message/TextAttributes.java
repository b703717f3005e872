/*
 * Holds one set of character attributes and can summarise a text pane's selection as one. Bold,
 * italic and underline start true and drop to false once any selected character lacks them.
 * Family, size and color take the first character's value and are reset to null or 0 as soon as a
 * later character differs.
 */
package qnext.peernode.message;

import com.qnext.skin.InstanceTextPane;

import java.awt.Color;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

/**
 * Contains attributes (color, family, etc) for text.
 */
public class TextAttributes
{
	protected boolean bold;
	protected boolean italic;
	protected boolean underline;
	protected String fontFamily;
	protected int fontSize;
	protected Color color;

	protected TextAttributes(boolean bold, boolean italic, boolean underline, String fontFamily, int fontSize, Color color)
	{
		this.bold = bold;
		this.italic = italic;
		this.underline = underline;
		this.fontFamily = fontFamily;
		this.fontSize = fontSize;
		this.color = color;
	}

	protected TextAttributes(TextAttributes src)
	{
		this.copyFrom(src);
	}

	protected void copyFrom(TextAttributes src)
	{
		this.bold = src.bold;
		this.italic = src.italic;
		this.underline = src.underline;
		this.fontFamily = src.fontFamily;
		this.fontSize = src.fontSize;
		this.color = src.color;
	}

	protected static TextAttributes fromSelection(InstanceTextPane pane)
	{
		// With an empty selection the loop never runs, so the result has all three flags true, no
		// family, size 0 and no color.
		TextAttributes retVal = new TextAttributes(true, true, true, null, 0, null); 

		for (int i = pane.getSelectionStart(); i < pane.getSelectionEnd(); i++)
		{
			Element el = pane.getStyledDocument().getCharacterElement(i);
			AttributeSet as = el.getAttributes();

			if (i == pane.getSelectionStart())
			{
				retVal.fontFamily = StyleConstants.getFontFamily(as);
				retVal.fontSize = StyleConstants.getFontSize(as);
				retVal.color = StyleConstants.getForeground(as);				
			}
			else
			{
				// A field once cleared stays cleared, since the null or 0 check skips further
				// comparison; e.g. sizes 12, 14, 12 end as 0.
				if (retVal.fontFamily != null && !retVal.fontFamily.equals(StyleConstants.getFontFamily(as)))
					retVal.fontFamily = null;
				if (retVal.fontSize != 0 && retVal.fontSize != StyleConstants.getFontSize(as))
					retVal.fontSize = 0;
				if (retVal.color != null && !retVal.color.equals(StyleConstants.getForeground(as)))
					retVal.color = null;
			}

			// These flags are checked for every character, the first included.
			if (!StyleConstants.isBold(as))
				retVal.bold = false;
			if (!StyleConstants.isItalic(as))
				retVal.italic = false;
			if (!StyleConstants.isUnderline(as))
				retVal.underline = false;
		}

		return retVal;
	}
}
