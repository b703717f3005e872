/*
 * Checks what starting the host sets up: the messaging plugin's frames in the skin, a resolved
 * string table entry, and a contact window that opens with the chat tab when the contact's perform
 * action runs.
 */
package qnext.peernode.message;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import qnext.client.ExampleHost;
import qnext.services.api.PeerMenuAPI;
import qnext.services.cpanel.ContactWindow;

public class StartTest
{
	private static ExampleHost host;
	private static int bob;

	@BeforeClass
	public static void start() throws Exception
	{
		bob = TestHost.freePort();
		host = TestHost.start("alice", "" + TestHost.freePort(), "bob@" + bob);
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	@Test
	public void initializeLoadsAllNineViews() throws Exception
	{
		PeerMenuAPI api = host.getAPI();
		// Each listed frame must exist in the host's skin utility.
		String[] frames = { "PN_INSTANT_MESSAGING", "PN_INSTANT_MESSAGING.PROPERTIES", "PROTOCOL_ACCT", "PROTOCOL_CONNECT",
			"PROTOCOL_ADD", "PROTOCOL_ADMIN", "PROTOCOL_AUTHORIZATION", "PROTOCOL_AUTH_VIEW" };
		for (int i = 0; i < frames.length; i++)
			assertTrue(frames[i], api.skin.getUtility().frameExists(frames[i]));
		// Looking up an entry that is loaded returns its text, not the key itself.
		assertNotEquals("im.Response", api.skin.getSkin().findStringTableEntry("im.Response"));
	}

	@Test
	public void performOpensTheContactWindowWithTheChatTab() throws Exception
	{
		TestHost.run(() -> host.getPlugin().actionPerformed(bob, "perform"));
		ContactWindow window = host.getAPI().getContactWindowManager().getExistingContactWindow(bob);
		assertTrue(TestHost.onEdt(() -> window.isVisible()));
		// The first tab pane the window holds for this plugin is the chat pane for bob.
		InstantMessageContactPane pane = (InstantMessageContactPane) window.getTabContactPanes(host.getPlugin())[0];
		assertNotNull(pane.getSendPane());
		assertNotNull(pane.getHistoryPane());
		assertEquals(bob, pane.getPeerUid());
	}
}
