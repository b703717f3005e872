/*
 * Tests the chat tab's send, share, call and game controls against three contacts: the program's
 * own port as a live native contact, an unused port as an offline one, and an e-mail contact. The
 * class setup starts one host for all tests and waits until the self contact is reachable. Files
 * are written under a temporary folder and sent by button or by simulated drop; because both ends
 * are this one program, each file is checked in this account's own downloads folder. The helpers
 * `open` and `named` must run in that order, since `named` searches the contact window that `open`
 * creates.
 */
package qnext.peernode.message;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import qnext.client.ExampleHost;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * The chat tab's files, shares, calls and games with a native contact (the program's own port, so
 * that one program holds both ends), an offline one and an e-mail contact.
 */
public class ChatToolsTest
{
	private static ExampleHost host;
	/**
	 * Port of this program itself; the "alice@" contact on it makes a native contact whose
	 * messages return to this same host.
	 */
	private static int self;
	/**
	 * A free port that nothing listens on, so bob stays offline for every test.
	 */
	private static int bob;
	/**
	 * Uid of the e-mail contact, found by scanning the root nodes; stays 0 if none is an e-mail
	 * client, and the last one wins if several are.
	 */
	private static int carol;
	/**
	 * Source folder for every file these tests send; `write` creates paths below it.
	 */
	private static File dir;

