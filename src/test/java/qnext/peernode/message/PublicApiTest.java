/*
 * Drives the messaging plugin through its public API, the way another component would, against a
 * host whose contact is the host's own port. A send is seen twice: in the tab's history when the
 * window flag is set, and as a message event held for the own-port contact. The perform entry
 * point is tested by request name: a send, an add-account request for a known and an unknown
 * protocol, and a request that is no longer supported and only prints a notice.
 */
package qnext.peernode.message;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.qnext.skin.SkinDialog;

import qnext.client.ExampleHost;
import qnext.client.user.NodeEvent;
import qnext.services.DefaultPeerNodeMenu;

public class PublicApiTest
{
	private static ExampleHost host;
	private static int self;

	@BeforeClass
	public static void start() throws Exception
	{
		self = TestHost.freePort();
		host = TestHost.start("alice", "" + self, "alice@" + self);
		assertTrue(TestHost.waitFor(() -> host.getAPI().getBroadcastNode(self) != null));
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	static JTextPane history() throws Exception
	{
		// Waits until the contact pane exists, then reads it on the Swing thread, since the tab is
		// created there.
		assertTrue(TestHost.waitFor(() -> host.getAPI().getContactWindowManager().findContactPane(host.getPlugin(), self) != null));
		return TestHost.onEdt(() -> ((InstantMessageContactPane) host.getAPI().getContactWindowManager().findContactPane(host.getPlugin(), self)).getHistoryPane());
	}

	/** The own-port contact received the text: the closed tab holds it as an unread message. */
	static boolean received(String text)
	{
		// Each event for the own-port contact is checked, and only those whose data is a
		// MessageWrapper are compared against the text.
		Object[] events = host.getAPI().getEvents(self);
		for (int i = 0; i < events.length; i++)
			if (((NodeEvent) events[i]).getData() instanceof MessageWrapper && ((MessageWrapper) ((NodeEvent) events[i]).getData()).message.contains(text))
				return true;
		return false;
	}

	@Test
	public void sendMessageOpensTheTabAndSends() throws Exception
	{
		// Reaches the API through the menu registered under MessageNode.NODE_NAME, the route
		// another component takes, instead of through the plugin object.
		InstantMessageAPI api = (InstantMessageAPI) ((DefaultPeerNodeMenu) host.getAPI().getPeerNodeMenu(MessageNode.NODE_NAME)).getPeerNodeAPI();
		api.sendMessage(self, "Sent by a component", true, 0, false, 0);
		JTextPane history = history();
		assertTrue(TestHost.waitFor(() -> history.getText().contains("Sent by a component")));
		assertTrue(TestHost.waitFor(() -> received("Sent by a component")));
	}

	@Test
	public void performTakesEachRequestName() throws Exception
	{
		InstantMessageAPI api = (InstantMessageAPI) host.getPlugin().getPeerNodeAPI();
		// A second call returns the same object, so both paths use one API instance.
		assertSame(api, host.getPlugin().getPeerNodeAPI());
		// The arguments follow sendMessage's order: contact, text, window flag, then the remaining
		// values, with a long where sendMessage takes an int.
		api.perform(new Object[] { "sendMessage", self, "Performed", false, 0L, false, 0 });
		assertTrue(TestHost.waitFor(() -> received("Performed")));
		// With the window flag false the message arrives as an event but is not written into the
		// tab's history.
		assertFalse(TestHost.text(history()).contains("Performed"));

		// invokeLater keeps the test thread free while the dialog opens on the Swing thread; the
		// test then polls for it.
		SwingUtilities.invokeLater(() -> api.perform(new Object[] { "addAccount", host.getMainFrame(), "ICQ" }));
		SkinDialog[] dialog = new SkinDialog[1];
		assertTrue(TestHost.waitFor(() -> (dialog[0] = IMOptionsTest.showing("IM account")) != null));
		assertNotNull(TestHost.onEdt(() -> IMOptionsTest.find(dialog[0].getContentPane(), JLabel.class, "ICQ")));
		TestHost.run(() -> dialog[0].setVisible(false));
		SwingUtilities.invokeLater(() -> api.perform(new Object[] { "addAccount", host.getMainFrame(), "Telex" }));
		// An empty task on the Swing thread runs after the queued Telex request, so by then the
		// request has been handled and no dialog for it is showing.
		TestHost.run(() -> {});
		assertNull(TestHost.onEdt(() -> IMOptionsTest.showing("IM account")));

		// Standard error is swapped for a buffer for the call, and put back in finally even if the
		// assertion fails.
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try
		{
			assertNull(api.perform(new Object[] { "addFriend" }));
		}
		finally
		{
			System.setErr(err);
		}
		assertTrue(printed.toString().contains("addFriend - no longer supported"));
	}
}
