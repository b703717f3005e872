// Stand-in for the host's File Transfer plug-in: sends files to contacts and receives them.
package qnext.peernode.transfer;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import qnext.client.implement.PeerNodeAPI;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ExternalFileHandler;
import qnext.services.api.ExternalFileInvitation;
import qnext.services.peernode.PeerDataCallback;
import qnext.services.peernode.PeerDataRegistry;
import qnext.services.peernode.PeerDataRegistryEntry;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * Native peers: the files go as FileChunks over the peer network and are saved, with their paths
 * relative to the send's base folder, in the receiver's downloads folder. External contacts: the
 * contact's ExternalFileHandler moves the file; this plug-in queues the sends (up to the handler's
 * limit at once), offers incoming files to the user and shows every transfer in its window.
 */
public class TransferNode extends DefaultPeerNodeMenu implements PeerDataCallback
{
	private static final int CHUNK_SIZE = 64 * 1024;

	private final FileTransferAPI transferApi = new FileTransferAPI(this);
	private final List<FileEvent> events = new ArrayList<FileEvent>();
	private final Map<ExternalFileHandler, LinkedList<FileEvent>> queues = new HashMap<ExternalFileHandler, LinkedList<FileEvent>>();
	private final Map<ExternalFileHandler, Integer> running = new HashMap<ExternalFileHandler, Integer>();
	/** Native files being received, by sender uid, send id and relative path. */
	private final Map<String, Object[]> receiving = new HashMap<String, Object[]>();
	private TransferWindow window = null;

	public TransferNode()
	{
		PeerDataRegistry.addPeerDataRegistryEntry(new PeerDataRegistryEntry(this, new Class[] { FileChunk.class }));
	}

	public String getName()
	{
		return "File Transfer";
	}

	public PeerNodeAPI getPeerNodeAPI()
	{
		return transferApi;
	}

	/**
	 * "perform": the user picks files or folders to send to uid.
	 */
	public void actionPerformed(int uid, String command)
	{
		if (!"perform".equals(command))
			return;
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setMultiSelectionEnabled(true);
		chooser.setDialogTitle("Send files to " + contactName(uid));
		if (chooser.showDialog(api.skin.getFrame(0), "Send") != JFileChooser.APPROVE_OPTION)
			return;
		File[] chosen = chooser.getSelectedFiles();
		if (chosen.length == 0 && chooser.getSelectedFile() != null)
			chosen = new File[] { chooser.getSelectedFile() };
		FileRegisterSend collector = transferApi.getMultiFileCollector(uid);
		for (File file : chosen)
			collect(file.getAbsoluteFile(), file.getAbsoluteFile().getParent(), collector);
		collector.commit();
	}

	private void collect(File file, String base, FileRegisterSend collector)
	{
		if (file.isDirectory())
		{
			File[] list = file.listFiles();
			if (list != null)
			{
				Arrays.sort(list);
				for (File child : list)
					collect(child, base, collector);
			}
		}
		else if (file.isFile())
			collector.add(file.getAbsolutePath(), base == null ? "" : base);
	}

	private String contactName(int uid)
	{
		PeerNodeWrapper node = api.getNode(uid);
		return node != null ? node.getName() : "contact " + uid;
	}