	@BeforeClass
	public static void start() throws Exception
	{
		self = TestHost.freePort();
		bob = TestHost.freePort();
		// Arguments are the user name, the listening port and then one entry per contact.
		host = TestHost.start("alice", "" + self, "alice@" + self, "bob@" + bob, "mail:carol:carol@example.org");
		for (PeerNodeWrapper node : host.getAPI().getRootNodes())
			if (node.isEmailClient())
				carol = node.getUID();
		dir = Files.createTempDirectory("send").toFile();
		// Sending needs the self contact online, so setup fails here rather than in each test if
		// it never appears.
		assertTrue(TestHost.waitFor(() -> host.getAPI().getBroadcastNode(self) != null));
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	@Test
	public void sendFileButtonAndDropsSendToTheOthersDownloadsOnlyWhileOnline() throws Exception
	{
		InstantMessageContactPane pane = open(self);
		AbstractButton send = (AbstractButton) named(self, "PN_INSTANT_MESSAGING.send.file");
		// The send button is only enabled once the contact is online, which may happen after the
		// window opens.
		assertTrue(TestHost.waitFor(send::isEnabled));
		File a = write("a.txt", "button");
		// The chooser is modal and would block the test thread, so the click is queued on the
		// event thread while this thread looks for the chooser.
		SwingUtilities.invokeLater(send::doClick);
		JFileChooser chooser = (JFileChooser) TestHost.find(c -> c instanceof JFileChooser && c.isShowing());
		TestHost.run(() ->
		{
			chooser.setSelectedFiles(new File[] { a });
			chooser.approveSelection();
		});
		drop(TestHost.onEdt(pane::getSendPane), write("b.txt", "input"));
		drop(TestHost.onEdt(pane::getHistoryPane), write("c.txt", "history"));
		// The avatar's drop target is its first child, not the named container itself.
		drop(((Container) named(self, "PN_INSTANT_MESSAGING.remote.avatar")).getComponent(0), write("d.txt", "avatar"));
		// Sender and receiver are the same account, so a sent file lands in this account's
		// downloads folder.
		received("a.txt", "button");
		received("b.txt", "input");
		received("c.txt", "history");
		received("d.txt", "avatar");

		open(bob);
		// Bob is offline, so his send button stays disabled.
		assertFalse(TestHost.onEdt(() -> named(bob, "PN_INSTANT_MESSAGING.send.file").isEnabled()));
	}

	@Test
	public void aDropKeepsPathsBelowItsFirstEntrysFolderAndTheNextDropChoosesAgain() throws Exception
	{
		write("p/dir/x.txt", "x");
		write("p/dir/sub/y.txt", "y");
		write("q/dir2/z.txt", "z");
		InstantMessageContactPane pane = open(self);
		// The first entry's folder q is the base of the whole drop; p/dir lies outside it.
		drop(TestHost.onEdt(pane::getSendPane), new File(dir, "q/dir2"), new File(dir, "p/dir"));
		// z.txt keeps its path below the base q as dir2/z.txt, while x.txt and y.txt lie outside q
		// and arrive by name alone, losing dir and sub.
		received("dir2/z.txt", "z");
		received("x.txt", "x");
		received("y.txt", "y");
		// A new drop picks its own base, here p, so the same files now arrive as dir/x.txt and
		// dir/sub/y.txt.
		drop(TestHost.onEdt(pane::getSendPane), new File(dir, "p/dir"));
		received("dir/x.txt", "x");
		received("dir/sub/y.txt", "y");
	}

	@Test
	public void shareTogglesOpenTheirOptionsShareListsItAndCancelOrHidingCloses() throws Exception
	{
		open(bob);
		Component panel = named(bob, "PN_INSTANT_MESSAGING.share.panel");
		// The share list is found inside the host's share-list component, not in the chat window.
		JList shares = (JList) TestHost.find(host.getAPI().getHostServices().getShareList(), c -> c instanceof JList);
		AbstractButton music = (AbstractButton) named(bob, "PN_INSTANT_MESSAGING.music");
		TestHost.run(music::doClick);
		assertTrue(TestHost.onEdt(panel::isVisible));
		TestHost.run(() ->
		{
			((JTextField) TestHost.find(panel, c -> c instanceof JTextField)).setText(dir.getPath());
			button(panel, "Share").doClick();
		});
		// Share both hides the panel and clears the toggle that opened it.
		assertFalse(TestHost.onEdt(() -> panel.isVisible() || music.isSelected()));
		assertEquals(1, shares.getModel().getSize());
		assertTrue(shares.getModel().getElementAt(0).toString().contains("(music, with bob)"));

		AbstractButton photos = (AbstractButton) named(bob, "PN_INSTANT_MESSAGING.photos");
		TestHost.run(photos::doClick);
		assertTrue(TestHost.onEdt(panel::isVisible));
		// Cancel must close the panel without adding a share; the size check at the end still
		// expects one entry.
		TestHost.run(() -> button(panel, "Cancel").doClick());
		assertFalse(TestHost.onEdt(() -> panel.isVisible() || photos.isSelected()));

		AbstractButton files = (AbstractButton) named(bob, "PN_INSTANT_MESSAGING.files");
		TestHost.run(files::doClick);
		assertTrue(TestHost.onEdt(panel::isVisible));
		TestHost.run(() -> host.getAPI().getContactWindowManager().getExistingContactWindow(bob).hide());
		// Hiding the window closes the panel, possibly after this call returns, so the condition
		// is waited for rather than read once.
		assertTrue(TestHost.waitFor(() -> !panel.isVisible() && !files.isSelected()));
		assertEquals(1, shares.getModel().getSize());
	}

	@Test
	public void callAndGameButtonsReachTheOtherPlugInsWithTheUidOfANativeContactOnly() throws Exception
	{
		open(self);
		TestHost.run(((AbstractButton) named(self, "PN_INSTANT_MESSAGING.remote.audio"))::doClick);
		// Each call button opens a dialog named after the contact whose message carries the native
		// uid.
		assertTrue(message("Audio call with alice").contains("(uid " + self + ")"));
		TestHost.run(((AbstractButton) named(self, "PN_INSTANT_MESSAGING.remote.video"))::doClick);
		assertTrue(message("Video call with alice").contains("(uid " + self + ")"));
		Component games = named(self, "PN_INSTANT_MESSAGING.games");
		// The games control opens its menu on a left-button press at (2, 2), so a press event is
		// dispatched instead of a click.
		TestHost.run(() -> games.dispatchEvent(new MouseEvent(games, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
		JMenuItem chess = (JMenuItem) TestHost.find(c -> c instanceof JMenuItem && "Chess".equals(((JMenuItem) c).getText()) && c.isShowing());
		TestHost.run(chess::doClick);
		assertTrue(message("Chess with alice").contains("(uid " + self + ")"));

		open(carol);
		// The e-mail contact has no uid to pass on, so all three controls must stay disabled.
		for (String name : new String[] { "remote.audio", "remote.video", "games" })
			assertFalse(name, TestHost.onEdt(() -> named(carol, "PN_INSTANT_MESSAGING." + name).isEnabled()));
	}

	private static InstantMessageContactPane open(int uid) throws Exception
	{
		// The "perform" action opens the contact's chat tab; the pane is looked up only
		// afterwards.
		TestHost.run(() -> host.getPlugin().actionPerformed(uid, "perform"));
		return (InstantMessageContactPane) host.getAPI().getContactWindowManager().findContactPane(host.getPlugin(), uid);
	}

	private static Component named(int uid, String name) throws Exception
	{
		// Requires the contact window to exist, so call `open` first.
		Window frame = host.getAPI().getContactWindowManager().getExistingContactWindow(uid).getSkinFrame().getFrame();
		return TestHost.onEdt(() -> TestHost.find(frame, c -> name.equals(c.getName())));
	}

	private static AbstractButton button(Component root, String text)
	{
		// Matches the button's whole text exactly, not a part of it.
		return (AbstractButton) TestHost.find(root, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
	}

	private static String message(String title) throws Exception
	{
		// The dialog is found by its exact title; its option pane's message carries the uid.
		Component dialog = TestHost.find(c -> c instanceof Dialog && title.equals(((Dialog) c).getTitle()));
		return TestHost.onEdt(() -> ((JOptionPane) TestHost.find(dialog, c -> c instanceof JOptionPane)).getMessage().toString());
	}

	private static File write(String path, String text) throws Exception
	{
		File file = new File(dir, path);
		// Parent folders are created so nested paths such as p/dir/sub/y.txt can be written.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	private static void received(String path, String text) throws Exception
	{
		// The account path is joined to "downloads" with no separator, so it must already end with
		// one.
		File file = new File(host.getAPI().getAccountPath() + "downloads", path);
		// Length is compared as a character count, which equals the byte count only for these
		// ASCII texts; the content check follows once the file is complete.
		assertTrue(path, TestHost.waitFor(() -> file.isFile() && file.length() == text.length()));
		assertEquals(text, Files.readString(file.toPath()));
	}

	/**
	 * Drops the files on the component's drop target, as a drag from a file manager does.
	 */
	private static void drop(Component target, File... files) throws Exception
	{
		// Offers only the file-list flavour, the one a file manager's drag carries.
		Transferable list = new Transferable()
		{
			public DataFlavor[] getTransferDataFlavors()
			{
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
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
		// The overrides hand the listener the file list directly, so the drop runs without a real
		// drag; accepting and completing do nothing, and a rejection fails the test.
		TestHost.run(() -> target.getDropTarget().drop(new DropTargetDropEvent(target.getDropTarget().getDropTargetContext(), new Point(1, 1), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY)
		{
			public DataFlavor[] getCurrentDataFlavors()
			{
				return list.getTransferDataFlavors();
			}

			public Transferable getTransferable()
			{
				return list;
			}

			public void acceptDrop(int action)
			{
			}

			public void rejectDrop()
			{
				fail("the drop was rejected");
			}

			public void dropComplete(boolean success)
			{
			}
		}));
	}
}
