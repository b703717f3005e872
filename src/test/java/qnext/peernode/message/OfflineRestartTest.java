/*
 * Tests offline delivery and state kept across a restart, using extra JVMs because the plug-in's
 * static state allows one run per JVM. Setup starts a child process that queues four messages for
 * bob while bob is not running, starts bob in this JVM, and records the events that arrive.
 * `restart` runs once, caches its result and is shared by three tests: it changes bob's state,
 * closes bob and runs a second child that prints what it restored. `main` is the child entry point
 * for both the send and report modes. All runs share one user folder through the imhost.home
 * property.
 */
package qnext.peernode.message;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import qnext.client.ExampleHost;
import qnext.client.user.NodeEvent;
import qnext.peernode.message.external.ProtocolAccount;

/**
 * Bob runs in this JVM; alice, and bob's second run after his restart, run as programs of their
 * own (the plug-in keeps static state, so one JVM holds one run).
 */
public class OfflineRestartTest
{
	private static ExampleHost host;
	private static int alice, bob, carol;
	/**
	 * Child's clock before its sends and this JVM's clock before bob starts; they bound the
	 * original send time.
	 */
	private static long sentAt, bobStarted;
	private static MessageWrapper received;
	/**
	 * Text of each event from alice, in the order the host lists them.
	 */
	private static List<String> arrived = new ArrayList<String>();
	/**
	 * Output lines of the report run; null until the first call to `restart`.
	 */
	private static List<String> secondRun;
	/**
	 * Bob's configuration XML just before he closes, compared with what the second run restores.
	 */
	private static String settingsBefore;

