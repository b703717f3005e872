/*
 * Sets up four external accounts, links two of them as contacts, reorders the account icons with a
 * real mouse drag and then starts the program again in a child JVM on the same home folder. The
 * child runs this class's main, which waits for the auto-connected accounts and prints each
 * account's state in icon order along with the linked contact and the groups offered. The parent
 * compares that output line for line, so a setting, the order, a name or a group that is not
 * restored makes the test fail.
 */
package qnext.peernode.message.external;

import static org.junit.Assert.*;
import static qnext.peernode.message.TestHost.*;

import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import qnext.client.ExampleHost;
import qnext.peernode.message.TestHost;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * Accounts set up and reordered by dragging in one start, then started again in a child JVM as the
 * user starts the program the next time.
 */
public class AccountRestartTest
{
	private static ExampleHost host;
	private static int port;

	@BeforeClass
	public static void start() throws Exception
	{
		// A fresh home folder for every run, so the child reads only what this run saved.
		System.setProperty("imhost.home", Files.createTempDirectory("imhost").toString());
		port = freePort();
		host = TestHost.start("me", "" + port);
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	static ExternalClient add(int protocol, int variant, String name, boolean auto) throws Exception
	{
		// auto is passed twice; main later prints isAutoConnect and isAutoReconnect, which both
		// follow it.
		ProtocolAccount account = new ProtocolAccount(protocol, variant, name, "pw", auto, auto);
		account.host = "127.0.0.1";
		// The port is 5300 plus the variant, so gina gets 5301 and ivan 5302, as the expected
		// output shows.
		account.port = 5300 + variant;
		ExternalClient client = host.getPlugin().getExternalClientManager().addClient(account, false);
		client.restoreState(false);
		client.connect(true);
		return client;
	}

	static Point centre(ExternalClient client) throws Exception
	{
		return onEdt(() ->
		{
			Point p = client.getToolIcon().getLocationOnScreen();
			// The point is moved from the icon's top-left corner to its centre.
			p.translate(client.getToolIcon().getWidth() / 2, client.getToolIcon().getHeight() / 2);
			return p;
		});
	}

	@Test
	public void dragReordersAndTheNextStartRestoresOrderSettingsStatusNamesAndGroups() throws Exception
	{
		ExternalClient alice = add(10, 0, "alice", true), bob = add(10, 0, "bob", true);
		ExternalClient gina = add(50, 1, "gina", true), ivan = add(50, 2, "ivan", false);
		// alice asks for bob, bob grants the request once it arrives, and the test waits until bob
		// shows online in alice's list before renaming and grouping him.
		alice.addBuddyRequest("bob", null, "", true);
		assertTrue(waitFor(() -> bob.receivedStore.findActiveByUser("alice") != null));
		bob.grantAuthorization(bob.receivedStore.findActiveByUser("alice"));
		assertTrue(waitFor(() -> ExternalAccountsTest.online(ExternalAccountsTest.contact(alice, "bob"))));
		run(() -> ExternalAccountsTest.contact(alice, "bob").setDisplayName("Bobby"));
		run(() -> ExternalAccountsTest.contact(alice, "bob").setLocalGroup("Work"));
		// Status 2 is printed by main as away=2, since only status 1 prints nothing.
		alice.setStatus(2, null);

		// Drag ivan's icon onto alice's: the two swap
		run(() -> host.getMainFrame().toFront());
		Point from = centre(ivan), to = centre(alice);
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		robot.mouseMove(from.x, from.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Moves in 20 steps, adding 3 pixels on odd steps, so the pointer travels toward alice's
		// icon instead of jumping there.
		for (int i = 1; i <= 20; i++)
			robot.mouseMove(from.x + (to.x - from.x) * i / 20, from.y + 3 * (i % 2));
		robot.mouseMove(to.x, to.y);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		ExternalProtocolManager m = host.getPlugin().getExternalClientManager();
		// Start order is alice, bob, gina, ivan; after the drag ivan is at 0 and alice at 3, so
		// the two swapped.
		assertTrue(waitFor(() -> m.indexOfClient(ivan) == 0 && m.indexOfClient(alice) == 3));
		// The host closes before the child starts on the same home folder.
		host.close();

		// The child gets the same home folder, service file property and class path, and runs main
		// with the same port.
		Process next = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.security.manager=allow",
			"-Dimhost.home=" + System.getProperty("imhost.home"), "-Djbuddy.service.file=" + System.getProperty("jbuddy.service.file"),
			"-cp", System.getProperty("java.class.path"), AccountRestartTest.class.getName(), "" + port)
			.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// readAllBytes returns only once the child closes its output, so all lines are read.
		String out = new String(next.getInputStream().readAllBytes(), "UTF-8");
		assertTrue(next.waitFor(30, TimeUnit.SECONDS));
		// One line per account in icon order, then bob's display name and group, then the offered
		// group; the host and port with the ssl flag appear only for protocol 50.
		assertEquals("IChat ivan 2 false false false 127.0.0.1:5302 true\n" + "AIM bob 0 true true true\n"
			+ "Google gina 1 true true true 127.0.0.1:5301 true\n" + "AIM alice 0 true true true away=2\n" + "Bobby in Work\n" + "group AIM contacts of alice\n", out);
	}

	/** The next start: reports the accounts in strip order once the auto-connected ones are online. */
	public static void main(String[] args) throws Exception
	{
		ExampleHost host = TestHost.start("me", args[0]);
		ExternalProtocolManager m = host.getPlugin().getExternalClientManager();
		ExternalClient alice = m.findClient(10, "alice"), gina = m.findClient(50, "gina");
		waitFor(() -> gina.isOnline() && ExternalAccountsTest.online(ExternalAccountsTest.contact(alice, "bob")));
		Component[] icons = m.getClientPanel().getComponents();
		// Starts at index 2, so the panel's first two components are not reported.
		for (int i = 2; i < icons.length; i++)
		{
			JComponent icon = (JComponent) icons[i];
			// Each icon carries its protocol and user name as client properties, which find the
			// client it stands for.
			ExternalClient c = m.findClient((Integer) icon.getClientProperty(ExternalProtocolManager.protocolKey),
				(String) icon.getClientProperty(ExternalProtocolManager.usernameKey));
			ProtocolAccount a = c.getConfig();
			System.out.println(c.getProtocolName() + " " + c.getLoginName() + " " + c.getSubtype() + " " + c.isOnline() + " "
				+ c.isAutoConnect() + " " + c.isAutoReconnect() + (c.getProtocol() == 50 ? " " + a.host + ":" + a.port + " " + a.sslEnabled : "")
				+ (a.status != 1 ? " away=" + a.status : ""));
		}
		ExternalPeerNode bob = ExternalAccountsTest.contact(alice, "bob");
		System.out.println(bob.getDisplayName() + " in " + bob.getLocalGroup());
		// The groups the Add a contact dialog offers.
		for (PeerNodeWrapper group : host.getAPI().getNodes(-103))
			System.out.println("group " + group.getName());
		System.out.flush();
		// Ends the JVM at once without running shutdown hooks; the flush above makes sure the
		// printed lines are out first.
		Runtime.getRuntime().halt(0);
	}
}
