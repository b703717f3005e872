/*
 * Drives alice's chat tabs against two contacts. Bob is a peer on a free port who stays offline,
 * and carol is an e-mail contact whose UID is read from a user query. Each test opens the contact
 * window through the plugin's "perform" action, finds components in the skin frame by name, and
 * fires clicks, keys or drops on the Swing thread. The tests then check the log file, the outbox
 * file, the labels shown and the local avatar's preferred size after generated PNG files are
 * dropped on it.
 */
package qnext.peernode.message;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import qnext.client.ExampleHost;
import qnext.services.api.PeerMenuAPI;
import qnext.services.cpanel.ContactWindow;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * The chat tab's history menu, an e-mail contact's tab, the avatars and the contact information.
 */
public class ChatTabTest
{
	private static ExampleHost host;
	private static PeerMenuAPI api;
	private static int bob, carol;

	@BeforeClass
	public static void start() throws Exception
	{
		bob = TestHost.freePort();
		// Alice gets a free port of her own. Bob's entry uses the port saved in bob, and the mail
		// entry gives carol a name and an address.
		host = TestHost.start("alice", "" + TestHost.freePort(), "bob@" + bob, "mail:carol:carol@example.org");
		api = host.getAPI();
		// The UID of the first wrapper from this getUsers query is taken as carol's. getAsInt
		// throws and fails the setup if the query returns none.
		carol = api.getUsers(false, false, false, true, false).stream().mapToInt(n -> ((PeerNodeWrapper) n).getUID()).findFirst().getAsInt();
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	private static ContactWindow open(int uid) throws Exception
	{
		// run is expected to finish the action before the window is looked up.
		TestHost.run(() -> host.getPlugin().actionPerformed(uid, "perform"));
		return api.getContactWindowManager().getExistingContactWindow(uid);
	}

	private static InstantMessageContactPane pane(int uid)
	{
		return (InstantMessageContactPane) api.getContactWindowManager().findContactPane(host.getPlugin(), uid);
	}

	/**
	 * Returns the first component of the given type, in depth-first order, whose name matches. A
	 * null name matches the first of that type.
	 */
	static <T> T find(Container root, String name, Class<T> type)
	{
		for (T c : all(root, type))
			if (name == null || name.equals(((Component) c).getName()))
				return c;
		return null;
	}

	private static Container frame(ContactWindow window)
	{
		return window.getSkinFrame().getFrame();
	}

	private static void type(InstantMessageContactPane pane, String text) throws Exception
	{
		TestHost.run(() -> pane.getSendPane().setText(text));
	}

	private static String shown(InstantMessageContactPane pane) throws Exception
	{
		// The history pane is fetched on the Swing thread, and TestHost.text reads its text.
		return TestHost.text(TestHost.onEdt(() -> pane.getHistoryPane()));
	}

	private static String string(String key)
	{
		// Expected texts come from the skin's string table, so the checks follow the skin's
		// wording.
		return api.skin.getSkin().findStringTableEntry(key);
	}

	@Test
	public void historyIsShownHiddenDeletedAndADamagedLogGivesNone() throws Exception
	{
		// Bob is offline: nothing comes back that would be logged after the delete.
		ContactWindow window = open(bob);
		InstantMessageContactPane pane = pane(bob);
		MessageMenuBar menu = find(frame(window), null, MessageMenuBar.class);
		// Bob's log sits under the account path in "Instant Message/logs" and is named by his UID.
		File log = new File(api.getAccountPath() + "Instant Message/logs/" + bob + ".log");
		type(pane, "Remember this line");
		TestHost.run(() -> find(frame(window), "PN_INSTANT_MESSAGING.send", AbstractButton.class).doClick());
		// Show reads what the log holds so far: hide and show again until the line was written.
		assertTrue(TestHost.waitFor(() ->
		{
			menu.handleAction(MessageMenuBar.HIDE_HISTORY, null);
			menu.handleAction(MessageMenuBar.SHOW_HISTORY, null);
			return pane.getHistoryPane().getText().contains("Remember this line");
		}));
		TestHost.run(() -> menu.handleAction(MessageMenuBar.HIDE_HISTORY, null));
		// Hidden history leaves the history pane empty.
		assertEquals("", shown(pane));

		// Delete asks first; the dialog's first button deletes.
		new Thread(() -> pressInDialog(string("im.Delete.Title"), string("im.Delete"))).start();
		// The pressing thread starts before the action, so it is already polling when the
		// confirmation appears.
		TestHost.run(() -> menu.handleAction(MessageMenuBar.DELETE_HISTORY, null));
		assertFalse(log.exists());

		// Bytes that are no valid log are written where the deleted log was.
		Files.write(log.toPath(), "not a log at all".getBytes());
		// The pane's first history-state flag is checked before the damaged log is shown.
		assertTrue(TestHost.onEdt(() -> pane.getHistoryState()[0]));
		TestHost.run(() -> menu.handleAction(MessageMenuBar.SHOW_HISTORY, null));
		assertEquals("", shown(pane));
		// Showing a damaged log displays nothing and removes the file.
		assertFalse(log.exists());
	}

	/**
	 * Polls up to 200 times at 50 ms intervals, about ten seconds, for a showing dialog with the
	 * title. It schedules the click on the Swing thread and returns at once. On timeout or
	 * interrupt it gives up without any error.
	 */
	private static void pressInDialog(String title, String button)
	{
		for (int i = 0; i < 200; i++)
		{
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
				{
					SwingUtilities.invokeLater(() ->
					{
						// Every button with the matching text is clicked, not just the first.
						for (AbstractButton b : all(w, AbstractButton.class))
							if (button.equals(b.getText()))
								b.doClick();
					});
					return;
				}
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	/**
	 * Collects every descendant of root that is an instance of type, depth-first with each parent
	 * before its children. Root itself is not tested.
	 */
	private static <T> List<T> all(Container root, Class<T> type)
	{
		List<T> result = new ArrayList<T>();
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c))
				result.add((T) c);
			if (c instanceof Container)
				result.addAll(all((Container) c, type));
		}
		return result;
	}

