/*
 * Tests external IM accounts end to end in one started host. It covers the add-account and
 * connection dialogs, the account icon's right-click menu, status changes, adding contacts, chat
 * windows, account settings, deletion, the icon strip, a second sign-in from elsewhere and the
 * settings XML round trip. start creates alice and bob as contacts of each other, and several
 * tests share them; the other tests make accounts of their own. The helpers find shown skin
 * dialogs, fill fields and click buttons by their text, doing Swing work on the event thread
 * through run, onEdt or invokeLater. Results that arrive later are polled with waitFor.
 */
package qnext.peernode.message.external;

import static org.junit.Assert.*;
import static qnext.peernode.message.TestHost.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.qnext.skin.SkinDialog;
import com.zion.jbuddy.IClientFactory;
import com.zion.jbuddy.IGateway;

import qnext.client.ExampleHost;
import qnext.peernode.message.MessageXmlHandler;
import qnext.peernode.message.TestHost;
import qnext.services.cpanel.ContactWindow;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * External accounts of the IM library stand-in inside one program: AIM alice and bob are contacts
 * of each other; each other job uses an account of its own.
 */
public class ExternalAccountsTest
{
	private static ExampleHost host;
	private static ExternalProtocolManager m;
	private static ExternalClient alice, bob;

	@BeforeClass
	public static void start() throws Exception
	{
		host = TestHost.start("me", "" + freePort());
		m = host.getPlugin().getExternalClientManager();
		alice = add(10, 0, "alice", true);
		bob = add(10, 0, "bob", true);
		// Add contact as AddContactDialog.submit does; bob grants, then adds alice too
		assertEquals(ExternalClient.ADD_SUCCESS, alice.addBuddyRequest("bob", ExternalPeerNode.groupNameFor(host.getAPI(), alice), "hi", true));
		// The request reaches bob later, so the test waits for it to be stored before granting it.
		assertTrue(waitFor(() -> bob.receivedStore.findActiveByUser("alice") != null));
		bob.grantAuthorization(bob.receivedStore.findActiveByUser("alice"));
		bob.addBuddyRequest("alice", null, "", true);
		// Waits for both directions, since each account must see the other online before the tests
		// use them.
		assertTrue(waitFor(() -> online(contact(alice, "bob")) && online(contact(bob, "alice"))));
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	/** An account as ProtocolAccountDialog.connectClient adds it, connected as its LoginThread does. */
	static ExternalClient add(int protocol, int variant, String name, boolean connect) throws Exception
	{
		ProtocolAccount account = new ProtocolAccount(protocol, variant, name, "pw", false, false);
		// These accounts get a local host; the add-account test shows that one of this protocol
		// without it fails to connect.
		if (protocol == 50)
			account.host = "127.0.0.1";
		ExternalClient client = m.addClient(account, false);
		client.restoreState(false);
		// Writes the configuration at once, so settings.xml lists the new account for the tests
		// that read that file.
		host.getAPI().writeConfiguration();
		if (connect)
			client.connect(true);
		return client;
	}

	static ExternalPeerNode contact(ExternalClient client, String name)
	{
		// Walks the account node's children and compares names; returns null when no contact
		// matches, which online treats as offline.
		PeerNodeWrapper[] nodes = client.node.getChildren();
		for (int i = 0; i < nodes.length; i++)
			if (((ExternalPeerNode) nodes[i].getPeerNodeSubscriber()).getName().equals(name))
				return (ExternalPeerNode) nodes[i].getPeerNodeSubscriber();
		return null;
	}

	static boolean online(ExternalPeerNode node)
	{
		return node != null && node.isOnline();
	}

	static String string(String key)
	{
		return host.getAPI().skin.getSkin().findStringTableEntry(key);
	}

	static String tooltip(ExternalClient client)
	{
		return client.getToolIcon().getToolTipText();
	}

	/** Waits for the shown dialog holding the named component. */
	static SkinDialog dialog(String component) throws Exception
	{
		// A one-element array lets the lambda hand out its result; if several dialogs match, the
		// last one found is kept.
		SkinDialog[] found = { null };
		assertTrue(waitFor(() ->
		{
			for (Window w : Window.getWindows())
				if (w instanceof SkinDialog && w.isShowing() && ((SkinDialog) w).getSkinContentPane().findComponent(component, Component.class) != null)
					found[0] = (SkinDialog) w;
			return found[0] != null;
		}));
		return found[0];
	}

	static void fill(SkinDialog dialog, String name, String text) throws Exception
	{
		run(() -> ((JTextComponent) dialog.getSkinContentPane().findComponent(name, JTextComponent.class)).setText(text));
	}

	static <T extends Component> List<T> all(Container root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		// Searches depth-first through nested containers; menu popups are not children here, which
		// is why menu reaches them through getPopupMenu.
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	static AbstractButton button(Container root, String text) throws Exception
	{
		// get() throws when no button carries the text, which fails the test instead of clicking
		// nothing.
		return onEdt(() -> all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get());
	}

	/** Clicks the button (or menu item) later on the Swing thread, as it may open a modal dialog. */
	static void click(Container root, String text) throws Exception
	{
		AbstractButton button = button(root, text);
		// invokeLater returns before the click, so a modal dialog it opens does not block the
		// test; clearing the selected path closes any open popup menu first.
		SwingUtilities.invokeLater(() ->
		{
			MenuSelectionManager.defaultManager().clearSelectedPath();
			button.doClick();
		});
	}

	static String labels(Container root)
	{
		// Joins the texts with no separator, so a contains check can also match across two
		// neighbouring labels.
		return all(root, JLabel.class).stream().map(JLabel::getText).reduce("", String::concat);
	}

	/** Right-clicks the account icon and clicks the menu entry reached through the texts. */
	static void menu(ExternalClient client, String... path) throws Exception
	{
		// A right-button press with the popup flag set opens the icon's context menu, which
		// becomes the first element of the selected path; each text but the last names a submenu,
		// and the last text is clicked.
		run(() -> client.getToolIcon().dispatchEvent(new MouseEvent(client.getToolIcon(), MouseEvent.MOUSE_PRESSED,
			0, 0, 5, 5, 1, true, MouseEvent.BUTTON3)));
		Container menu = onEdt(() -> (Container) MenuSelectionManager.defaultManager().getSelectedPath()[0]);
		for (int i = 0; i < path.length - 1; i++)
			menu = ((JMenu) button(menu, path[i])).getPopupMenu();
		click(menu, path[path.length - 1]);
	}

	static String settings() throws Exception
	{
		return new String(Files.readAllBytes(Paths.get(host.getAPI().getAccountPath(), "settings.xml")), "UTF-8");
	}

	/** Waits until the client thread, woken by connect, is parked again after its login try. */
	static void settle(ExternalClient client) throws Exception
	{
		// Polls up to 200 times, 50 ms apart, about 10 seconds, then fails.
		for (int i = 0; i < 200; i++)
		{
			synchronized (client)
			{
				// Holding its lock, the thread can only be WAITING in its loop's wait()
				if (client.getState() == Thread.State.WAITING)
					return;
			}
			// Sleeps outside the lock so the client thread can take it and go on.
			Thread.sleep(50);
		}
		fail("client thread busy");
	}

	@Test
	public void addAccountDialogChecksFieldsConnectsAndShowsTheIcon() throws Exception
	{
		// perform opens a modal dialog, so it runs later on the Swing thread while the test waits
		// for that dialog.
		SwingUtilities.invokeLater(() -> host.getPlugin().getPeerNodeAPI().perform(new Object[] { "addAccount", host.getMainFrame(), "AIM" }));
		SkinDialog d = dialog("PROTOCOL_ACCT.username");
		assertTrue(waitFor(() -> labels(d).contains(string("protocol.acct.help.create").replace("%1", "AIM"))));
		// OK with both fields empty must keep the dialog open and show error 1.
		click(d, "OK");
		assertTrue(waitFor(() -> d.isShowing() && labels(d).contains(string("protocol.acct.error.1"))));
		fill(d, "PROTOCOL_ACCT.username", "gus");
		fill(d, "PROTOCOL_ACCT.password", "pw1");
		click(d, "OK");
		assertTrue(waitFor(() -> !d.isShowing()));
		ExternalClient gus = m.findClient(10, "gus");
		// Checked right after the dialog closes, so OK is expected to return only once the account
		// is online.
		assertTrue(gus.isOnline());
		assertTrue(waitFor(() -> gus.getToolIcon().getParent() == m.getClientPanel() && tooltip(gus).contains("(online)")));

		// Jabber on its default public server fails (the dialog then removes it); on 127.0.0.1 it connects
		ExternalClient jim = m.addClient(new ProtocolAccount(50, 0, "jim", "pw", false, false), false);
		jim.restoreState(false);
		jim.connect(false);
		// jim has no local host; connect(false) starts a login try, and settle waits for it to end
		// before the state is checked.
		settle(jim);
		assertFalse(jim.isOnline());
		assertEquals(ExternalClient.NOT_CONNECTED, jim.getConnectionState());
		assertTrue(add(50, 0, "jane", true).isOnline());
	}

	@Test
	public void connectionDialogRefusesBadHostPortAndResource() throws Exception
	{
		ProtocolAccount account = new ProtocolAccount(50, 0, "x", "y", false, false);
		ProtocolAccount[] result = { null };
		SwingUtilities.invokeLater(() -> result[0] = new ProtocolConnectDialog(m, null, account, true).getResult());
		SkinDialog d = dialog("PROTOCOL_CONNECT.host");
		// Each row gives host, port and resource, followed by the number of the error string
		// expected for them.
		String[][] cases = { { "localhost", "5222", "Q", "1" }, { "ab.", "5222", "Q", "1" }, { "127.0.0.1", "0", "Q", "2" },
			{ "127.0.0.1", "65536", "Q", "2" }, { "127.0.0.1", "x", "Q", "2" }, { "127.0.0.1", "5222", "", "3" } };
		for (int i = 0; i < cases.length; i++)
		{
			fill(d, "PROTOCOL_CONNECT.host", cases[i][0]);
			fill(d, "PROTOCOL_CONNECT.port", cases[i][1]);
			fill(d, "PROTOCOL_CONNECT.resource", cases[i][2]);
			// Clears the status label, so an error left from the previous row cannot satisfy the
			// wait.
			run(() -> ((JLabel) d.getSkinContentPane().findComponent("Status", JLabel.class)).setText(""));
			click(d, "OK");
			String error = string("protocol.connect.error." + cases[i][3]);
			assertTrue(cases[i][0], waitFor(() -> d.isShowing() && labels(d).contains(error)));
		}
		fill(d, "PROTOCOL_CONNECT.resource", "Home");
		fill(d, "PROTOCOL_CONNECT.port", "65535");
		click(d, "OK");
		assertTrue(waitFor(() -> result[0] != null));
		// The returned account carries the new host, port and resource, while the account passed
		// in keeps its earlier host.
		assertEquals("127.0.0.1:65535 Home, was jabber.org", result[0].host + ":" + result[0].port + " " + result[0].clientName + ", was " + account.host);
	}

	@Test
	public void menuDisconnectsConnectsAndADroppedConnectionComesBack() throws Exception
	{
		ExternalClient carl = add(10, 0, "carl", true);
		carl.addBuddyRequest("alice", null, "", true);
		assertTrue(waitFor(() -> contact(carl, "alice") != null));
		menu(carl, "Disconnect");
		// Disconnecting takes the account's contacts off the list and marks its icon offline.
		assertTrue(waitFor(() -> !carl.isOnline() && tooltip(carl).contains("(offline)") && contact(carl, "alice") == null));
		menu(carl, "Connect");
		// The account node stays in the list while its contacts are gone, and they come back under it
		assertTrue(waitFor(() -> carl.isOnline() && tooltip(carl).contains("(online)") && contact(carl, "alice") != null
			&& Arrays.asList(host.getAPI().getRootNodes()).contains(carl.node)));

		carl.setAutoReconnect(true);
		carl.client.disconnect(); // the service drops the connection
		Thread reconnector = null;
		// Looks for the reconnect thread for up to about 5 seconds; if it never appears,
		// reconnector stays null and the interrupt below fails the test.
		for (int i = 0; i < 100 && reconnector == null; i++, Thread.sleep(50))
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().equals("External Client Reconnector: carl"))
					reconnector = t;
		assertFalse(carl.isOnline());
		reconnector.interrupt(); // cuts its first 10 s wait short
		assertTrue(waitFor(() -> carl.isOnline() && tooltip(carl).contains("(online)")));
	}

	@Test
	public void statusMenuChangesTheStatusTheOtherAccountSees() throws Exception
	{
		menu(alice, "My status", "Away");
		// The test expects status code 2 with "(away)" in the tooltip after choosing Away.
		assertTrue(waitFor(() -> contact(bob, "alice").getStatusCode() == 2 && tooltip(alice).contains("(away)")));
		assertTrue(contact(bob, "alice").getToolTip().contains("Away"));
		menu(alice, "My status", "Online");
		assertTrue(waitFor(() -> contact(bob, "alice").getStatusCode() == 1));
		// The user's presence in the host reaches the account too
		TestHost.run(() -> host.getAPI().setGlobalState(1));
		assertTrue(waitFor(() -> contact(bob, "alice").getStatusCode() == 2));
		TestHost.run(() -> host.getAPI().setGlobalState(0));
		assertTrue(waitFor(() -> contact(bob, "alice").getStatusCode() == 1));
	}

	@Test
	public void addContactAsksTheOtherAccountAndRefusesEmptyOwnOrListedNames() throws Exception
	{
		// Index 0 of bob's store is alice's request from start, accepted there by
		// grantAuthorization.
		AuthorizationReceived asked = (AuthorizationReceived) bob.receivedStore.get(0);
		assertEquals("alice", asked.getUser());
		assertEquals(AuthorizationReceived.STATUS_ACCEPTED, asked.getStatus());
		ExternalPeerNode node = contact(alice, "bob");
		assertEquals(ExternalPeerNode.groupNameFor(host.getAPI(), alice), node.getLocalGroup());
		assertTrue(node.getToolTip().contains("Online"));
		assertNotNull(node.getStateIcon());

		SwingUtilities.invokeLater(() -> ToolEventHandler.showAddFriend(null, m, alice));
		SkinDialog d = dialog("PROTOCOL_ADD.username");
		// Each row gives a name and its expected error number: an empty name, alice's own name,
		// and bob, who is already listed.
		String[][] cases = { { "", "1" }, { "alice", "5" }, { "bob", "3" } };
		for (int i = 0; i < cases.length; i++)
		{
			fill(d, "PROTOCOL_ADD.username", cases[i][0]);
			click(d, "Add");
			String error = string("protocol.add.error." + cases[i][1]);
			assertTrue(waitFor(() -> d.isShowing() && labels(d).contains(error)));
		}
		click(d, "Cancel");
		assertTrue(waitFor(() -> !d.isShowing()));
	}

	static JTextComponent pane(ContactWindow window, String name)
	{
		return (JTextComponent) window.getSkinFrame().getSkinContentPane().findComponent("PN_INSTANT_MESSAGING." + name, JTextComponent.class);
	}

	@Test
	public void chatBetweenTheAccountsWithTypingAndTheProtocolLimit() throws Exception
	{
		int bobUid = contact(alice, "bob").getNode().getUID(), aliceUid = contact(bob, "alice").getNode().getUID();
		// Opening each contact makes its chat window, which getExistingContactWindow then finds by
		// UID.
		run(() -> host.getPlugin().actionPerformed(bobUid, "perform"));
		run(() -> host.getPlugin().actionPerformed(aliceUid, "perform"));
		ContactWindow toBob = host.getAPI().getContactWindowManager().getExistingContactWindow(bobUid);
		ContactWindow toAlice = host.getAPI().getContactWindowManager().getExistingContactWindow(aliceUid);
		Container a = toBob.getSkinFrame().getFrame(), b = toAlice.getSkinFrame().getFrame();
		JTextComponent input = pane(toBob, "sendtext"), back = pane(toAlice, "sendtext");
		run(() -> input.setText("hi"));
		click(a, "Send");
		assertTrue(waitFor(() -> pane(toAlice, "history").getText().contains("hi")));
		run(() -> back.setText("hello"));
		click(b, "Send");
		assertTrue(waitFor(() -> pane(toBob, "history").getText().contains("hello")));

		String typing = string("im.Response");
		// A key press in one window sends a typing notice, shown in the other window as
		// im.Response with the sender's name.
		run(() -> input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_PRESSED, 0, 0, 'x', 'x')));
		assertTrue(waitFor(() -> labels(b).contains(typing.replace("%1", "alice"))));
		run(() -> back.dispatchEvent(new KeyEvent(back, KeyEvent.KEY_PRESSED, 0, 0, 'x', 'x')));
		assertTrue(waitFor(() -> labels(a).contains(typing.replace("%1", "bob"))));