	/**
	 * A program of its own on the same user folders; its output lines are queued.
	 */
	static Process program(BlockingQueue<String> lines, String... args) throws Exception
	{
		// The child uses the same Java, classpath and home folder, with this class as its main
		// class.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"-Djava.security.manager=allow", "-Dimhost.home=" + System.getProperty("imhost.home"), OfflineRestartTest.class.getName()));
		command.addAll(Arrays.asList(args));
		// Error output is merged in, so every line the child prints lands in the queue.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread reader = new Thread(() ->
		{
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream())))
			{
				for (String line; (line = in.readLine()) != null;)
					lines.add(line);
			}
			catch (Exception e)
			{
			}
			// Added once the output ends, so `expect` stops waiting when the child has exited.
			lines.add("exit");
		});
		// Daemon, so a reader still blocked on the stream cannot keep this JVM running.
		reader.setDaemon(true);
		reader.start();
		return process;
	}

	/**
	 * The next output line starting with prefix (null after 20 s or when the program ended).
	 */
	static String expect(BlockingQueue<String> lines, String prefix) throws Exception
	{
		// Waits up to 20 s for each line and drops non-matching lines, so later calls only see
		// output after the match.
		for (String line; (line = lines.poll(20, TimeUnit.SECONDS)) != null && !line.equals("exit");)
			if (line.startsWith(prefix))
				return line;
		return null;
	}

	static void home() throws Exception
	{
		// Set only when missing; children receive it through -D, so every run shares one folder.
		if (System.getProperty("imhost.home") == null)
			System.setProperty("imhost.home", Files.createTempDirectory("imhost").toString());
	}

	@BeforeClass
	public static void start() throws Exception
	{
		// Must come before any host or child starts so that all of them use the same home.
		home();
		alice = TestHost.freePort();
		bob = TestHost.freePort();
		carol = TestHost.freePort();
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		program(lines, "send", "alice", "" + alice, "" + bob, "Sent while you were away", "two", "three", "four");
		// Drops the 7 characters of "queued " to get the timestamp; a null from `expect` would
		// throw here.
		sentAt = Long.parseLong(expect(lines, "queued ").substring(7));
		// The message waits while bob's program is stopped.
		Thread.sleep(1500);
		bobStarted = System.currentTimeMillis();
		host = TestHost.start("bob", "" + bob, "alice@" + alice, "carol@" + carol);
		// Waits for the four queued texts; the result is not checked here, the tests check the
		// counts.
		TestHost.waitFor(() -> host.getAPI().getHandlerEventCount(alice, MessageNode.class) == 4);
		NodeEvent event = host.getAPI().getNextHandlerEvent(alice, MessageNode.class);
		received = event != null ? (MessageWrapper) event.getData() : null;
		Object[] events = host.getAPI().getEvents(alice);
		for (int i = 0; i < events.length; i++)
			arrived.add(((MessageWrapper) ((NodeEvent) events[i]).getData()).message);
		// Lets the child finish its delivery wait before the tests run.
		expect(lines, "delivered");
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	@Test
	public void messageToAStoppedProgramArrivesWhenItStartsWithItsOriginalTime()
	{
		assertTrue(received.message.contains("Sent while you were away"));
		// Subtracting the pending time recovers when the message was sent; e.g. a message time of
		// 2700 with 1650 pending gives 1050, which must lie between sentAt and bobStarted.
		long original = received.messageTime.getTime() - received.pendingTime;
		assertTrue(original + " sent " + sentAt, original >= sentAt && original < bobStarted);
	}

	@Test
	public void messagesQueuedForAStoppedProgramArriveInTheOrderTheyWereSent()
	{
		String[] sent = { "Sent while you were away", "two", "three", "four" };
		assertEquals(arrived.toString(), sent.length, arrived.size());
		for (int i = 0; i < sent.length; i++)
			assertTrue(arrived.toString(), arrived.get(i).contains(sent[i]));
	}

	/**
	 * Once: bob switches carol's log off and time stamps on, changes his settings and adds an
	 * account, leaves alice's message unread and closes; his second run reports what it restored.
	 */
	private static synchronized List<String> restart() throws Exception
	{
		// Returns the cached output, so only the first test to call this does the restart,
		// whatever the order.
		if (secondRun != null)
			return secondRun;
		MessageNode node = host.getPlugin();
		TestHost.run(() -> node.actionPerformed(carol, "perform"));
		MessageMenuBar menu = ChatTabTest.find(host.getAPI().getContactWindowManager().getExistingContactWindow(carol).getSkinFrame().getFrame(), null, MessageMenuBar.class);
		TestHost.run(() ->
		{
			// These two toggles must leave carol's pane with logging off and time stamps on, as
			// the report checks.
			menu.handleAction(MessageMenuBar.LOG, null);
			menu.handleAction(MessageMenuBar.STAMPS, null);
			MessageSettings settings = node.getActiveConfigurationParameters();
			settings.typing = false;
			settings.sendOnEnter = false;
			settings.fontStyle.fontFamily = "Serif";
			settings.fontStyle.fontSize = 16;
			settings.fontStyle.italic = true;
			ProtocolAccount google = new ProtocolAccount(50, ProtocolAccount.TYPE_GOOGLE, "bob.b", "se<cret>", false, true);
			google.host = "localhost";
			node.getExternalClientManager().addClient(google, false);
			node.getExternalClientManager().addClient(new ProtocolAccount(10, 0, "bobaim", "pw", false, false), false);
		});
		// Captured before closing, since the second run must restore exactly this.
		settingsBefore = TestHost.onEdt(() -> node.getConfigurationData(bob));
		host.close();
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		// Waits at most 30 s for the report run, then copies whatever lines were queued by then.
		program(lines, "report", "bob", "" + bob, "" + alice, "" + carol).waitFor(30, TimeUnit.SECONDS);
		secondRun = new ArrayList<String>(lines);
		return secondRun;
	}

	private static String withoutPasswords(String xml)
	{
		// Only 64-hex-digit password values are blanked; other content is compared as it stands.
		return xml == null ? null : xml.replaceAll("<password>[0-9a-f]{64}</password>", "<password/>");
	}

	@Test
	public void contactsLogAndTimeFlagsAreKeptAcrossARestart() throws Exception
	{
		assertTrue(restart().toString(), restart().contains("flags log=false time=true"));
	}

	@Test
	public void unreadMessageIsAnEventAgainAfterARestart() throws Exception
	{
		// Matches the "event uid text" line the report mode prints.
		assertTrue(restart().toString(), restart().contains("event " + alice + " " + received.message));
	}

	@Test
	public void settingsAndAccountsComeBackUnchangedAfterARestart() throws Exception
	{
		// Each save encrypts the passwords with a new random IV.
		String after = expect(new LinkedBlockingQueue<String>(restart()), "settings ");
		assertEquals(withoutPasswords("settings " + settingsBefore), withoutPasswords(after));
		// Makes sure the compared text really holds the changed account and font.
		assertTrue(settingsBefore, settingsBefore.contains("<subtype>1</subtype>") && settingsBefore.contains("<face>Serif</face>"));
	}

	/**
	 * The other programs: "send name port peerPort text..." sends each text to the peer, which is not
	 * running yet, and waits until it was delivered; "report name port alicePort carolPort"
	 * prints the unread events, carol's flags and the settings it restored.
	 */
	public static void main(String[] args) throws Exception
	{
		// args[1] is the user name, args[2] its port, args[3] the peer's port.
		int port = Integer.parseInt(args[2]), peer = Integer.parseInt(args[3]);
		if (args[0].equals("send"))
		{
			ExampleHost other = ExampleHost.start(new String[] { args[1], args[2], "bob@" + peer });
			long sent = System.currentTimeMillis();
			for (int i = 4; i < args.length; i++)
				((InstantMessageAPI) other.getPlugin().getPeerNodeAPI()).sendMessage(peer, args[i], true, 0, false, 0);
			// The sends are queued because the peer is not running; the time is printed only after
			// that.
			TestHost.waitFor(() -> other.getAPI().hasPending(peer));
			System.out.println("queued " + sent);
			// Polls every 50 ms for up to 400 rounds, about 20 s, and prints "delivered" even if
			// messages are still pending.
			for (int i = 0; i < 400 && other.getAPI().hasPending(peer); i++)
				Thread.sleep(50);
			System.out.println("delivered");
			other.close();
		}
		else if (args[0].equals("report"))
		{
			ExampleHost second = ExampleHost.start(new String[] { args[1], args[2], "alice@" + peer, "carol@" + args[4] });
			// Events left unread from the earlier run, printed with their contact's uid.
			List events = second.getAPI().getEventList();
			for (int i = 0; i < events.size(); i++)
				System.out.println("event " + ((NodeEvent) events.get(i)).getUID() + " " + ((MessageWrapper) ((NodeEvent) events.get(i)).getData()).message);
			int carol = Integer.parseInt(args[4]);
			// Opens carol's chat tab so her restored log and time-stamp flags can be read.
			TestHost.run(() -> second.getPlugin().actionPerformed(carol, "perform"));
			InstantMessageContactPane pane = (InstantMessageContactPane) second.getAPI().getContactWindowManager().findContactPane(second.getPlugin(), carol);
			System.out.println(TestHost.onEdt(() -> "flags log=" + pane.isLoggingEnabled() + " time=" + pane.isTimestampShown()));
			System.out.println("settings " + TestHost.onEdt(() -> second.getPlugin().getConfigurationData(port)));
			second.close();
		}
		else
			VisitorTest.visit(args);
		// Exits explicitly so leftover threads cannot keep the child process alive.
		System.exit(0);
	}
}
