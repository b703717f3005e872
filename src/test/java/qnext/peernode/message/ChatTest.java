/*
 * Runs chat jobs end to end inside one JVM. Alice's host lists alice on her own port, so her sends
 * return to her own tab. Bob listens on a loopback server socket whose thread reads one object per
 * connection and drops it, and nothing listens on carol's port. Tests open tabs through the
 * plugin, send keys and mouse events on the Swing thread, and poll the history text, labels or
 * event list with waitFor. Bob's messages are forged by writing an Object array to alice's port.
 * Windows, the default text style and the emoticon setting persist between tests, so tests that
 * change the latter two restore them in finally blocks.
 */
package qnext.peernode.message;

import static org.junit.Assert.*;
import static qnext.peernode.message.TestHost.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import qnext.client.ExampleHost;
import qnext.client.user.NodeEvent;
import qnext.services.cpanel.ContactWindow;
import qnext.services.emoticon.EmoticonManager;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * The chat jobs as alice runs them: "alice" is also her own contact (one JVM holds both ends of the
 * chat), "bob" is a peer that answers on his port (this class sends his packets), "carol" is offline.
 */
public class ChatTest
{
	private static ExampleHost host;
	private static int self, bob, carol;
	private static ServerSocket bobPort;

	@BeforeClass
	public static void start() throws Exception
	{
		self = freePort();
		carol = freePort();
		// Port 0 lets the system pick a free loopback port, which becomes bob's UID.
		bobPort = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		bob = bobPort.getLocalPort();
		// Reads one object from each connection and drops it. Any exception, such as when stop
		// closes the socket, ends the loop.
		Thread answer = new Thread(() ->
		{
			while (true)
				try (Socket s = bobPort.accept())
				{
					new java.io.ObjectInputStream(s.getInputStream()).readObject();
				}
				catch (Exception e)
				{
					return;
				}
		});
		// A daemon thread cannot keep the JVM alive after the tests.
		answer.setDaemon(true);
		answer.start();
		host = TestHost.start("alice", "" + self, "alice@" + self, "bob@" + bob, "carol@" + carol);
		// Only alice's and bob's broadcast nodes are waited for; carol is not.
		assertTrue(waitFor(() -> host.getAPI().getBroadcastNode(self) != null && host.getAPI().getBroadcastNode(bob) != null));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		host.close();
		// Closing bob's socket makes accept throw, which ends the answering thread.
		bobPort.close();
	}

	@Test
	public void contactMenuItemOpensTheChatTabWithItsTitle() throws Exception
	{
		JPopupMenu menu = new JPopupMenu();
		run(() -> host.getPlugin().createNodeMenu(menu, carol));
		// The item at index 0 is the instant message entry.
		JMenuItem item = (JMenuItem) menu.getComponent(0);
		assertEquals("Send an instant message", item.getText());
		run(item::doClick);
		ContactWindow window = window(carol);
		// The title is the contact's name followed by the UID in parentheses.
		assertTrue(onEdt(() -> window.isVisible() && window.getSkinFrame().getTitle().equals("carol (" + carol + ")")));
		assertNotNull(pane(carol));
	}

	@Test
	public void enterAndSendButtonSendTheInputUnderAHeaderAndAnEmptyInputNothing() throws Exception
	{
		InstantMessageContactPane pane = open(self);
		// Without time stamps the header reads "alice:". With them it reads "alice (time):", as
		// checked below.
		run(() -> pane.setTimestampShown(false));
		type(pane, "Hello Bob");
		enter(pane);
		assertTrue(history(pane).contains("alice:\nHello Bob\n"));
		// Sending clears the input.
		assertEquals("", text(onEdt(pane::getSendPane)));
		run(() -> pane.setTimestampShown(true));
		type(pane, "Via button");
		run(((AbstractButton) find(pane, "PN_INSTANT_MESSAGING.send"))::doClick);
		assertTrue(history(pane).matches("(?s).*alice \\(.+\\):\nVia button\n.*"));
		// Each text must appear twice: once as sent and once as received, because alice is her own
		// contact.
		assertTrue(waitFor(() -> count(history(pane), "Via button") == 2 && count(history(pane), "Hello Bob") == 2));
		// An empty input sends nothing, by Enter or by button, so the history must stay exactly
		// the same.
		String before = history(pane);
		enter(pane);
		run(((AbstractButton) find(pane, "PN_INSTANT_MESSAGING.send"))::doClick);
		assertEquals(before, history(pane));
	}