		// Builds 2000 letters by replacing the NUL characters of a new char array; the input keeps
		// only 1024 of them.
		run(() -> input.setText(new String(new char[2000]).replace('\0', 'a')));
		assertEquals(1024, (int) onEdt(() -> input.getDocument().getLength()));

		// An ICQ image token cut short at the end of a message is kept as it is
		ExternalClient icq = ExternalClient.createClient(m, new ProtocolAccount(20, 0, "ivy", "pw", false, false), false);
		assertEquals("see <##icqimage12", icq.formatMessageText("see ##icqimage12"));
	}

	@Test
	public void propertiesChangeThePasswordWhileDisconnectedAndTheAccountReconnects() throws Exception
	{
		ExternalClient dora = add(10, 0, "dora", true);
		menu(dora, "Account settings...");
		SkinDialog d = dialog("PROTOCOL_ACCT.password");
		// The password field is turned off while the account is connected.
		assertFalse(onEdt(() -> ((Component) d.getSkinContentPane().findComponent("PROTOCOL_ACCT.password", Component.class)).isEnabled()));
		click(d, "Cancel");
		menu(dora, "Disconnect");
		assertTrue(waitFor(() -> !d.isShowing() && dora.getConnectionState() == ExternalClient.NOT_CONNECTED));

		menu(dora, "Account settings...");
		SkinDialog e = dialog("PROTOCOL_ACCT.password");
		fill(e, "PROTOCOL_ACCT.password", "pw9");
		// Ticks every toggle whose whole name ends in auto or reconnect, so the saved connect and
		// reconnect flags become true.
		run(() -> all(e, AbstractButton.class).stream().filter(c -> c.getName() != null && c.getName().matches(".*(auto|reconnect)")).forEach(c -> c.setSelected(true)));
		click(e, "OK");
		assertTrue(waitFor(() -> !e.isShowing()));
		assertTrue(dora.isOnline());
		assertEquals("pw9", dora.getPassword());
		// Expects the saved password element to hold only word characters, followed by connect and
		// reconnect set to true.
		assertTrue(settings().matches(".*<username>dora</username><password>\\w+</password><connect>true</connect><reconnect>true</reconnect>.*"));
	}

	@Test
	public void deleteAsksThenRemovesIconContactsListsAndAccount() throws Exception
	{
		ExternalClient erin = add(10, 0, "erin", true);
		erin.addBuddyRequest("alice", null, "", true);
		assertTrue(waitFor(() -> contact(erin, "alice") != null));
		String[] keys = { erin.getReceivedKey(), erin.getSentKey(), erin.getServerKey() };
		for (int i = 0; i < keys.length; i++)
			host.getAPI().setInstanceData(keys[i], new byte[0], false); // as restored from the last run

		menu(erin, "Delete account...");
		JOptionPane[] ask = { null };
		assertTrue(waitFor(() ->
		{
			for (Window w : Window.getWindows())
				if (w.isShowing() && !all(w, JOptionPane.class).isEmpty())
					ask[0] = all(w, JOptionPane.class).get(0);
			return ask[0] != null;
		}));
		// %1 is replaced by the account name and %2 by the protocol name shown in the question.
		assertEquals(string("protocol.acct.remove.alert").replace("%1", "erin").replace("%2", "AIM"), ask[0].getMessage());
		// Setting the option pane's value answers its modal dialog with the continue choice.
		run(() -> ask[0].setValue(string("alert.continue")));
		assertTrue(waitFor(() -> erin.getToolIcon().getParent() == null));
		// Off the Swing thread: removeClient holds the account list while it waits for that thread
		for (int i = 0; i < 100 && settings().contains("<username>erin<"); i++)
			Thread.sleep(50);
		assertFalse(settings().contains("<username>erin<"));
		assertNull(m.findClient(10, "erin"));
		assertFalse(Arrays.asList(host.getAPI().getRootNodes()).contains(erin.node));
		// Deletion must also remove the account's contact entries from the manager's display and
		// option lists.
		assertNull(m.displayList.find(10, "erin", "alice"));
		assertNull(m.optionList.find(10, "erin", "alice"));
		for (int i = 0; i < keys.length; i++)
			assertNull(host.getAPI().getInstanceData(keys[i]));
	}

	@Test
	public void stripShowsScrollButtonsWhenTheIconsDoNotFit() throws Exception
	{
		Container strip = m.getClientPanel();
		assertTrue(onEdt(() ->
		{
			// At full width component 1 must have zero width; at 60 pixels component 0 must be
			// visible and component 1 enabled.
			strip.setSize(10000, 32);
			strip.doLayout();
			boolean fit = strip.getComponent(1).getWidth() == 0;
			strip.setSize(60, 32);
			strip.doLayout();
			return fit && strip.getComponent(0).getWidth() > 0 && strip.getComponent(1).isEnabled();
		}));
		// Lays out the main frame again after the strip was resized by hand.
		run(() -> host.getMainFrame().validate());
	}

	@Test
	public void secondSignInShowsTheServerNoticeAndTheAccountStaysOff() throws Exception
	{
		ExternalClient finn = add(10, 0, "finn", true);
		finn.setAutoReconnect(true);
		// A gateway whose every method returns null; through it a second session for finn signs on
		// with the same name and password.
		IGateway none = (IGateway) Proxy.newProxyInstance(IGateway.class.getClassLoader(), new Class[] { IGateway.class }, (p, x, a) -> null);
		assertTrue(IClientFactory.factory(none, 10, "finn", "pw").connect());
		SkinDialog d = dialog("PROTOCOL_ADMIN.message");
		assertTrue(waitFor(() -> labels(d).contains("signed on from another location") && labels(d).contains(string("protocol.admin.Error"))));
		// After the notice the account goes offline and, although auto-reconnect is on, no
		// reconnect thread is started.
		assertTrue(waitFor(() -> finn.getConnectionState() == ExternalClient.NOT_CONNECTED));
		for (Thread t : Thread.getAllStackTraces().keySet())
			assertNotEquals("External Client Reconnector: finn", t.getName());
		click(d, "Close");
	}

	@Test
	public void accountXmlComesBackForEachProtocolAndVariantWithItsEncryptedPassword() throws Exception
	{
		int[][] kinds = { { 10, 0 }, { 20, 0 }, { 30, 0 }, { 40, 0 }, { 50, 0 }, { 50, 1 }, { 50, 2 } };
		StringBuffer xml = new StringBuffer("<message><external>");
		for (int i = 0; i < kinds.length; i++)
		{
			// The password holds < and & to test escaping, and the two flags alternate with i so
			// both values are written and read back.
			ProtocolAccount a = new ProtocolAccount(kinds[i][0], kinds[i][1], "u" + i + "@x", "p<&" + i, i % 2 == 0, i % 2 == 1);
			a.status = 2 + i;
			a.host = "h" + i + ".org";
			a.port = 5300 + i;
			a.useXmpp = i == 4;
			ExternalClient.createClient(m, a, false).writeXmlWrapped(xml);
		}
		xml.append("</external></message>");
		// Neither the escaped nor the raw password may appear in the XML, which is expected to
		// hold it encrypted.
		assertFalse(xml.toString().contains("p&lt;") || xml.toString().contains("p<"));
		List<ProtocolAccount> read = new ArrayList<ProtocolAccount>();
		// An anonymous manager records each parsed account and builds no client, checking that the
		// parser reports the passwords as encrypted.
		onEdt(() -> new MessageXmlHandler(new ExternalProtocolManager(host.getAPI())
		{
			public ExternalClient addClient(ProtocolAccount account, boolean encrypted)
			{
				assertTrue(encrypted);
				read.add(account);
				return null;
			}
		}).parseSettings(xml.toString()));
		assertEquals(kinds.length, read.size());
		for (int i = 0; i < kinds.length; i++)
		{
			ProtocolAccount a = read.get(i);
			// createClient with true is given the encrypted password, and getPassword must return
			// the plain one.
			ExternalClient client = ExternalClient.createClient(m, a, true);
			assertEquals(kinds[i][0], client.getProtocol());
			assertEquals(kinds[i][1], client.getSubtype());
			assertEquals("u" + i + "@x", a.username);
			assertEquals("p<&" + i, client.getPassword());
			assertEquals(i % 2 == 0, a.autoLogin);
			assertEquals(i % 2 == 1, a.autoReconnect);
			assertEquals(2 + i, a.status);
			if (kinds[i][0] == 50)
				assertEquals("h" + i + ".org:" + (5300 + i) + (i == 4) + (i > 4), a.host + ":" + a.port + a.useXmpp + a.sslEnabled);
		}
	}
}
