/*
 * Tests the instant-messaging options dialog: OK must store every box in settings.xml, each option
 * must change the chat tab's behaviour, and a fresh plug-in must show the saved options and apply
 * the saved font. `pressOk` drives the modal dialog from the test thread, and `find`, `marked` and
 * `type` are shared helpers. The three arrays keep one index per option: box name, settings field
 * and XML tag for the same option sit at the same position, so loops can pair them by index.
 */
package qnext.peernode.message;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.qnext.skin.InstanceCheckBox;
import com.qnext.skin.SkinDialog;

import qnext.client.ExampleHost;
import qnext.services.cpanel.ContactWindow;

/**
 * One host on its own port serves both tests; its self contact is used as the chat partner.
 */
public class IMOptionsTest
{
	/** The dialog's boxes, the settings' fields and tags, in the dialog's order. */
	static final String[] BOXES = { "spellchecking", "emoticons", "visitors", "sound", "typing", "enter", "logblock", "autohide" };
	/**
	 * Names of the settings fields, read by reflection, in the same order as the boxes.
	 */
	static final String[] FIELDS = { "spellChecking", "emoticons", "allowVisitors", "playSound", "typing", "sendOnEnter", "logBlock", "autoHide" };
	/**
	 * Element names written to settings.xml for the same options, again in box order.
	 */
	static final String[] TAGS = { "spellchecker", "emoticons", "visitors", "sound", "typing", "enter", "logblock", "autohide" };

	private static ExampleHost host;
	private static int self;