	@Test
	public void messageWithNoWindowWaitsAsAnEventUntilItIsActivated() throws Exception
	{
		open(self);
		// Once the window is hidden, the next incoming message waits in the event list and does
		// not show.
		run(() -> window(self).hide());
		api().sendMessage(self, "Knock knock", false, 0, false, 0);
		assertTrue(waitFor(() -> event("Knock knock") != null));
		NodeEvent event = event("Knock knock");
		assertEquals("Instant message", host.getPlugin().getEventName(0, event));
		assertNotNull(host.getPlugin().getTreeNodeImage(0, event));
		assertFalse(onEdt(() -> window(self).isVisible()));
		// Activating the event shows the message in the tab and removes the event from the list.
		run(() -> host.getPlugin().eventActivated(self, event));
		assertTrue(history(pane(self)).contains("Knock knock"));
		assertNull(event("Knock knock"));
	}

	@Test
	public void typingShowsTheResponseLineUntilTwoIdleSecondsOrTheSend() throws Exception
	{
		InstantMessageContactPane pane = open(self);
		// One key press shows the typing line, and with no further keys it goes away by itself.
		key(onEdt(pane::getSendPane), KeyEvent.VK_H, 'h');
		assertTrue(waitFor(() -> labels(window(self)).contains("alice is typing a message...")));
		assertTrue(waitFor(() -> !labels(window(self)).contains("is typing")));
		type(pane, "typed");
		key(onEdt(pane::getSendPane), KeyEvent.VK_D, 'd');
		assertTrue(waitFor(() -> labels(window(self)).contains("alice is typing a message...")));
		long sent = System.currentTimeMillis();
		enter(pane);
		assertTrue(waitFor(() -> !labels(window(self)).contains("is typing")));
		// After a send the line must go within 1.5 s, sooner than the two idle seconds would clear
		// it.
		assertTrue(System.currentTimeMillis() - sent < 1500);
	}

	@Test
	public void nudgeShakesThePeerAndWritesTheNoticesButNotToAnOfflineContact() throws Exception
	{
		InstantMessageContactPane own = open(self);
		// The nudge button reacts to a mouse release.
		release(find(own, "PN_INSTANT_MESSAGING.nudge"));
		assertTrue(history(own).contains("You sent a nudge."));
		InstantMessageContactPane fromBob = open(bob);
		Point home = onEdt(() -> window(bob).getSkinFrame().getFrame().getLocation());
		// A MessageWrapper of type 5, a nudge, arrives from bob.
		fromBob(new MessageWrapper(null, 5, 0, 0, false, 0, null));
		assertTrue(waitFor(() -> history(fromBob).contains("Your contact nudged you!")));
		// The shake moves bob's frame away from where it stood.
		assertTrue(waitFor(() -> !window(bob).getSkinFrame().getFrame().getLocation().equals(home)));
		InstantMessageContactPane offline = open(carol);
		// Nudging offline carol writes only the offline notice.
		release(find(offline, "PN_INSTANT_MESSAGING.nudge"));
		assertTrue(history(offline).contains("You cannot nudge a contact who is offline."));
		assertFalse(history(offline).contains("You sent a nudge."));
	}

	@Test
	public void formattingOfTheSelectionAndThePickedColourReachTheOtherSide() throws Exception
	{
		InstantMessageContactPane pane = open(self);
		// The shared default style is saved so finally can restore it for later tests.
		TextAttributes saved = new TextAttributes(false, false, false, null, 0, null);
		InstantMessageContactPane.copyDefaultStyleTo(saved);
		try
		{
			// A four-digit character count leaves the colour button in sight.
			run(() -> pane.getSendPane().setText("x".repeat(1000)));
			Component colour = find(pane, "PN_INSTANT_MESSAGING.font.color");
			// The colour button's bounds must lie inside its parent's area.
			assertTrue(onEdt(() -> new java.awt.Rectangle(colour.getParent().getSize()).contains(colour.getBounds())));
			run(() -> pane.getSendPane().setText(""));
			type(pane, "Bold red");
			// Offsets 0–4 select "Bold" for the bold button and the size 18. Offsets 5–8 later
			// select "red" for the colour.
			run(() -> pane.getSendPane().select(0, 4));
			run(((AbstractButton) find(pane, "PN_INSTANT_MESSAGING.bold"))::doClick);
			JComboBox size = (JComboBox) find(pane, "PN_INSTANT_MESSAGING.font.size");
			run(() -> size.setSelectedItem(18));
			run(() -> pane.getSendPane().select(5, 8));
			pickColour(pane, java.awt.Color.RED);
			// The caret moves to the end with nothing selected before Enter.
			run(() -> pane.getSendPane().select(8, 8));
			enter(pane);
			assertTrue(waitFor(() -> count(history(pane), "Bold red") == 2));
			// at is the 'B' of the received copy, and at+5 is the 'r' of "red".
			int at = history(pane).lastIndexOf("Bold red");
			assertTrue(StyleConstants.isBold(attributes(pane, at)));
			assertEquals(18, StyleConstants.getFontSize(attributes(pane, at)));
			assertFalse(StyleConstants.isBold(attributes(pane, at + 5)) || StyleConstants.getFontSize(attributes(pane, at + 5)) == 18);
			assertEquals(java.awt.Color.RED, StyleConstants.getForeground(attributes(pane, at + 5)));
			// Without a selection the colour becomes the default of new text.
			pickColour(pane, java.awt.Color.BLUE);
			assertEquals(java.awt.Color.BLUE, onEdt(() -> StyleConstants.getForeground(pane.getSendPane().getInputAttributes())));
		}
		finally
		{
			// Restores the saved style, then has the plugin update its default attributes.
			InstantMessageContactPane.setDefaultStyle(saved);
			run(() -> host.getPlugin().updateDefaultAttributes());
		}
	}

