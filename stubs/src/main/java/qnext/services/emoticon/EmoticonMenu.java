// Stand-in for the host client's emoticon picker: a popup of the emoticons that inserts the chosen one at the caret.
package qnext.services.emoticon;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class EmoticonMenu
{
	private final EmoticonManager manager;

	EmoticonMenu(EmoticonManager manager)
	{
		this.manager = manager;
	}

	/**
	 * Pops up the emoticons of the set at the mouse; the chosen one replaces the pane's selection
	 * as a '#' placeholder in its style.
	 */
	public void display(final String prefix, final JTextPane pane, MouseEvent e)
	{
		JPopupMenu popup = new JPopupMenu();
		for (Map.Entry<String, Icon> entry : EmoticonManager.EMOTICONS.entrySet())
		{
			final String code = entry.getKey();
			JMenuItem item = new JMenuItem(code, entry.getValue());
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					insert(prefix, pane, code);
				}
			});
			popup.add(item);
		}
		popup.show(e.getComponent(), e.getX(), e.getY());
	}

	private void insert(String prefix, JTextPane pane, String code)
	{
		Document doc = pane.getDocument();
		// The plug-in counts an emoticon as its whole code.
		if (doc instanceof EmoticonDocument && !((EmoticonDocument) doc).documentHasRoom(code.length()))
		{
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		Style style = manager.findStyle(prefix, pane, code);
		int start = Math.min(pane.getCaret().getDot(), pane.getCaret().getMark());
		int end = Math.max(pane.getCaret().getDot(), pane.getCaret().getMark());
		try
		{
			if (end > start)
				doc.remove(start, end - start);
			((StyledDocument) doc).insertString(start, "#", style);
		}
		catch (BadLocationException ex)
		{
			throw new IllegalStateException(ex);
		}
		pane.setCaretPosition(Math.min(start + 1, doc.getLength()));
		// Text typed next must not carry the emoticon's style name (the pane copies it from the
		// character before the caret).
		pane.getInputAttributes().removeAttribute(StyleConstants.NameAttribute);
		pane.requestFocusInWindow();
	}
}