	private static void notice(String message)
	{
		JOptionPane pane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE);
		JDialog dialog = pane.createDialog(null, "File Transfer");
		dialog.setModal(false);
		dialog.setVisible(true);
	}

	private void show(FileEvent event)
	{
		synchronized (events)
		{
			events.add(event);
		}
		final String name = contactName(event.getUID());
		SwingUtilities.invokeLater(() ->
		{
			if (window == null)
				window = new TransferWindow(this);
			window.add(event, name);
		});
	}

	/**
	 * Called by a FileEvent whenever it changes, from any thread.
	 */
	void eventChanged(final FileEvent event)
	{
		SwingUtilities.invokeLater(() ->
		{
			if (window != null)
				window.update(event);
			if (!event.isActive() && !event.finished)
			{
				event.finished = true;
				finish(event);
			}
		});
	}

	/**
	 * Tells the handler of an external transfer that it ended, and starts the next queued send.
	 */
	private void finish(FileEvent event)
	{
		ExternalFileHandler handler = event.handler;
		if (handler == null)
			return;
		if (!event.isOutgoing())
			handler.receiveComplete(event);
		else if (event.started)
		{
			handler.sendComplete(event);
			running.put(handler, running.get(handler) - 1);
			startQueued(handler);
		}
	}

	// ----- sending ------------------------------------------------------------------------

	/**
	 * entries: {absolute path, base folder}.
	 */
	void send(int uid, List<String[]> entries)
	{
		if (entries.isEmpty())
			return;
		PeerNodeWrapper node = api.getNode(uid);
		if (node == null)
		{
			notice("Contact " + uid + " is unknown; no files were sent.");
			return;
		}
		if (node.isQnextClient())
		{
			if (api.getBroadcastNode(uid) == null)
			{
				notice(node.getName() + " is offline; no files were sent.");
				return;
			}
			final List<FileEvent> batch = new ArrayList<FileEvent>();
			final List<String> paths = new ArrayList<String>();
			for (String[] entry : entries)
			{
				File file = new File(entry[0]);
				FileEvent event = new FileEvent(this, uid, true, file.getName(), file.length(), file.getAbsolutePath(), null, null, null, 2);
				batch.add(event);
				paths.add(relativePath(entry[0], entry[1]));
				show(event);
			}
			final String sendId = UUID.randomUUID().toString();
			Thread sender = new Thread(() ->
			{
				for (int i = 0; i < batch.size(); i++)
					sendNative(batch.get(i), sendId, paths.get(i));
			}, "File Transfer send");
			sender.setDaemon(true);
			sender.start();
			return;
		}
		final ExternalFileHandler handler = api.getFileHandler(uid);
		if (handler == null)
		{
			notice(node.getName() + " cannot receive files.");
			return;
		}
		for (String[] entry : entries)
		{
			File file = new File(entry[0]);
			if (!handler.isValidSend(uid, file.getName(), file.length()))
			{
				notice(file.getName() + " cannot be sent to " + node.getName() + ".");
				continue;
			}
			FileEvent event = new FileEvent(this, uid, true, file.getName(), file.length(), file.getAbsolutePath(), null, null, handler, 2);
			show(event);
			SwingUtilities.invokeLater(() ->
			{
				if (!queues.containsKey(handler))
				{
					queues.put(handler, new LinkedList<FileEvent>());
					running.put(handler, 0);
				}
				queues.get(handler).add(event);
				startQueued(handler);
			});
		}
	}

	/**
	 * On the Swing thread: hands queued sends to the handler while it has room.
	 */
	private void startQueued(ExternalFileHandler handler)
	{
		LinkedList<FileEvent> queue = queues.get(handler);
		while (!queue.isEmpty() && running.get(handler) < handler.getConcurrentSendLimit())
		{
			FileEvent event = queue.removeFirst();
			if (!event.isActive())
				continue;
			event.started = true;
			running.put(handler, running.get(handler) + 1);
			// On failure the handler sets status 10 itself, which finishes the event.
			handler.sendFile(event.getUID(), event);
		}
	}

	private static String relativePath(String path, String base)
	{
		File file = new File(path);
		if (base != null && base.length() > 0 && path.startsWith(base + File.separator))
			return path.substring(base.length() + 1).replace(File.separatorChar, '/');
		return file.getName();
	}

	private void sendNative(FileEvent event, String sendId, String path)
	{
		if (!event.isActive())
			return;
		int uid = event.getUID();
		long size = event.getSize();
		event.setStatus(4);
		try (InputStream in = new FileInputStream(event.getSendPath()))
		{
			byte[] buffer = new byte[CHUNK_SIZE];
			long offset = 0;
			do
			{
				if (!event.isActive())
				{
					// Cancelled here: tell the receiver, which drops the part it has.
					BroadcastNode peer = api.getBroadcastNode(uid);
					if (peer != null)
						peer.broadcast(new FileChunk(sendId, path, size, offset, null));
					return;
				}
				int read = in.read(buffer, 0, (int) Math.min(buffer.length, Math.max(0, size - offset)));
				if (read < 0)
					read = 0;
				BroadcastNode peer = api.getBroadcastNode(uid);
				if (peer == null)
				{
					event.setReason(5);
					event.setStatus(10);
					return;
				}
				peer.broadcast(new FileChunk(sendId, path, size, offset, peer.encryptToBytes(Arrays.copyOf(buffer, read))));
				offset += read;
				event.setProcessed(offset);
				if (read == 0 && offset < size)
					throw new IOException("The file became shorter while it was sent");
			}
			while (offset < size);
			event.setStatus(11);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (event.isActive())
			{
				event.setReason(0);
				event.setStatus(10);
			}
		}
	}

	// ----- receiving from native peers ----------------------------------------------------

	public boolean parseData(BroadcastNode sender, Object data)
	{
		if (!(data instanceof FileChunk))
			return false;
		FileChunk chunk = (FileChunk) data;
		int uid = sender.getActiveThreadID();
		String key = uid + "\n" + chunk.sendId + "\n" + chunk.relativePath;
		FileEvent event;
		File target;
		synchronized (receiving)
		{
			Object[] entry = receiving.get(key);
			if (entry == null)
			{
				if (chunk.data == null)
					return true;
				target = downloadTarget(chunk.relativePath);
				if (target == null)
				{
					System.err.println("File Transfer: refused the path " + chunk.relativePath);
					return true;
				}
				event = new FileEvent(this, uid, false, target.getName(), chunk.size, null, target.getAbsolutePath(), null, null, 5);
				entry = new Object[] { event, target, Long.valueOf(0) };
				receiving.put(key, entry);
				show(event);
			}
			event = (FileEvent) entry[0];
			target = (File) entry[1];
			try
			{
				if (chunk.data == null)
				{
					receiving.remove(key);
					target.delete();
					event.setReason(3);
					event.setStatus(10);
					return true;
				}
				byte[] bytes = sender.decryptToBytes(chunk.data);
				try (RandomAccessFile out = new RandomAccessFile(target, "rw"))
				{
					out.seek(chunk.offset);
					out.write(bytes);
				}
				long received = ((Long) entry[2]).longValue() + bytes.length;
				entry[2] = Long.valueOf(received);
				event.setProcessed(received);
				if (received >= chunk.size)
				{
					receiving.remove(key);
					event.setStatus(11);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				receiving.remove(key);
				event.setReason(0);
				event.setStatus(10);
			}
		}
		return true;
	}

	/**
	 * A native peer that went offline will send no more: its unfinished files end, and their
	 * parts are removed.
	 */
	public void nodeUpdate(int uid, boolean available)
	{
		if (available)
			return;
		synchronized (receiving)
		{
			for (String key : receiving.keySet().toArray(new String[0]))
			{
				if (!key.startsWith(uid + "\n"))
					continue;
				Object[] entry = receiving.remove(key);
				((File) entry[1]).delete();
				((FileEvent) entry[0]).setReason(5);
				((FileEvent) entry[0]).setStatus(10);
			}
		}
	}

	private File downloadsFolder()
	{
		return new File(api.getAccountPath() + "downloads");
	}

	/**
	 * A new file for relativePath inside the downloads folder ("name (2).ext" when the name is
	 * taken), its folders made; null when the path would leave the folder.
	 */
	private File downloadTarget(String relativePath)
	{
		try
		{
			File base = downloadsFolder().getCanonicalFile();
			File file = base;
			for (String part : relativePath.split("/"))
			{
				if (part.length() == 0 || part.equals(".") || part.equals(".."))
					continue;
				file = new File(file, part);
			}
			if (file.equals(base) || !file.getCanonicalPath().startsWith(base.getPath() + File.separator))
				return null;
			file.getParentFile().mkdirs();
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			String stem = dot > 0 ? name.substring(0, dot) : name;
			String extension = dot > 0 ? name.substring(dot) : "";
			for (int n = 2; !file.createNewFile(); n++)
				file = new File(file.getParentFile(), stem + " (" + n + ")" + extension);
			return file;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	// ----- external contacts --------------------------------------------------------------

	void addIncoming(PeerNodeWrapper contact, ExternalFileInvitation invitation)
	{
		int uid = contact.getUID();
		ExternalFileHandler handler = api.getFileHandler(uid);
		if (handler == null)
		{
			System.err.println("File Transfer: no file handler for " + contact.getName());
			return;
		}
		show(new FileEvent(this, uid, false, invitation.getDisplayName(), invitation.getSize(), null, new File(downloadsFolder(), invitation.getName()).getPath(), invitation, handler, 0));
	}

	void cancelIncoming(ExternalFileInvitation invitation)
	{
		for (FileEvent event : snapshot())
		{
			if (event.getExternalFileInvitation() == invitation && event.isActive())
			{
				event.setReason(3);
				event.setStatus(10);
			}
		}
	}

	FileEvent findEvent(int uid, String fileName, String path, boolean outgoing)
	{
		List<FileEvent> all = snapshot();
		for (int i = all.size() - 1; i >= 0; i--)
		{
			FileEvent event = all.get(i);
			String name = event.getExternalFileInvitation() != null ? event.getExternalFileInvitation().getName() : event.getFilename();
			String local = outgoing ? event.getSendPath() : event.getReceivePath();
			if (event.getUID() == uid && event.isOutgoing() == outgoing && event.isActive() && name.equals(fileName) && (path == null || path.equals(local)))
				return event;
		}
		return null;
	}

	private List<FileEvent> snapshot()
	{
		synchronized (events)
		{
			return new ArrayList<FileEvent>(events);
		}
	}

	/**
	 * The user accepts an offered file: it is saved in the folder they choose.
	 */
	void accept(FileEvent event, Component parent)
	{
		if (event.getStatus() != 0)
			return;
		File folder = new File(event.getReceivePath()).getParentFile();
		folder.mkdirs();
		JFileChooser chooser = new JFileChooser(folder);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setSelectedFile(folder);
		chooser.setDialogTitle("Save " + event.getFilename() + " in");
		if (chooser.showDialog(parent, "Save here") != JFileChooser.APPROVE_OPTION || event.getStatus() != 0)
			return;
		event.setReceivePath(new File(chooser.getSelectedFile(), event.getExternalFileInvitation().getName()).getAbsolutePath());
		event.handler.acceptReceiveFile(event.getUID(), event, false, false);
	}

	void decline(FileEvent event)
	{
		if (event.getStatus() == 0)
			event.handler.declineReceiveFile(event.getUID(), event);
	}

	void cancel(FileEvent event)
	{
		if (!event.isActive())
			return;
		if (event.handler == null)
		{
			// A native send stops at its next piece and tells the receiver.
			event.setReason(7);
			event.setStatus(10);
		}
		else if (!event.isOutgoing())
			event.handler.cancelReceiveFile(event.getUID(), event);
		else
		{
			// Ended first, so that the session's own cancel events are ignored.
			event.setReason(7);
			event.setStatus(10);
			event.handler.queuedSendCancelled(event.getUID(), event, event.getSize());
		}
	}
}