	@Test
	public void tickedRecipientGetsTheSameTextAsACarbonCopy() throws Exception
	{
		InstantMessageContactPane own = open(self);
		run(() -> own.setTimestampShown(true));
		InstantMessageContactPane toBob = open(bob);
		// The multi list holds the contacts who can be ticked as extra recipients.
		JList list = (JList) find(toBob, "PN_INSTANT_MESSAGING.multi");
		run(() ->
		{
			for (int i = 0; i < list.getModel().getSize(); i++)
				if (((PeerNodeWrapper) list.getModel().getElementAt(i)).getUID() == self)
					list.setSelectedIndex(i);
		});
		// Space on the selected entry ticks alice as a recipient.
		key(list, KeyEvent.VK_SPACE, ' ');
		assertTrue(onEdt(() -> toBob.isUserSelected(list.getSelectedValue())));
		type(toBob, "For you both");
		enter(toBob);
		// Alice's tab gets the copy under a header that names bob's UID as the contact it was
		// copied from.
		assertTrue(waitFor(() -> history(own).matches("(?s).*alice \\(.+, copy from contact " + bob + "\\):\nFor you both\n.*")));
		// The action path is app / PN_INSTANT_MESSAGING / multi / clear, with its four parts, and
		// it unticks the recipient.
		run(() -> toBob.parseAction(null, new String[] { "app", "PN_INSTANT_MESSAGING", "multi", "clear" }, 4));
		assertFalse(onEdt(() -> toBob.isUserSelected(list.getSelectedValue())));
	}

