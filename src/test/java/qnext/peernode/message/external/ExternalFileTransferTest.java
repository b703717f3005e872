/*
 * Runs real file transfers between two AIM accounts inside one ExampleHost and judges each outcome
 * by the status label of its row in the Swing windows. start sets up static state that all tests
 * share: the host, alice and bob made contacts, bob's uid as seen from alice, and a temp folder
 * for source files. send queues files through the transfer node's multi-file collector and commits
 * them. The receiver then acts either through the row's buttons and dialogs on the Swing thread,
 * or directly through the account's file handler. waitStatus polls the newest row with a given
 * title until its status matches.
 */
package qnext.peernode.message.external;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import qnext.client.ExampleHost;
import qnext.peernode.message.TestHost;
import qnext.peernode.transfer.FileEvent;
import qnext.peernode.transfer.FileRegisterSend;
import qnext.peernode.transfer.FileTransferAPI;
import qnext.peernode.transfer.TransferNode;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * Files between two AIM accounts of one program, shown in the host's transfers window, where a
 * row is titled "name to contact" or "name from contact" above its status line.
 */
public class ExternalFileTransferTest
{
	private static ExampleHost host;
	private static ExternalClient alice;
	private static ExternalClient bob;
	/**
	 * Uid of the contact node for bob under alice's account; send always targets it.
	 */
	private static int bobUid;
	private static File dir;

