/*
 * Checks that closing the host signs every account out and saves state that the next start brings
 * back. The test signs in two AIM accounts, ann with auto-login and ben without, links them by an
 * authorization request, changes ben's display name and log option and the log-block setting, and
 * then closes the host. A child JVM that uses the same home folder and port then runs main, which
 * prints what it restored. The parent checks that printed line.
 */
package qnext.peernode.message.external;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import qnext.client.ExampleHost;
import qnext.peernode.message.TestHost;

public class ShutdownRestartTest
{
	/** Adds and connects an AIM account as the account dialog does. */
	static ExternalClient add(ExternalProtocolManager manager, String name, boolean autoConnect)
	{
		// autoConnect becomes the account's auto-login flag, which decides whether it signs in
		// again on the next start.
		ExternalClient client = manager.addClient(new ProtocolAccount(ExternalClient.AIM, 0, name, "pw", autoConnect, false), false);
		client.restoreState(false);
		client.connect(true);
		return client;
	}

	@Test
	public void closeSignsOutAndSavesWhatTheNextStartRestores() throws Exception
	{
		String home = Files.createTempDirectory("imhost").toString();
		// The temp folder becomes the host's home; the child JVM gets the same folder through -D,
		// so it reads what close saved.
		System.setProperty("imhost.home", home);
		int port = TestHost.freePort();
		ExampleHost host = TestHost.start("alice", "" + port);
		ExternalProtocolManager manager = host.getPlugin().getExternalClientManager();
		ExternalClient ann = add(manager, "ann", true), ben = add(manager, "ben", false);
		assertEquals(ExternalClient.ADD_SUCCESS, ann.addBuddyRequest("ben", null, "please", true));
		// Waits until ben holds the request and the display list has ben under ann, so both
		// entries exist to be edited.
		assertTrue(TestHost.waitFor(() -> ben.receivedStore.size() == 1 && manager.displayList.find(ExternalClient.AIM, "ann", "ben") != null));
		TestHost.run(() ->
		{
			manager.displayList.find(ExternalClient.AIM, "ann", "ben").displayName = "Benny";
			manager.optionList.find(ExternalClient.AIM, "ann", "ben").log = false;
			host.getPlugin().setLogBlock(true);
		});
		host.close();
		assertFalse(ann.isOnline() || ben.isOnline());

		// The next start, in a JVM of its own since the plug-in keeps static state.
		Process next = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.security.manager=allow",
			"-Dimhost.home=" + home, "-cp", System.getProperty("java.class.path"), getClass().getName(), "" + port).redirectErrorStream(true).start();
		// The output is read to the end before waitFor so the child cannot stall on a full pipe;
		// it also serves as the assert message.
		String out = new String(next.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		next.waitFor();
		// In order: ann online, ben offline, one sent and one received authorization, the name
		// Benny, logging off for ben, and log block on.
		assertTrue(out, out.contains("restored: true false 1 1 Benny false true"));
	}

	/**
	 * The second start: prints what it restored (accounts online, authorization lists, display name
	 * and options of ben, the log-block setting).
	 */
	public static void main(String[] args) throws Exception
	{
		// args[0] is the port the parent used.
		ExampleHost host = TestHost.start("alice", args[0]);
		ExternalProtocolManager manager = host.getPlugin().getExternalClientManager();
		ExternalClient ann = manager.findClient(ExternalClient.AIM, "ann"), ben = manager.findClient(ExternalClient.AIM, "ben");
		// Only ann is waited for, since only ann has auto-login.
		TestHost.waitFor(() -> ann.isOnline());
		System.out.println("restored: " + ann.isOnline() + " " + ben.isOnline() + " " + ann.sentAuthorizations.size() + " " + ben.receivedStore.size()
			+ " " + manager.displayList.find(ExternalClient.AIM, "ann", "ben").displayName + " " + manager.optionList.find(ExternalClient.AIM, "ann", "ben").log
			+ " " + host.getPlugin().getLogBlock());
		// Exits without closing the host, which ends the process and its output stream for the
		// parent.
		System.exit(0);
	}
}
