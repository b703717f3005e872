/*
 * Tests the spell checking in the chat input of a contact tab: unknown words are marked after a
 * pause, and the right-click menu replaces a word or adds it to the user's dictionary. Text is
 * typed into the send pane, a right-click is sent at a document offset and the popup item with the
 * wanted text is clicked. The word rules of the document's private isKnownWord are called through
 * reflection with words that must be known or unknown.
 */
package qnext.peernode.message;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Method;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.MenuSelectionManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import qnext.client.ExampleHost;
import qnext.services.api.UserDictionary;

public class SpellCheckTest
{
	private static ExampleHost host;
	private static InstantMessageContactPane pane;
	private static JTextPane input;

	@BeforeClass
	public static void start() throws Exception
	{
		int bob = TestHost.freePort();
		host = TestHost.start("alice", "" + TestHost.freePort(), "bob@" + bob);
		// Opening the tab through perform creates the pane whose send pane every test types into.
		TestHost.run(() -> host.getPlugin().actionPerformed(bob, "perform"));
		pane = (InstantMessageContactPane) host.getAPI().getContactWindowManager().findContactPane(host.getPlugin(), bob);
		input = TestHost.onEdt(() -> pane.getSendPane());
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	/**
	 * Right-clicks the input at offset as the user does and picks the popup's item with that text.
	 */
	static void pick(int offset, String item) throws Exception
	{
		TestHost.run(() ->
		{
			try
			{
				// modelToView turns the document offset into a point, so the click lands on the
				// character at that offset.
				Rectangle at = input.modelToView(offset);
				// The event is marked as a popup trigger with the right button, as a real
				// right-click would be.
				input.dispatchEvent(new MouseEvent(input, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, at.x + 1, at.y + 2, 1, true, MouseEvent.BUTTON3));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			// The popup is the first element of the selected menu path, which the right-click
			// sets.
			JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			for (Component c : popup.getComponents())
				if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(item))
					((JMenuItem) c).doClick();
			// The popup is hidden after the click so the next pick opens a fresh one.
			popup.setVisible(false);
		});
	}

	@Test
	public void unknownWordsAreMarkedAfterAPauseReplacedOrAdded() throws Exception
	{
		IMOptionsTest.type(pane, "helo wrld");
		// Offset 6 lies in "wrld"; waitFor is used because marking comes after a pause in typing.
		assertTrue(TestHost.waitFor(() -> IMOptionsTest.marked(pane, 6)));
		assertTrue(TestHost.onEdt(() -> IMOptionsTest.marked(pane, 0)));
		pick(6, "world");
		assertEquals("helo world", TestHost.text(input));
		pick(1, "Add to my dictionary");
		assertFalse(TestHost.onEdt(() -> IMOptionsTest.marked(pane, 0)));
		assertTrue(new UserDictionary(new File(host.getAPI().getAccountPath(), "user-dictionary.txt")).contains("helo"));
		// A word in apostrophes is checked, replaced and added without them.
		IMOptionsTest.type(pane, " 'hello' 'wrld' 'wrold' ");
		assertFalse(TestHost.onEdt(() -> IMOptionsTest.marked(pane, 12)));
		assertTrue(TestHost.onEdt(() -> IMOptionsTest.marked(pane, 20)));
		pick(27, "Add to my dictionary");
		assertFalse(TestHost.onEdt(() -> IMOptionsTest.marked(pane, 27)));
		assertTrue(host.getAPI().getUserDictionary().contains("wrold"));
		pick(20, "world");
		// The replacement keeps the apostrophes around the word, and the added word "wrold" stays
		// as typed.
		assertEquals("helo world 'hello' 'world' 'wrold' ", TestHost.text(input));
	}

	@Test
	public void knownWordRules() throws Exception
	{
		// isKnownWord is private, so it is made accessible and invoked on the input's document.
		Method known = SpellCheckDocument.class.getDeclaredMethod("isKnownWord", String.class);
		known.setAccessible(true);
		TestHost.run(() -> host.getAPI().getUserDictionary().add("qnx"));
		// Known: the empty word, words starting with a digit or hyphen, trailing punctuation,
		// apostrophes around or inside a known word, and "Qnx", which matches the added "qnx"
		// regardless of case.
		String[] yes = { "", "42abc", "-x", "hello,", "hello!?", "'hello'", "''", "it's", "dogs'", "Qnx" };
		String[] no = { "wrld", "'wrld'", "wrld," };
		for (String word : yes)
			assertTrue(word, TestHost.onEdt(() -> (Boolean) known.invoke(input.getDocument(), word)));
		for (String word : no)
			assertFalse(word, TestHost.onEdt(() -> (Boolean) known.invoke(input.getDocument(), word)));
	}
}