	@BeforeClass
	public static void start() throws Exception
	{
		// Both accounts live in this one host, so a single process is both sender and receiver.
		host = TestHost.start("alice", "" + TestHost.freePort());
		alice = account(10, 0, "alice");
		bob = account(10, 0, "bob");
		// Alice adds bob and bob grants the request; the returned uid is the one send uses.
		bobUid = befriend(alice, bob, "bob");
		dir = Files.createTempDirectory("files").toFile();
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	@Test
	public void anAcceptedFileIsSavedWhereChosenAfterAskingToOverwriteAndADeclinedOneEndsBothSides() throws Exception
	{
		// The chosen folder already holds a report.txt with "old", so accepting into it must raise
		// the overwrite prompt.
		File chosen = write("chosen/report.txt", "old").getParentFile();
		send(write("report.txt", "new report"));
		waitStatus("report.txt from alice", "offered");
		// invokeLater, so the test thread does not wait on this click; the file chooser it opens
		// is then looked up while it is showing.
		SwingUtilities.invokeLater(() -> rowButton("report.txt from alice", "Accept").doClick());
		JFileChooser chooser = (JFileChooser) TestHost.find(c -> c instanceof JFileChooser && c.isShowing());
		TestHost.run(() ->
		{
			chooser.setSelectedFile(chosen);
			chooser.approveSelection();
		});
		// The Overwrite button appears only because chosen/report.txt already exists.
		AbstractButton overwrite = (AbstractButton) TestHost.find(c -> c instanceof AbstractButton && "Overwrite".equals(((AbstractButton) c).getText()) && c.isShowing());
		TestHost.run(overwrite::doClick);
		waitStatus("report.txt from alice", "completed");
		waitStatus("report.txt to bob", "completed");
		// Proves the incoming text replaced "old" rather than being saved elsewhere.
		assertEquals("new report", Files.readString(new File(chosen, "report.txt").toPath()));

		send(write("notes.txt", "notes"));
		waitStatus("notes.txt from alice", "offered");
		TestHost.run(() -> rowButton("notes.txt from alice", "Decline").doClick());
		waitStatus("notes.txt from alice", "declined");
		// The sender's row names the contact as the one who declined.
		waitStatus("notes.txt to bob", "declined by the contact");
	}

	@Test
	public void aGoogleAccountOffersNoFileTransfer() throws Exception
	{
		// Google accounts are protocol 50, and account points them at 127.0.0.1.
		ExternalClient google = account(50, ProtocolAccount.TYPE_GOOGLE, "galice");
		int gbob = befriend(google, account(50, ProtocolAccount.TYPE_GOOGLE, "gbob"), "gbob");
		// The contact bob, on AIM, has the send-file control enabled; gbob, on Google, has it
		// disabled.
		assertTrue(sendFileEnabled(bobUid));
		assertFalse(sendFileEnabled(gbob));
	}

	@Test
	public void oneSendAtATimeAndEachSideEndingTheTransferEndsItForBothWithItsReason() throws Exception
	{
		// One commit with two files: only one.txt is offered, two.txt waits as "queued" with the
		// sender and has no row with the receiver yet.
		send(write("one.txt", "1"), write("two.txt", "2"));
		waitStatus("one.txt from alice", "offered");
		assertEquals("queued", TestHost.onEdt(() -> status("two.txt to bob")));
		assertNull(TestHost.onEdt(() -> status("two.txt from alice")));
		// The sender cancels the offer; the queued send goes next.
		TestHost.run(() -> rowButton("one.txt to bob", "Cancel").doClick());
		waitStatus("one.txt from alice", "cancelled by the contact");
		waitStatus("two.txt from alice", "offered");
		// The receiver cancels.
		int aliceUid = uid(bob, "alice");
		FileEvent two = transfers().findEvent(aliceUid, "two.txt", null, false);
		bob.getFileHandler(aliceUid).cancelReceiveFile(aliceUid, two);
		waitStatus("two.txt from alice", "cancelled");
		// A cancel by the receiver reaches the sender as "connection lost".
		waitStatus("two.txt to bob", "connection lost");
		// The receiver refuses to overwrite the file in the way: that declines it.
		File downloads = new File(host.getAPI().getAccountPath() + "downloads");
		downloads.mkdirs();
		Files.writeString(new File(downloads, "three.txt").toPath(), "old");
		send(write("three.txt", "3"));
		waitStatus("three.txt from alice", "offered");
		bob.getFileHandler(aliceUid).acceptReceiveFile(aliceUid, transfers().findEvent(aliceUid, "three.txt", null, false), true, false);
		waitStatus("three.txt from alice", "declined");
		waitStatus("three.txt to bob", "declined by the contact");
	}

	/**
	 * Adds and connects an account as the account dialog does.
	 */
	private static ExternalClient account(int protocol, int subtype, String name) throws Exception
	{
		ProtocolAccount config = new ProtocolAccount(protocol, subtype, name, "pw", false, false);
		// XMPP-family accounts are pointed at the local machine in place of the config's host.
		if (protocol == 50)
			config.host = "127.0.0.1";
		// The client is added on the Swing thread, and onEdt hands it back.
		ExternalClient client = TestHost.onEdt(() -> host.getPlugin().getExternalClientManager().addClient(config, false));
		TestHost.run(() -> client.restoreState(false));
		client.connect(true);
		// The account must already be online when connect returns.
		assertTrue(client.isOnline());
		return client;
	}

	/**
	 * from adds name (the account to), who grants it; returns the uid of the contact once online.
	 */
	private static int befriend(ExternalClient from, ExternalClient to, String name) throws Exception
	{
		assertEquals(ExternalClient.ADD_SUCCESS, from.addBuddyRequest(name, null, "", true));
		AuthorizationReceived[] request = { null };
		// The one-element array lets the lambda keep the request it found; the poll waits until to
		// holds an active request from from's login name.
		assertTrue(TestHost.waitFor(() -> (request[0] = to.receivedStore.findActiveByUser(from.getLoginName())) != null));
		to.grantAuthorization(request[0]);
		// Waits until the contact exists in the node tree and is online.
		assertTrue(TestHost.waitFor(() -> uid(from, name) != 0 && host.getAPI().getNode(uid(from, name)).isOnline()));
		return uid(from, name);
	}

	/**
	 * Walks the host's node tree breadth-first: children are appended to the list while the index
	 * loop runs, so they are visited in turn. Returns the uid of the external node owned by client
	 * with that name, or 0 when there is none, which befriend treats as not there yet.
	 */
	private static int uid(ExternalClient client, String name)
	{
		List<PeerNodeWrapper> nodes = new ArrayList<PeerNodeWrapper>(Arrays.asList(host.getAPI().getRootNodes()));
		for (int i = 0; i < nodes.size(); i++)
		{
			nodes.addAll(Arrays.asList(nodes.get(i).getChildren()));
			if (nodes.get(i).getPeerNodeSubscriber() instanceof ExternalPeerNode)
			{
				ExternalPeerNode node = (ExternalPeerNode) nodes.get(i).getPeerNodeSubscriber();
				if (node.getClient() == client && node.getName().equals(name))
					return nodes.get(i).getUID();
			}
		}
		return 0;
	}

	private static boolean sendFileEnabled(int uid) throws Exception
	{
		// Opens the contact window through the plug-in action; the send-file control is then found
		// by its component name inside that frame.
		TestHost.run(() -> host.getPlugin().actionPerformed(uid, "perform"));
		Window frame = host.getAPI().getContactWindowManager().getExistingContactWindow(uid).getSkinFrame().getFrame();
		return TestHost.onEdt(() -> TestHost.find(frame, c -> "PN_INSTANT_MESSAGING.send.file".equals(c.getName())).isEnabled());
	}

	private static FileTransferAPI transfers()
	{
		return (FileTransferAPI) ((TransferNode) host.getAPI().getPeerNodeMenu("File Transfer")).getPeerNodeAPI();
	}

	private static void send(File... files) throws Exception
	{
		// Every added path goes out in one commit, run on the Swing thread.
		FileRegisterSend collector = transfers().getMultiFileCollector(bobUid);
		for (File file : files)
			collector.add(file.getAbsolutePath(), "");
		TestHost.run(collector::commit);
	}

	private static File write(String path, String text) throws Exception
	{
		// Paths may hold folders, such as "chosen/report.txt"; the parents are created first.
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	/**
	 * The title label of the newest transfer row with this title; on the Swing thread.
	 */
	private static JLabel row(String title)
	{
		List<Component> labels = new ArrayList<Component>();
		// The test never matches, so that every label is visited and collected.
		for (Window window : Window.getWindows())
			TestHost.find(window, c -> c instanceof JLabel && title.equals(((JLabel) c).getText()) && !labels.add(c));
		// The last label visited is taken; with no match the result is null, which status passes
		// on.
		return labels.isEmpty() ? null : (JLabel) labels.get(labels.size() - 1);
	}

	/**
	 * The row's status without the local path after it; on the Swing thread.
	 */
	private static String status(String title)
	{
		JLabel row = row(title);
		// The status is the second child of the title's parent; everything from " - " on is
		// dropped, so "completed - /tmp/x/report.txt" becomes "completed".
		return row == null ? null : ((JLabel) row.getParent().getComponent(1)).getText().replaceFirst(" - .*", "");
	}

	private static void waitStatus(String title, String expected) throws Exception
	{
		// The result of waitFor is ignored; on a timeout the assert reports the title with the
		// expected and the actual status.
		TestHost.waitFor(() -> expected.equals(status(title)));
		assertEquals(title, expected, TestHost.onEdt(() -> status(title)));
	}

	private static AbstractButton rowButton(String title, String text)
	{
		// Searches two levels above the title label, so only that row's buttons can match.
		return (AbstractButton) TestHost.find(row(title).getParent().getParent(), c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
	}

}