	@Test
	public void linkIsColouredOnBothSidesAndAClickOpensIt() throws Exception
	{
		InstantMessageContactPane pane = open(self);
		type(pane, "see www.example.com");
		AttributeSet url = onEdt(() -> pane.getHistoryPane().getStyle("url"));
		// "see " has four characters, so offset 6 lies inside the link, which is already coloured
		// in the input.
		assertEquals(StyleConstants.getForeground(url), StyleConstants.getForeground(onEdt(() -> pane.getSendPane().getStyledDocument().getCharacterElement(6).getAttributes())));
		enter(pane);
		assertTrue(waitFor(() -> count(history(pane), "see www.example.com") == 2));
		// Adding 3 puts the offset inside the link, past its first character.
		int at = history(pane).lastIndexOf("www.example.com") + 3;
		assertEquals(StyleConstants.getForeground(url), StyleConstants.getForeground(attributes(pane, at)));
		onEdt(() ->
		{
			// The click lands one pixel right of the character's left edge, halfway down its
			// height.
			Rectangle r = pane.getHistoryPane().modelToView(at);
			pane.getHistoryPane().dispatchEvent(new MouseEvent(pane.getHistoryPane(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x + 1, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		// The click opens a dialog titled "Link", which is then closed.
		assertTrue(waitFor(() -> linkNotice() != null));
		run(() -> linkNotice().dispose());
	}

	@Test
	public void emoticonFromTheMenuOrTypedShowsAsImageAndAsTextWithTheOptionOff() throws Exception
	{
		InstantMessageContactPane pane = open(self);
		type(pane, "hi ");
		release(find(pane, "PN_INSTANT_MESSAGING.emote"));
		// Releases the first item of the emoticon popup that the button opened, which inserts
		// ":)".
		release(onEdt(() -> ((JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]).getComponent(0)));
		type(pane, " and :D typed");
		enter(pane);
		// Each emoticon, whether picked from the menu or typed as ":D", is one '#' character in
		// the history text.
		assertTrue(waitFor(() -> count(history(pane), "hi # and # typed") == 2));
		int at = history(pane).lastIndexOf("hi # and # typed");
		String prefix = EmoticonManager.getPrefix("Qnext");
		// In "hi # and # typed", at+3 is the menu emoticon and at+9 the typed one. Each element's
		// name is the prefixed emoticon code.
		assertEquals(prefix + ":)", attributes(pane, at + 3).getAttribute(AttributeSet.NameAttribute));
		assertEquals(prefix + ":D", attributes(pane, at + 9).getAttribute(AttributeSet.NameAttribute));
		try
		{
			run(() -> host.getPlugin().setEmoticons(false));
			// With emoticons off, the same history shows the codes as text right away, with no
			// waiting.
			assertEquals(2, count(history(pane), "hi :) and :D typed"));
		}
		finally
		{
			// Emoticons are switched back on for later tests.
			run(() -> host.getPlugin().setEmoticons(true));
		}
	}

	@Test
	public void statusStripNamesAnOfflinePeerAndArrowKeysNameTheMessageTime() throws Exception
	{
		InstantMessageContactPane offline = open(carol);
		// Carol's state strip shows at once because she is offline.
		assertTrue(onEdt(() -> find(offline, "PN_INSTANT_MESSAGING.state").isVisible()));
		assertEquals("carol is offline. Your messages will be delivered when they come online.", onEdt(() -> ((JLabel) find(offline, "PN_INSTANT_MESSAGING.state.message")).getText()));
		InstantMessageContactPane away = open(bob);
		assertFalse(onEdt(() -> find(away, "PN_INSTANT_MESSAGING.state").isVisible()));
		// A packet with no data and presence 1 makes the strip call bob away, and presence 0 hides
		// the strip again.
		fromBob(null, 1);
		assertTrue(waitFor(() -> "bob is away and may not see your messages at once.".equals(((JLabel) find(away.getContentPanel(), "PN_INSTANT_MESSAGING.state.message")).getText())));
		fromBob(null, 0);
		assertTrue(waitFor(() -> !find(away.getContentPanel(), "PN_INSTANT_MESSAGING.state").isVisible()));
		InstantMessageContactPane pane = open(self);
		type(pane, "Step");
		enter(pane);
		assertTrue(waitFor(() -> count(history(pane), "Step") == 2));
		run(() -> pane.getHistoryPane().requestFocusInWindow());
		// The up arrow in the history makes a label read "Sent at" or "Received at" followed by a
		// time.
		key(onEdt(pane::getHistoryPane), KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
		assertTrue(waitFor(() -> labels(window(self)).matches("(?s).*\\|(Received|Sent) at .+")));
	}

	// ----- helpers -----

	private static InstantMessageAPI api()
	{
		return (InstantMessageAPI) host.getPlugin().getPeerNodeAPI();
	}

	private static ContactWindow window(int uid)
	{
		return host.getAPI().getContactWindowManager().getExistingContactWindow(uid);
	}

	private static InstantMessageContactPane pane(int uid)
	{
		return (InstantMessageContactPane) host.getAPI().getContactWindowManager().findContactPane(host.getPlugin(), uid);
	}

	/** A double click on the contact: the window is shown with the chat tab. */
	private static InstantMessageContactPane open(int uid) throws Exception
	{
		// The pane is looked up only after the action has run.
		run(() -> host.getPlugin().actionPerformed(uid, "perform"));
		return pane(uid);
	}

	private static Component find(InstantMessageContactPane pane, String name) throws Exception
	{
		return onEdt(() -> find(pane.getContentPanel(), name));
	}

	/**
	 * Searches depth-first by name and returns the first match, or null.
	 */
	private static Component find(Container container, String name)
	{
		for (Component c : container.getComponents())
		{
			if (name.equals(c.getName()))
				return c;
			Component found = c instanceof Container ? find((Container) c, name) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** The texts of all labels of the window, each led by "|". */
	private static String labels(ContactWindow window)
	{
		StringBuilder text = new StringBuilder();
		labels(window.getSkinFrame().getFrame(), text);
		return text.toString();
	}

	private static void labels(Container container, StringBuilder text)
	{
		for (Component c : container.getComponents())
		{
			// Each text is preceded by '|', so a regex can anchor on the start of a single label.
			if (c instanceof JLabel)
				text.append('|').append(((JLabel) c).getText());
			if (c instanceof Container)
				labels((Container) c, text);
		}
	}

	private static String history(InstantMessageContactPane pane)
	{
		try
		{
			return onEdt(() -> text(pane.getHistoryPane()));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static AttributeSet attributes(InstantMessageContactPane pane, int offset) throws Exception
	{
		return onEdt(() -> pane.getHistoryPane().getStyledDocument().getCharacterElement(offset).getAttributes());
	}

	/**
	 * Splitting with limit −1 keeps trailing empty pieces, so the count of pieces minus one is the
	 * number of non-overlapping matches. For example, "ab ab" split on "ab" gives 3 pieces, so the
	 * count is 2.
	 */
	private static int count(String text, String part)
	{
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	private static void type(InstantMessageContactPane pane, String text) throws Exception
	{
		// replaceSelection inserts at the caret as typing would, replacing any selection.
		run(() -> pane.getSendPane().replaceSelection(text));
	}

	private static void enter(InstantMessageContactPane pane) throws Exception
	{
		key(onEdt(pane::getSendPane), KeyEvent.VK_ENTER, '\n');
	}

	private static void key(Component c, int code, char ch) throws Exception
	{
		// Only a KEY_PRESSED event is dispatched, with no modifiers.
		run(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, ch)));
	}

	private static void release(Component c) throws Exception
	{
		// A left-button release at (2, 2) with a click count of 1.
		run(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
	}

	/** Clicks the font colour button and chooses the colour in the colour chooser it opens. */
	private static void pickColour(InstantMessageContactPane pane, java.awt.Color colour) throws Exception
	{
		Component button = find(pane, "PN_INSTANT_MESSAGING.font.color");
		// The click is queued rather than run and waited for, and the chooser is then polled for.
		SwingUtilities.invokeLater(() -> button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
		assertTrue(waitFor(() -> chooser() != null));
		run(() ->
		{
			JDialog dialog = chooser();
			((JColorChooser) find(dialog.getContentPane(), JColorChooser.class)).setColor(colour);
			// The OK button is found by the look and feel's okText.
			for (Component b : allOf(dialog.getContentPane()))
				if (b instanceof AbstractButton && UIManager.getString("ColorChooser.okText").equals(((AbstractButton) b).getText()))
					((AbstractButton) b).doClick();
		});
		// The method returns only after the chooser dialog has closed.
		assertTrue(waitFor(() -> chooser() == null));
	}

	private static JDialog chooser()
	{
		// Returns the first showing dialog that contains a JColorChooser, or null.
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && find(((JDialog) w).getContentPane(), JColorChooser.class) != null)
				return (JDialog) w;
		return null;
	}

	private static Component find(Container container, Class type)
	{
		for (Component c : allOf(container))
			if (type.isInstance(c))
				return c;
		return null;
	}

	private static java.util.List<Component> allOf(Container container)
	{
		// Lists every descendant in depth-first order, each parent before its children.
		java.util.List<Component> all = new java.util.ArrayList<>();
		for (Component c : container.getComponents())
		{
			all.add(c);
			if (c instanceof Container)
				all.addAll(allOf((Container) c));
		}
		return all;
	}

	private static JDialog linkNotice()
	{
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && "Link".equals(((JDialog) w).getTitle()))
				return (JDialog) w;
		return null;
	}

	private static NodeEvent event(String text)
	{
		// Unlike body in ChatRulesTest, the message text must match exactly.
		for (Object e : host.getAPI().getEventList())
			if (((NodeEvent) e).getData() instanceof MessageWrapper && text.equals(((MessageWrapper) ((NodeEvent) e).getData()).message))
				return (NodeEvent) e;
		return null;
	}

	/** What bob's program sends: the encrypted package over the loopback to alice's port. */
	private static void fromBob(MessageWrapper message) throws Exception
	{
		// Bob's broadcast node encrypts the wrapper's package, which is sent as a
		// TransferTransport with presence 0.
		fromBob(new TransferTransport(host.getAPI().getBroadcastNode(bob).encryptToBytes(message.getPackage())), 0);
	}

	/** A packet of bob's program, with the presence he announces. */
	private static void fromBob(Object data, int presence) throws Exception
	{
		// Each packet uses its own connection: an Object array of sender name, sender UID, payload
		// and presence, written to alice's port.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), self))
		{
			new ObjectOutputStream(socket.getOutputStream()).writeObject(new Object[] { "bob", bob, data, presence });
		}
	}
}
