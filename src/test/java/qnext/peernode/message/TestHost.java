/*
 * Helpers for the tests in this package: a free port, a host started with its users' data in a
 * temporary folder, calls on the Swing thread from any thread, polling for conditions, and
 * searching component trees. Each test class uses these to start its host and then checks state
 * only through onEdt and waitFor, so Swing components are read on the Swing thread.
 */
package qnext.peernode.message;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import qnext.client.ExampleHost;

/**
 * Starts the example host in this JVM as the program's start does, with the users' data in a new
 * folder; each test class runs in its own JVM.
 */
public class TestHost
{
	/**
	 * The port is bound to 0 so the system picks a free one, then released when the socket closes;
	 * another program could take it before it is used.
	 */
	public static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	public static ExampleHost start(String... args) throws Exception
	{
		// The home folder is created once per JVM; a home set beforehand, as some tests do, is
		// kept.
		if (System.getProperty("imhost.home") == null)
			System.setProperty("imhost.home", Files.createTempDirectory("imhost").toString());
		return ExampleHost.start(args);
	}

	/**
	 * On the Swing thread the call runs directly, since invokeAndWait cannot be called from that
	 * thread; otherwise its result or exception is carried back in the array.
	 */
	public static <T> T onEdt(final Callable<T> call) throws Exception
	{
		if (EventQueue.isDispatchThread())
			return call.call();
		final Object[] result = new Object[2];
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				result[0] = call.call();
			}
			catch (Exception e)
			{
				result[1] = e;
			}
		});
		if (result[1] != null)
			throw (Exception) result[1];
		return (T) result[0];
	}

	public static void run(final Runnable run) throws Exception
	{
		onEdt(() ->
		{
			run.run();
			return null;
		});
	}

	/**
	 * Waits up to 10 seconds for the condition, checked on the Swing thread.
	 */
	public static boolean waitFor(BooleanSupplier condition) throws Exception
	{
		// 200 checks 50 ms apart give about 10 seconds.
		for (int i = 0; i < 200; i++)
		{
			if (onEdt(() -> condition.getAsBoolean()))
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	public static String text(javax.swing.text.JTextComponent pane) throws Exception
	{
		return onEdt(() -> pane.getDocument().getText(0, pane.getDocument().getLength()));
	}

	/**
	 * Depth-first from root: the root itself is tested first, then each child subtree in order,
	 * and the first match wins.
	 */
	public static Component find(Component root, Predicate<Component> test)
	{
		if (test.test(root))
			return root;
		if (root instanceof Container)
			for (Component child : ((Container) root).getComponents())
			{
				Component found = find(child, test);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Waits for a component of a showing window.
	 */
	public static Component find(Predicate<Component> test) throws Exception
	{
		Component[] found = { null };
		// The match is kept in found while the stream tests each showing window, so it can be
		// returned once waitFor succeeds.
		if (!waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && (found[0] = find(w, test)) != null)))
			throw new AssertionError("no such component");
		return found[0];
	}
}