	@Test
	public void mailContactTabSendsToTheOutboxAndHasNoNudgeCallsOrGames() throws Exception
	{
		ContactWindow window = open(carol);
		InstantMessageContactPane pane = pane(carol);
		// The expected title fills %1 with carol's name and %2 with her address in the skin's
		// template.
		String title = string("im.email.title").replace("%1", "carol").replace("%2", "carol@example.org");
		assertEquals(title, TestHost.onEdt(() -> window.getSkinFrame().getFrame().getTitle()));
		// These four controls must be disabled in a mail tab.
		for (String name : new String[] { "nudge", "remote.audio", "remote.video", "games" })
			assertFalse(name, TestHost.onEdt(() -> find(frame(window), "PN_INSTANT_MESSAGING." + name, Component.class).isEnabled()));

		type(pane, "Dear carol");
		TestHost.run(() ->
		{
			pane.getSendPane().setCaretPosition(pane.getSendPane().getDocument().getLength());
			pane.getSendPane().dispatchEvent(new KeyEvent(pane.getSendPane(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		});
		File outbox = new File(api.getAccountPath(), "outbox");
		// In a mail tab, Enter only adds a line break, and no outbox exists yet.
		assertEquals("Dear carol\n", TestHost.onEdt(() -> pane.getSendPane().getText()));
		assertFalse(outbox.exists());
		TestHost.run(() -> pane.getSendPane().setText("Dear carol\nsee you"));
		// Only the send button writes the mail: one outbox file appears, holding the address and
		// both lines of the body.
		TestHost.run(() -> find(frame(window), "PN_INSTANT_MESSAGING.send", AbstractButton.class).doClick());
		assertTrue(TestHost.waitFor(() -> outbox.list() != null && outbox.list().length == 1));
		String mail = new String(Files.readAllBytes(outbox.listFiles()[0].toPath()));
		assertTrue(mail, mail.contains("carol@example.org") && mail.contains("Dear carol\nsee you"));
	}

	private static File image(String name, int width, int height) throws Exception
	{
		File file = new File(api.getAccountPath(), name);
		// Writes an all-black RGB image of the given size as PNG under the account path.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/**
	 * Drops the files on the local avatar as the drag-and-drop system does, on the Swing thread;
	 * returns what the target told the drag source when it completed the drop.
	 */
	private static Boolean drop(ContactWindow window, File... files) throws Exception
	{
		// The drop target sits on the first child of the named avatar container.
		Container local = find(frame(window), "PN_INSTANT_MESSAGING.local.avatar", Container.class);
		DropTarget target = TestHost.onEdt(() -> local.getComponent(0).getDropTarget());
		// The one-element array lets the anonymous event record the result. It stays null if
		// dropComplete is never called.
		Boolean[] completed = { null };
		// This fakes a copy drop at (5, 5) whose only flavour is a Java file list holding the
		// given files.
		TestHost.run(() -> target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY)
		{
			public DataFlavor[] getCurrentDataFlavors()
			{
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public Transferable getTransferable()
			{
				return new Transferable()
				{
					public DataFlavor[] getTransferDataFlavors()
					{
						return getCurrentDataFlavors();
					}

					public boolean isDataFlavorSupported(DataFlavor flavor)
					{
						return DataFlavor.javaFileListFlavor.equals(flavor);
					}

					public Object getTransferData(DataFlavor flavor)
					{
						return Arrays.asList(files);
					}
				};
			}

			// Does nothing, since no real drag session stands behind this event.
			public void acceptDrop(int action)
			{
			}

			// Keeps the success flag the target reports when it finishes the drop.
			public void dropComplete(boolean success)
			{
				completed[0] = success;
			}
		}));
		// The result is TRUE or FALSE as the target reported it, or null if it never completed the
		// drop.
		return completed[0];
	}

	private static Dimension localAvatarSize(ContactWindow window) throws Exception
	{
		// The size compared is the preferred size of the avatar's parent, which should match an
		// accepted image's pixel size.
		return TestHost.onEdt(() -> find(frame(window), "PN_INSTANT_MESSAGING.local.avatar", Container.class).getComponent(0).getParent().getPreferredSize());
	}

	@Test
	public void tabShowsBothAvatarsAndTheContactAndADroppedImageBecomesTheUsersAvatar() throws Exception
	{
		ContactWindow window = open(bob);
		Container remote = find(frame(window), "PN_INSTANT_MESSAGING.remote.avatar", Container.class);
		// The remote avatar must be an AvatarPanel that asks for a non-zero width.
		assertTrue(TestHost.onEdt(() -> remote.getComponent(0) instanceof AvatarPanel && remote.getComponent(0).getParent().getPreferredSize().width > 0));
		Container info = find(frame(window), "PN_INSTANT_MESSAGING.remote.information", Container.class);
		List<String> texts = TestHost.onEdt(() -> all(info, JLabel.class).stream().map(JLabel::getText).collect(Collectors.toList()));
		// The information panel must show bob's name and the third entry of his peer description.
		assertTrue(texts.toString(), texts.contains("bob") && texts.contains(api.getPeerDescription(bob)[2]));

		// An 80×60 image is accepted, and the local avatar takes exactly that size.
		assertEquals(Boolean.TRUE, drop(window, image("me.png", 80, 60)));
		assertEquals(new Dimension(80, 60), localAvatarSize(window));
	}

	@Test
	public void avatarDropTakesOnlyOneImageFile() throws Exception
	{
		ContactWindow window = open(bob);
		File small = image("small.png", 40, 30);
		File notNamedAnImage = new File(api.getAccountPath(), "small.txt");
		Files.copy(small.toPath(), notNamedAnImage.toPath());
		// Two files are refused, even when both are the same image.
		assertEquals(Boolean.FALSE, drop(window, small, small));
		// Valid PNG data is also refused when the file name ends in .txt.
		assertEquals(Boolean.FALSE, drop(window, notNamedAnImage));
		// Neither refused drop may give the avatar the 40×30 size.
		assertNotEquals(new Dimension(40, 30), localAvatarSize(window));
	}
}