	@BeforeClass
	public static void start() throws Exception
	{
		self = TestHost.freePort();
		host = TestHost.start("alice", "" + self, "alice@" + self);
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	/**
	 * Opens the modal options dialog as the menu does, reads its boxes, sets them and presses OK from
	 * this thread; returns the values the dialog opened with.
	 */
	static boolean[] pressOk(Runnable open, boolean... values) throws Exception
	{
		// The dialog is modal, so it is opened later on the event thread; opening it on this
		// thread would block until it closes.
		SwingUtilities.invokeLater(open);
		// A one-element array lets the lambda store the dialog it finds.
		final SkinDialog[] dialog = new SkinDialog[1];
		assertTrue(TestHost.waitFor(() -> (dialog[0] = showing("Instant messaging options")) != null));
		return TestHost.onEdt(() ->
		{
			boolean[] shown = new boolean[BOXES.length];
			for (int i = 0; i < BOXES.length; i++)
			{
				// Each box is named "IMO." plus its entry in BOXES.
				InstanceCheckBox box = (InstanceCheckBox) dialog[0].getSkinContentPane().findComponent("IMO." + BOXES[i], InstanceCheckBox.class);
				shown[i] = box.isSelected();
				// values must hold at least as many entries as BOXES, or this index fails.
				box.setSelected(values[i]);
			}
			((JButton) find(dialog[0].getContentPane(), JButton.class, "OK")).doClick();
			// The states read before any box was set, i.e. the options the dialog opened with.
			return shown;
		});
	}

	static SkinDialog showing(String title)
	{
		// Returns the first showing skin dialog with exactly that title, or null when none is
		// open.
		for (Window w : Window.getWindows())
			if (w instanceof SkinDialog && w.isShowing() && ((SkinDialog) w).getTitle().equals(title))
				return (SkinDialog) w;
		return null;
	}

	/** The first component of that type in parent whose text (a button's or label's) holds text. */
	static Component find(Container parent, Class type, String text)
	{
		for (Component c : parent.getComponents())
		{
			// Only buttons and labels have text that can match; other components can only be
			// searched inside.
			String shown = c instanceof AbstractButton ? ((AbstractButton) c).getText() : c instanceof JLabel ? ((JLabel) c).getText() : null;
			// Depth-first: a matching component wins before its own children are searched.
			Component found = type.isInstance(c) && shown != null && shown.contains(text) ? c
				: c instanceof Container ? find((Container) c, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static boolean marked(InstantMessageContactPane pane, int offset)
	{
		// A character counts as marked when its foreground equals the error style's foreground.
		return StyleConstants.getForeground(pane.getSendPane().getStyledDocument().getCharacterElement(offset).getAttributes())
			.equals(StyleConstants.getForeground(pane.getSendPane().getStyle("error")));
	}

	static void type(InstantMessageContactPane pane, String text) throws Exception
	{
		TestHost.run(() ->
		{
			try
			{
				// Inserting one character at a time at the end makes each insertion fire document
				// events, as typing does.
				for (int i = 0; i < text.length(); i++)
					pane.getSendPane().getDocument().insertString(pane.getSendPane().getDocument().getLength(), text.substring(i, i + 1), null);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void okSavesEveryBoxAndEachTakesEffect() throws Exception
	{
		MessageNode node = host.getPlugin();
		TestHost.run(() -> node.actionPerformed(self, "perform"));
		InstantMessageContactPane pane = (InstantMessageContactPane) host.getAPI().getContactWindowManager().findContactPane(node, self);
		ContactWindow window = host.getAPI().getContactWindowManager().getExistingContactWindow(self);
		JTextPane input = TestHost.onEdt(() -> pane.getSendPane()), history = TestHost.onEdt(() -> pane.getHistoryPane());
		File log = new File(host.getAPI().getAccountPath() + "Instant Message/logs/" + self + ".log");
		type(pane, "hi :)");
		TestHost.run(() -> pane.parseAction(null, new String[] { "app", "PN_INSTANT_MESSAGING", "send" }, 3));
		assertTrue(TestHost.waitFor(() -> log.length() > 0 && history.getText().contains("hi")));
		// With emoticons on, ":)" is shown as something other than its text.
		assertFalse(TestHost.text(history).contains(":)"));
		// The trailing space ends the misspelled word, so it can be marked from offset 0.
		type(pane, "wrld ");
		assertTrue(TestHost.onEdt(() -> marked(pane, 0)));

		// Turns the first six options off and the last two, log blocking and auto-hide, on.
		boolean[] shown = pressOk(() -> pane.displayOptions(), false, false, false, false, false, false, true, true);
		assertArrayEquals(new boolean[] { true, true, true, true, true, true, false, false }, shown);
		String saved = new String(Files.readAllBytes(new File(host.getAPI().getAccountPath() + "settings.xml").toPath()), "UTF-8");
		for (int i = 0; i < TAGS.length; i++)
			assertTrue(TAGS[i], saved.contains("<" + TAGS[i] + ">" + (i >= 6) + "</" + TAGS[i] + ">"));
		assertFalse(node.getAllowVisitors() || node.getPlaySound() || node.getTyping());
		// Spelling marks gone, emoticons as text, Enter adds a line, no log, the window hides after a send.
		assertFalse(TestHost.onEdt(() -> marked(pane, 0)));
		assertTrue(TestHost.text(history).contains("hi :)"));
		// With send-on-Enter off, Enter inserts a line break instead of sending.
		TestHost.run(() -> input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')));
		assertEquals("wrld \n", TestHost.text(input));
		long logged = log.length();
		TestHost.run(() -> pane.parseAction(null, new String[] { "app", "PN_INSTANT_MESSAGING", "send" }, 3));
		assertFalse(TestHost.onEdt(() -> window.isVisible()));
		assertTrue(TestHost.text(history).contains("wrld"));
		// Gives any log write time to happen before checking that the log did not grow.
		Thread.sleep(300);
		assertEquals(logged, log.length());
	}

	@Test
	public void aFreshStartShowsTheSavedOptionsAndTypesInTheSavedFont() throws Exception
	{
		boolean[] values = { true, false, true, false, true, false, true, false };
		MessageSettings settings = new MessageSettings();
		for (int i = 0; i < FIELDS.length; i++)
			MessageSettings.class.getDeclaredField(FIELDS[i]).setBoolean(settings, values[i]);
		// Arguments are bold, italic, underline, family, size and colour, as the checks below read
		// them.
		settings.fontStyle = new TextAttributes(true, false, true, "Serif", 18, Color.BLUE);
		// The next start: a new plug-in given the saved settings and the start's default style.
		MessageNode fresh = new MessageNode();
		fresh.setPeerMenuAPI(host.getAPI());
		// The saved settings are wrapped in a message element, as the plug-in's stored data.
		fresh.setConfigurationData(self, "<message>" + settings.toXml() + "</message>");
		// Resets the default to a different font so the later checks can only pass if the saved
		// font replaces it.
		InstantMessageContactPane.setDefaultStyle(new TextAttributes(false, false, false, "Tahoma", 12, InstantMessageContactPane.DEFAULT_COLOR));
		// Writing the same values back keeps the saved state unchanged while checking what the
		// dialog opened with.
		assertArrayEquals(values, pressOk(() -> fresh.actionPerformed(self, "properties"), values));
		// Empty attributes, filled in only by the copy below.
		TextAttributes input = new TextAttributes(false, false, false, null, 0, null);
		InstantMessageContactPane.copyDefaultStyleTo(input);
		assertEquals("Serif", input.fontFamily);
		assertEquals(18, input.fontSize);
		assertTrue(input.bold && input.underline && !input.italic);
		assertEquals(Color.BLUE, input.color);
	}
}
