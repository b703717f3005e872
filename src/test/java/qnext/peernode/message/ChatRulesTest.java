/*
 * Checks chat rules against one chat tab that alice has open with herself. The checks cover the
 * markup the send pane produces, how the history renders received markup, how MessageTypes sorts
 * each type number and the input limit. start must run first: it waits for her own broadcast node,
 * then opens the pane that every test shares. All Swing access goes through TestHost.onEdt or run,
 * and the helpers find components by name and search the host's event list.
 */
package qnext.peernode.message;

import static org.junit.Assert.*;
import static qnext.peernode.message.TestHost.*;

import java.awt.Color;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import qnext.client.ExampleHost;
import qnext.client.user.NodeEvent;
import qnext.services.emoticon.EmoticonManager;

/**
 * The rules the chat jobs rest on: the markup written from the input, its parsing into the history,
 * the message types and the input's character limit. alice chats with herself in a hidden chat tab,
 * so what she sends comes back as an event.
 */
public class ChatRulesTest
{
	private static ExampleHost host;
	private static int self;
	private static InstantMessageContactPane pane;

	@BeforeClass
	public static void start() throws Exception
	{
		// The free port is her own port, and the same number serves as the UID of her contact
		// entry.
		self = freePort();
		host = TestHost.start("alice", "" + self, "alice@" + self);
		// The pane is opened only after the broadcast node for her own UID exists.
		assertTrue(waitFor(() -> host.getAPI().getBroadcastNode(self) != null));
		// The pane is created on the Swing thread and kept in a static field, so every test shares
		// its input and history.
		pane = onEdt(() -> host.getPlugin().processInstantMessage(host.getAPI().getNode(self), false));
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	@Test
	public void markupEscapesTheTextAndTagsEachFormattedRunLinkEmoticonAndLine() throws Exception
	{
		onEdt(() ->
		{
			// Offsets in this input: '<' at 1 and '&' at 4 must be escaped, the newline is at 6, B
			// is at 7, then a link and a trailing space.
			pane.getSendPane().replaceSelection("a<b>&c\nB www.x.org ");
			StyledDocument doc = pane.getSendPane().getStyledDocument();
			// The '#' carries the emoticon style, and the markup must write its code ":)" in place
			// of the character.
			doc.insertString(doc.getLength(), "#", pane.getSendPane().getStyle(EmoticonManager.getPrefix("Qnext") + ":)"));
			// Selects only the B at offset 7, so the bold button formats just that run.
			pane.getSendPane().select(7, 8);
			return null;
		});
		run(() -> ((javax.swing.AbstractButton) find("PN_INSTANT_MESSAGING.bold")).doClick());
		run(() -> ((javax.swing.AbstractButton) find("PN_INSTANT_MESSAGING.send")).doClick());
		// The sent message comes back as an event whose text is the raw markup, found by its
		// escaped start.
		assertTrue(waitFor(() -> body("a&lt;") != null));
		String body = body("a&lt;");
		// One font tag wraps everything, and the face may be any name. Entities stand in for < >
		// &, <br> for the newline, <b> for the selected run and <l> for the link, and the emoticon
		// is written as its code.
		assertTrue(body, body.matches("<font face='[^']+' size=12 color=#010203>a&lt;b&gt;&amp;c<br><b>B</b> <l>www.x.org</l> :\\)</font>"));
	}

	@Test
	public void historyParsesTagsAndEntitiesAndShowsUnknownTagsLiterally() throws Exception
	{
		// This covers every tag and entity the history parses, plus the unknown tag <zz>, which
		// must show as literal text.
		String markup = "<b>B</b><i>I</i><u>U</u><font face='Serif' size=20 color=#ff0000>R</font><font color=#010203>D</font><l>L</l> &lt;x&gt; &amp; <zz>Z<br>N";
		((InstantMessageAPI) host.getPlugin().getPeerNodeAPI()).sendMessage(self, markup, true, 0, false, 0);
		// Known tags vanish, <br> becomes a newline and entities become characters. <zz> stays as
		// typed.
		assertTrue(waitFor(() -> history().endsWith("BIURDL <x> & <zz>Z\nN\n")));
		// From at: B, I, U, R, D and L each take one character, at+6 is a space and at+7 is the
		// '<' decoded from &lt;.
		int at = history().lastIndexOf("BIURDL");
		assertTrue(StyleConstants.isBold(attributes(at)) && !StyleConstants.isBold(attributes(at + 1)));
		assertTrue(StyleConstants.isItalic(attributes(at + 1)) && StyleConstants.isUnderline(attributes(at + 2)));
		AttributeSet red = attributes(at + 3);
		assertEquals("Serif", StyleConstants.getFontFamily(red));
		assertEquals(20, StyleConstants.getFontSize(red));
		assertEquals(Color.RED, StyleConstants.getForeground(red));
		AttributeSet out = onEdt(() -> pane.getHistoryPane().getStyle("message_out"));
		// D's colour, and later the plain text at at+7, must equal the foreground of the
		// message_out style.
		assertEquals(StyleConstants.getForeground(out), StyleConstants.getForeground(attributes(at + 4)));
		AttributeSet url = onEdt(() -> pane.getHistoryPane().getStyle("url"));
		// The link text takes the url style's colour and is underlined.
		assertEquals(StyleConstants.getForeground(url), StyleConstants.getForeground(attributes(at + 5)));
		assertTrue(StyleConstants.isUnderline(attributes(at + 5)));
		assertEquals(StyleConstants.getForeground(out), StyleConstants.getForeground(attributes(at + 7)));
	}

	@Test
	public void typesClassifyMessagesAndTheTimeLeavesOutThePendingWait()
	{
		// The row index is the type number given to MessageWrapper: 0 outgoing, 1 incoming, 2 log
		// entry, 3 and 4 both typing notices, 5 nudge, 6 notification.
		boolean[][] expected = {
			// outgoing, incoming, log entry, typing on/off, nudge, notification
			{ true, false, false, false, false, false }, { false, true, false, false, false, false },
			{ false, false, true, false, false, false }, { false, false, false, true, false, false },
			{ false, false, false, true, false, false }, { false, false, false, false, true, false },
			{ false, false, false, false, false, true } };
		for (int type = 0; type < expected.length; type++)
		{
			// Only the type argument changes from row to row.
			MessageWrapper m = new MessageWrapper("x", type, 0, 0, false, 0, null);
			boolean[] actual = { MessageTypes.isOutgoing(m), MessageTypes.isIncoming(m), MessageTypes.isLogEntry(m), MessageTypes.isTypingNotice(m),
				MessageTypes.isNudge(m), MessageTypes.isNotification(m) };
			assertArrayEquals("type " + type, expected[type], actual);
		}
		// The message time is 7200000 ms and the wait is 3600000 ms, so formatTime must show
		// 7200000 − 3600000 = 3600000 ms.
		MessageWrapper waited = new MessageWrapper("x", 1, 0, 3600000, false, 0, null);
		waited.messageTime = new Date(7200000);
		// The expected text is the long date and short time in the default locale.
		assertEquals(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(new Date(3600000)), MessageTypes.formatTime(waited));
	}

	@Test
	public void inputIsCutAtTheLimitWhereAnEmoticonCountsItsWholeCode() throws Exception
	{
		onEdt(() ->
		{
			// The input is cleared first, because earlier tests share this pane.
			pane.getSendPane().setText("");
			// 8189 'a' characters come first, then the emoticon '#' and then "xyz".
			pane.getSendPane().replaceSelection(new String(new char[8189]).replace('\0', 'a'));
			StyledDocument doc = pane.getSendPane().getStyledDocument();
			doc.insertString(doc.getLength(), "#", pane.getSendPane().getStyle(EmoticonManager.getPrefix("Qnext") + ":)"));
			pane.getSendPane().replaceSelection("xyz");
			return null;
		});
		// 8189 + '#' + 'x' gives 8191 characters, and "yz" is cut off.
		assertEquals(8191, (int) onEdt(() -> pane.getSendPane().getDocument().getLength()));
		assertTrue(text(onEdt(pane::getSendPane)).endsWith("a#x"));
		// The counter counts the emoticon as its two-character code: 8189 + 2 + 1 = 8192, the
		// limit.
		assertEquals("8192", onEdt(() -> ((JLabel) find("PN_INSTANT_MESSAGING.length")).getText()));
		run(() -> pane.getSendPane().replaceSelection("y"));
		assertEquals(8191, (int) onEdt(() -> pane.getSendPane().getDocument().getLength()));
		// The input is emptied again for the other tests, which share it.
		run(() -> pane.getSendPane().setText(""));
	}

	/**
	 * Searches the pane's component tree breadth-first and returns the first component with the
	 * name, or null.
	 */
	private static java.awt.Component find(String name)
	{
		java.util.ArrayDeque<java.awt.Component> todo = new java.util.ArrayDeque<>();
		todo.add(pane.getContentPanel());
		while (!todo.isEmpty())
		{
			java.awt.Component c = todo.poll();
			if (name.equals(c.getName()))
				return c;
			if (c instanceof java.awt.Container)
				todo.addAll(java.util.Arrays.asList(((java.awt.Container) c).getComponents()));
		}
		return null;
	}

	/**
	 * Returns the first message event whose text contains part, or null until one has arrived, so
	 * waitFor can poll it.
	 */
	private static String body(String part)
	{
		for (Object e : host.getAPI().getEventList())
			if (((NodeEvent) e).getData() instanceof MessageWrapper && ((MessageWrapper) ((NodeEvent) e).getData()).message.contains(part))
				return ((MessageWrapper) ((NodeEvent) e).getData()).message;
		return null;
	}

	/**
	 * Turns a failure inside onEdt into an unchecked exception, so callers and lambdas need no
	 * throws clause.
	 */
	private static String history()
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

	private static AttributeSet attributes(int offset) throws Exception
	{
		// These are the attributes of the character element holding offset, which is the style of
		// that single character.
		return onEdt(() -> pane.getHistoryPane().getStyledDocument().getCharacterElement(offset).getAttributes());
	}
}
