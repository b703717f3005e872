/*
 * Tests how an account asks another account of the same protocol to add it, all inside one started
 * host. The tests follow each request through the asked account's prompt queue, its flashing tool
 * icon, the single-request view and the two-table authorization dialog. All tests share one host
 * and one ExternalProtocolManager, set up in start and closed in stop, so each test uses account
 * names with its own numeric suffix to keep their lists apart. Swing state is read or changed only
 * through TestHost.onEdt or TestHost.run, and results that arrive later are awaited with
 * TestHost.waitFor.
 */
package qnext.peernode.message.external;

import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.qnext.skin.InstanceLabel;
import com.qnext.skin.SkinDialog;

import qnext.client.ExampleHost;
import qnext.peernode.message.TestHost;

/**
 * Authorization requests between external accounts of one protocol in one program (job 14).
 */
public class AuthorizationJobsTest
{
	/**
	 * Shared by every test and started once, so accounts added in one test stay in the manager for
	 * the tests that run after it.
	 */
	private static ExampleHost host;
	private static ExternalProtocolManager manager;

	@BeforeClass
	public static void start() throws Exception
	{
		// The empty-string concatenation turns the number from freePort into the String that start
		// is given.
		host = TestHost.start("me", "" + TestHost.freePort());
		manager = host.getPlugin().getExternalClientManager();
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	/** AIM accounts made and signed in as the account dialog does it. */
	private static ExternalClient[] accounts(String... names) throws Exception
	{
		// One client per name, in the same order as the names, so callers can unpack the array by
		// position.
		ExternalClient[] clients = new ExternalClient[names.length];
		for (int i = 0; i < names.length; i++)
		{
			clients[i] = manager.addClient(new ProtocolAccount(10, 0, names[i], "pw", false, false), false);
			// Reads the account's saved lists before it connects; restart below relies on this
			// same call to load bytes written as instance data.
			clients[i].restoreState(false);
			clients[i].connect(false);
		}
		// connect(false) returns before sign-on ends, so this waits for every account at once; an
		// empty names array would pass at once, because allMatch on an empty stream is true.
		assertTrue(TestHost.waitFor(() -> java.util.Arrays.stream(clients).allMatch(c -> c.isOnline())));
		return clients;
	}

	/** The showing skin dialog that holds the named component. */
	private static SkinDialog dialog(String component) throws Exception
	{
		// Looks only once and returns null when no shown dialog holds the component at that
		// moment, so callers open the dialog with TestHost.run first and then assert on the
		// result.
		return TestHost.onEdt(() -> showing(component));
	}

	private static SkinDialog showing(String component)
	{
		// Window.getWindows also returns hidden windows, so isVisible keeps only the one on
		// screen; if several match, the first one found is returned.
		for (Window window : Window.getWindows())
			if (window instanceof SkinDialog && window.isVisible()
				&& ((SkinDialog) window).getSkinContentPane().findComponent(component) != null)
				return (SkinDialog) window;
		return null;
	}

	/** Asks as the add-contact dialog does, on the Swing thread. */
	private static int add(ExternalClient client, String name, boolean online) throws Exception
	{
		// Passes a null group and an empty message, and returns the result code that the tests
		// compare with ADD_SUCCESS or ADD_REQUEST_CAP.
		return TestHost.onEdt(() -> client.addBuddyRequest(name, null, "", online));
	}

	private static AbstractButton button(SkinDialog dialog, String name)
	{
		// findComponent returns the skin's wrapper, and getBaseComponent unwraps it to the Swing
		// button; an unknown name throws here instead of returning null.
		return (AbstractButton) dialog.getSkinContentPane().findComponent(name).getBaseComponent();
	}

	private static boolean enabled(SkinDialog dialog, String name) throws Exception
	{
		return TestHost.onEdt(() -> button(dialog, name).isEnabled());
	}

	private static JTable table(SkinDialog dialog, String name) throws Exception
	{
		return TestHost.onEdt(() -> (JTable) dialog.getSkinContentPane().findComponent(name, JTable.class));
	}

	private static void click(SkinDialog dialog, String name) throws Exception
	{
		TestHost.run(() -> button(dialog, name).doClick());
	}

	private static String cell(JTable table, int row, int column) throws Exception
	{
		// The cells are expected to hold JLabel values, so the cast reads their text, and trim
		// removes any padding around it.
		return TestHost.onEdt(() -> ((JLabel) table.getValueAt(row, column)).getText().trim());
	}

	@Test
	public void requestFlashesTheAccountIconAndDoubleClickOpensTheRequestView() throws Exception
	{
		ExternalClient[] c = accounts("alice1", "bob1");
		ExternalClient alice = c[0], bob = c[1];
		// Waits until bob's icon shows his plain status icon, so the inequality check below proves
		// the flashing began with the request and not with some earlier state.
		assertTrue(TestHost.waitFor(() -> bob.getToolIcon().getIcon() == bob.getStatusIcon()));
		assertEquals(ExternalClient.ADD_SUCCESS, add(alice, "bob1", true));
		// No dialog is open for bob, so the request waits in his authorizePrompts queue.
		assertTrue(TestHost.waitFor(() -> bob.authorizePrompts.size() == 1));
		assertTrue(TestHost.waitFor(() -> bob.getToolIcon().getIcon() != bob.getStatusIcon()));
		// A made-up double-click (click count 2, left button) on bob's icon is handed straight to
		// the manager's handler, as a real double-click would be.
		TestHost.run(() -> manager.toolEventHandler.mouseClicked(
			new MouseEvent(bob.getToolIcon(), MouseEvent.MOUSE_CLICKED, 0, 0, 4, 4, 2, false, MouseEvent.BUTTON1)));
		SkinDialog view = dialog("PROTOCOL_AUTH_VIEW.help");
		assertNotNull(view);
		assertEquals("alice1 asks to add you to their contact list.",
			((InstanceLabel) view.getSkinContentPane().findComponent("PROTOCOL_AUTH_VIEW.help", InstanceLabel.class)).getText());
		// Opening the view takes the request off bob's prompt queue.
		assertEquals(0, bob.authorizePrompts.size());
		TestHost.run(() -> view.setVisible(false));
	}

	@Test
	public void acceptGrantsDenyRefusesAndRequestAsksBack() throws Exception
	{
		ExternalClient[] c = accounts("alice2", "bob2", "carol2");
		ExternalClient alice = c[0], bob = c[1], carol = c[2];
		add(alice, "bob2", true);
		add(alice, "carol2", true);
		// Both prompts must be queued before either is handled, so that each view below shows one
		// definite request.
		assertTrue(TestHost.waitFor(() -> bob.authorizePrompts.size() == 1 && carol.authorizePrompts.size() == 1));

		// handleActivation opens the view for bob's queued request without any mouse event.
		TestHost.run(() -> manager.toolEventHandler.handleActivation(bob));
		click(dialog("PROTOCOL_AUTH_VIEW.accept"), "PROTOCOL_AUTH_VIEW.accept");
		// The sent list keeps the newest entry first, so bob2, asked first, is at index 1 and
		// carol2 is at index 0.
		assertTrue(TestHost.waitFor(() -> alice.findOrCreateNode("bob2").isOnline()
			&& alice.sentAuthorizations.getSent(1).getStatus() == AuthorizationSent.STATUS_ACCEPTED));

		TestHost.run(() -> manager.toolEventHandler.handleActivation(carol));
		SkinDialog view = dialog("PROTOCOL_AUTH_VIEW.deny");
		assertTrue(enabled(view, "PROTOCOL_AUTH_VIEW.request"));
		click(view, "PROTOCOL_AUTH_VIEW.deny");
		// Denying is seen on alice's side as a denied sent entry, while carol2 stays offline in
		// alice's list.
		assertTrue(TestHost.waitFor(() -> alice.sentAuthorizations.getSent(0).getStatus() == AuthorizationSent.STATUS_DENIED));
		assertFalse(alice.findOrCreateNode("carol2").isOnline());
		assertEquals(AuthorizationReceived.STATUS_DENIED, carol.receivedStore.get(0).getStatus());

		// Request sends the request back: carol asks alice, so alice gets a prompt and carol has
		// alice on her list.
		click(view, "PROTOCOL_AUTH_VIEW.request");
		assertTrue(TestHost.waitFor(() -> alice.authorizePrompts.size() == 1 && carol.isBuddyPresent("alice2")));
		// The test keeps using the earlier view object, so showing the same record again is
		// expected to refresh that dialog, now with Request turned off because carol has already
		// asked back.
		TestHost.run(() -> ToolEventHandler.showAuthorizationView(carol, carol.receivedStore.get(0)));
		assertFalse(enabled(view, "PROTOCOL_AUTH_VIEW.request"));
		TestHost.run(() -> view.setVisible(false));
	}

	@Test
	public void authorizationDialogListsBothSidesAndActsOnTheSelectedRows() throws Exception
	{
		ExternalClient[] c = accounts("alice3", "bob3");
		ExternalClient alice = c[0], bob = c[1];
		add(alice, "bob3", true);
		// Waits on the received store and not on the prompt queue, because the dialog below lists
		// the store.
		assertTrue(TestHost.waitFor(() -> bob.receivedStore.size() == 1));

		TestHost.run(() -> ToolEventHandler.showAuthorization(alice));
		SkinDialog auth = dialog("PROTOCOL_AUTHORIZATION.sent");
		JTable sent = table(auth, "PROTOCOL_AUTHORIZATION.sent");
		JTable received = table(auth, "PROTOCOL_AUTHORIZATION.received");
		assertEquals("bob3", cell(sent, 0, 0));
		// The number in brackets is the request count, which is 1 after the single add.
		assertEquals("Waiting for their answer(1)", cell(sent, 0, 2));
		TestHost.run(() -> sent.setRowSelectionInterval(0, 0));
		// Two more clicks raise the count from 1 to 3, the limit checked by canRequest, so the
		// button turns off and a new add returns ADD_REQUEST_CAP.
		click(auth, "PROTOCOL_AUTHORIZATION.sent.request");
		click(auth, "PROTOCOL_AUTHORIZATION.sent.request");
		assertEquals(3, alice.sentAuthorizations.getSent(0).getRequestCount());
		assertFalse(enabled(auth, "PROTOCOL_AUTHORIZATION.sent.request"));
		assertEquals(ExternalClient.ADD_REQUEST_CAP, add(alice, "bob3", false));

		// The one dialog now shows bob's lists: his received request, viewed and removed
		TestHost.run(() -> ToolEventHandler.showAuthorization(bob));
		// The same dialog and table objects are refilled with bob's lists, and switching lists
		// clears the selection in the sent table.
		assertEquals(0, TestHost.<Integer>onEdt(() -> sent.getSelectedRowCount()).intValue());
		// Waits until layout has run: a table exactly one row high shows a single row.
		assertTrue(TestHost.waitFor(() -> received.getHeight() == received.getRowHeight()));
		assertEquals("alice3", cell(received, 0, 0));
		assertEquals("Waiting for your answer", cell(received, 0, 3));
		TestHost.run(() -> received.setRowSelectionInterval(0, 0));
		click(auth, "PROTOCOL_AUTHORIZATION.received.view");
		assertNotNull(dialog("PROTOCOL_AUTH_VIEW.accept"));
		assertTrue(bob.receivedStore.get(0).getViewed());
		TestHost.run(() -> showing("PROTOCOL_AUTH_VIEW.accept").setVisible(false));
		// View and Remove act on the selected row, so the row is selected again after the view has
		// closed.
		TestHost.run(() -> received.setRowSelectionInterval(0, 0));
		click(auth, "PROTOCOL_AUTHORIZATION.received.remove");
		// Checked right after the click with no waiting, so the removal must be finished by the
		// time TestHost.run returns.
		assertEquals(0, bob.receivedStore.size());

		TestHost.run(() -> ToolEventHandler.showAuthorization(alice));
		TestHost.run(() -> sent.setRowSelectionInterval(0, 0));
		click(auth, "PROTOCOL_AUTHORIZATION.sent.remove");
		assertEquals(0, alice.sentAuthorizations.size());
		TestHost.run(() -> auth.setVisible(false));
	}

	@Test
	public void requestsWaitWhileTheDialogIsClosedSurviveARestartAndSignOutClosesTheDialog() throws Exception
	{
		ExternalClient[] c = accounts("alice4", "bob4", "carol4");
		ExternalClient alice = c[0], bob = c[1], carol = c[2];
		// Open on bob's lists the request shows at once; closed, the next one waits in his queue
		TestHost.run(() -> ToolEventHandler.showAuthorization(bob));
		SkinDialog auth = dialog("PROTOCOL_AUTHORIZATION.received");
		JTable received = table(auth, "PROTOCOL_AUTHORIZATION.received");
		add(alice, "bob4", true);
		// With bob's dialog open, the new request appears as a selected row in the received table
		// and never reaches the prompt queue.
		assertTrue(TestHost.waitFor(() -> received.getRowCount() == 1 && received.getSelectedRow() == 0));
		assertEquals(0, bob.authorizePrompts.size());
		TestHost.run(() -> auth.setVisible(false));
		add(carol, "bob4", true);
		// With the dialog closed, carol's request waits in bob's queue instead.
		assertTrue(TestHost.waitFor(() -> bob.authorizePrompts.size() == 1));

		// Restart: the lists as the host saves them, read back as a fresh start does
		restart(bob);
		restart(carol);
		// The store holds alice's and carol's requests; only carol's is still queued, and
		// restoring links that queue entry to the same record object in the store.
		assertEquals(2, bob.receivedStore.size());
		assertEquals(1, bob.authorizePrompts.size());
		assertSame(bob.receivedStore.findActiveByUser("carol4"), bob.authorizePrompts.get(0).getValue());
		assertEquals("bob4", carol.sentAuthorizations.getSent(0).getUser());
		// Signing on again brings no answered or waiting request a second time
		bob.disconnect();
		assertTrue(TestHost.waitFor(() -> bob.getConnectionState() == ExternalClient.NOT_CONNECTED));
		bob.connect(true);
		add(accounts("dave4")[0], "bob4", true);
		assertTrue(TestHost.waitFor(() -> bob.receivedStore.size() == 3));
		assertEquals(2, bob.authorizePrompts.size());

		// Signing out closes the open dialogs of the account
		TestHost.run(() ->
		{
			// Both dialogs are opened in one pass on the Swing thread, so both are open when the
			// disconnect comes.
			ToolEventHandler.showAuthorizationView(bob, bob.receivedStore.get(0));
			ToolEventHandler.showAuthorization(bob);
		});
		// A disconnect is ignored while the account is still finishing its sign-on
		assertTrue(TestHost.waitFor(() -> bob.getConnectionState() == ExternalClient.CONNECTED));
		bob.disconnect();
		// Sign-out must hide both the authorization dialog and the request view.
		assertTrue(TestHost.waitFor(() -> !auth.isVisible() && showing("PROTOCOL_AUTH_VIEW.help") == null));
	}

	@Test
	public void queueKeepsPromptsInOrderRemovesOnlyTheExactClassAndRestoresOnlyRequests() throws Exception
	{
		ExternalClient bob = accounts("bob5")[0];
		// A queue built directly for bob, separate from his authorizePrompts, so the checks below
		// see only these three entries.
		ProtocolMessageQueue queue = new ProtocolMessageQueue(bob);
		queue.stopFlashing();
		AuthorizationReceived first = new AuthorizationReceived("ann", "", "");
		queue.enqueue(new AuthorizeMessage(bob, "", first));
		queue.enqueue(new ClientEntry(bob, "notice"));
		// An anonymous subclass, so its class differs from AuthorizeMessage.class although it is
		// still an AuthorizeMessage.
		queue.enqueue(new AuthorizeMessage(bob, "", new AuthorizationReceived("ben", "", "")) {});
		assertEquals(3, queue.size());
		assertSame(first, queue.get(0).getValue());
		// An index past the end returns null instead of throwing.
		assertNull(queue.get(3));
		// The saved bytes hold all three entries; they are used after the queue is cleared.
		byte[] saved = (byte[]) queue.serialize();

		// Removes only entries whose class is exactly AuthorizeMessage, so ann's entry goes and
		// the anonymous one stays, leaving notice at index 0.
		queue.removeOfClass(AuthorizeMessage.class);
		assertEquals(2, queue.size());
		assertEquals("notice", queue.get(0).getLabel());

		queue.clear();
		// Of the three saved entries, only the two requests come back; ben's comes back as a plain
		// AuthorizeMessage, and the notice is dropped.
		queue.addSerialized(saved);
		assertEquals(2, queue.size());
		assertEquals(AuthorizeMessage.class, queue.get(1).getClass());
		assertEquals("ben", ((AuthorizationReceived) queue.get(1).getValue()).getUser());
	}

	/**
	 * Writes the three lists under the client's keys the way the host saves them, then
	 * restoreState reads them back as a fresh start would.
	 */
	private static void restart(ExternalClient client) throws Exception
	{
		qnext.services.api.PeerMenuAPI api = host.getAPI();
		api.setInstanceData(client.getReceivedKey(), client.receivedStore.toBytes(), false);
		api.setInstanceData(client.getSentKey(), client.sentAuthorizations.serialize(), false);
		api.setInstanceData(client.getServerKey(), client.authorizePrompts.serialize(), false);
		client.restoreState(false);
	}
}
