/*
 * Starts one host whose contact list holds a contact at the host's own port, so a message it sends
 * to that contact goes out through the peer network and comes back to the same host. The test
 * waits until the host sees its own broadcast node, opens the chat tab through the perform action,
 * sends without the window flag and then polls the tab's history for the text.
 */
package qnext.peernode.message;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import qnext.client.ExampleHost;

public class PeerNetworkTest
{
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

	@Test
	public void messageComesBackThroughTheLoopbackIntoTheHistory() throws Exception
	{
		// Sending before the host knows its own node could lose the message, so the test waits for
		// the node first.
		assertTrue(TestHost.waitFor(() -> host.getAPI().getBroadcastNode(self) != null));
		TestHost.run(() -> host.getPlugin().actionPerformed(self, "perform"));
		((InstantMessageAPI) host.getPlugin().getPeerNodeAPI()).sendMessage(self, "Hello loop", false, 0, false, 0);
		// The pane is looked up after the perform action has run on the Swing thread, so the tab
		// already exists.
		InstantMessageContactPane pane = (InstantMessageContactPane) host.getAPI().getContactWindowManager().findContactPane(host.getPlugin(), self);
		// Without the window flag the send writes no local copy: the line in the history is the received one.
		assertTrue(TestHost.waitFor(() -> pane.getHistoryPane().getText().contains("Hello loop")));
	}
}
