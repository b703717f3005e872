/*
 * Tests how bob's host treats a message from someone outside his contact list, with visitors first
 * blocked and then allowed. Bob runs in this JVM while dave runs visit in a process of his own;
 * the two sides talk over the network, and dave's printed lines and standard input carry the steps
 * between them. While visitors are off, dave must get the auto-reply and bob must show nothing;
 * after visitors are turned on, dave's second message must reach bob's plugin as a handler event.
 */
package qnext.peernode.message;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import qnext.client.ExampleHost;
import qnext.client.user.NodeEvent;
import qnext.services.api.PeerMenuAPI;
import qnext.services.cpanel.ContactWindow;

/**
 * Bob runs in this JVM; dave, who is not in bob's contact list, is a program of its own.
 */
public class VisitorTest
{
	private static ExampleHost host;
	private static int bob, dave;

	@BeforeClass
	public static void start() throws Exception
	{
		OfflineRestartTest.home();
		bob = TestHost.freePort();
		dave = TestHost.freePort();
		host = TestHost.start("bob", "" + bob, "alice@" + TestHost.freePort());
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	@Test
	public void visitorGetsTheAutoReplyWhileVisitorsAreOffAndIsShownWhenOn() throws Exception
	{
		PeerMenuAPI api = host.getAPI();
		MessageSettings settings = host.getPlugin().getActiveConfigurationParameters();
		settings.allowVisitors = false;
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		// The "visit" arguments give dave's name, dave's port and bob's port; the lines queue
		// receives what the program prints.
		Process visitor = OfflineRestartTest.program(lines, "visit", "dave", "" + dave, "" + bob);
		assertNotNull(OfflineRestartTest.expect(lines, "replied"));
		// While visitors are off bob holds no event for dave, and no visible window is open for
		// him.
		assertEquals(0, api.getEvents(dave).length);
		ContactWindow window = api.getContactWindowManager().getExistingContactWindow(dave);
		assertTrue(window == null || !TestHost.onEdt(() -> window.isVisible()));

		settings.allowVisitors = true;
		OutputStream in = visitor.getOutputStream();
		// The line written here makes dave send his second message, after allowVisitors was turned
		// on.
		in.write("again\n".getBytes());
		in.flush();
		boolean shown = TestHost.waitFor(() -> api.getNextHandlerEvent(dave, MessageNode.class) != null);
		// Closing dave's input makes his second readLine return, so his host closes.
		in.close();
		assertTrue(shown);
		assertTrue(((MessageWrapper) api.getNextHandlerEvent(dave, MessageNode.class).getData()).message.contains("Second from dave"));
	}

	/**
	 * Dave's program: "visit name port bobPort" writes to bob, prints "replied" once bob's
	 * auto-reply came, writes again after a line on its input and ends with it.
	 */
	static void visit(String[] args) throws Exception
	{
		// args[0] is the "visit" name, so the values start at index 1.
		int bob = Integer.parseInt(args[3]);
		ExampleHost visitor = ExampleHost.start(new String[] { args[1], args[2], "bob@" + bob });
		TestHost.waitFor(() -> visitor.getAPI().getBroadcastNode(bob) != null);
		InstantMessageAPI im = (InstantMessageAPI) visitor.getPlugin().getPeerNodeAPI();
		im.sendMessage(bob, "Hello from dave", true, 0, false, 0);
		// The auto-reply is matched against the skin's text for this entry, the same text bob's
		// host replies with.
		String reply = visitor.getAPI().skin.getSkin().findStringTableEntry("im.the.user.is.only");
		// "replied" is printed only if the reply arrives within the wait; otherwise the test's
		// expect call gets no such line.
		if (TestHost.waitFor(() ->
		{
			NodeEvent event = visitor.getAPI().getNextHandlerEvent(bob, MessageNode.class);
			return event != null && ((MessageWrapper) event.getData()).message.contains(reply);
		}))
			System.out.println("replied");
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		input.readLine();
		im.sendMessage(bob, "Second from dave", true, 0, false, 0);
		input.readLine();
		visitor.close();
	}
}
