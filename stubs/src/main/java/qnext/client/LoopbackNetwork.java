// Stand-in for the host client's peer network: each program listens on its own loopback port, polls its peers' ports and sends them serialized objects.
package qnext.client;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import qnext.services.api.BroadcastNode;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

public class LoopbackNetwork
{
	private static final int POLL_MS = 2000;

	private final PeerMenuAPI api;
	private final ServerSocket server;
	private volatile boolean running = true;
	private Thread accept = null;

	/**
	 * Takes the user's port on the loopback address (fails when another program has it).
	 */
	public LoopbackNetwork(PeerMenuAPI api) throws IOException
	{
		this.api = api;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), api.getClientThreadID()));
	}

	/**
	 * Starts taking data from peers and polling whether they answer.
	 */
	public void start()
	{
		accept = new Thread(this::acceptLoop, "loopback accept " + api.getClientThreadID());
		accept.setDaemon(true);
		accept.start();
		Thread poll = new Thread(this::pollLoop, "loopback poll " + api.getClientThreadID());
		poll.setDaemon(true);
		poll.start();
	}

	/**
	 * Frees the port (returns once it is free).
	 */
	public void stop()
	{
		running = false;
		try
		{
			server.close();
			if (accept != null)
				accept.join(2000);
		}
		catch (Exception e)
		{
		}
	}

	private void acceptLoop()
	{
		while (running)
		{
			try
			{
				// One at a time, so packets are handed on in the order they arrive.
				receive(server.accept());
			}
			catch (IOException e)
			{
				if (running)
					e.printStackTrace();
			}
		}
	}

	/**
	 * One packet per connection: {sender name, sender port, data, sender's presence}; data null is a poll.
	 */
	private void receive(Socket socket)
	{
		try (Socket s = socket)
		{
			s.setSoTimeout(10000);
			Object[] packet = (Object[]) new ObjectInputStream(s.getInputStream()).readObject();
			if (running)
				api.peerState(((Integer) packet[1]).intValue(), ((Integer) packet[3]).intValue());
			if (running && packet[2] != null)
				api.receive((String) packet[0], ((Integer) packet[1]).intValue(), packet[2]);
		}
		catch (Exception e)
		{
			if (running)
				e.printStackTrace();
		}
	}

	private void pollLoop()
	{
		while (running)
		{
			PeerNodeWrapper[] peers = api.getNativeNodes();
			for (int i = 0; i < peers.length && running; i++)
			{
				boolean up;
				try
				{
					send(peers[i].getUID(), null);
					up = true;
				}
				catch (IOException e)
				{
					up = false;
				}
				if (up != peers[i].isOnline())
					api.presenceChanged(peers[i], up);
				else if (up && api.hasPending(peers[i].getUID()))
				{
					final int uid = peers[i].getUID();
					javax.swing.SwingUtilities.invokeLater(() -> api.deliverPending(uid));
				}
			}
			try
			{
				Thread.sleep(POLL_MS);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	private void send(int port, Object data) throws IOException
	{
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1000);
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(new Object[] { api.getClientName(), api.getClientThreadID(), data, api.getGlobalState() });
			out.flush();
		}
	}

	/**
	 * The channel to the peer at port (its uid).
	 */
	public BroadcastNode channel(int port)
	{
		return new Channel(port);
	}

	private class Channel implements BroadcastNode
	{
		private final int peer;

		Channel(int peer)
		{
			this.peer = peer;
		}

		public void broadcast(Object data) throws Exception
		{
			send(peer, data);
		}

		/**
		 * AES with a key both ends derive from their two ports; a random IV leads the result.
		 */
		public byte[] encryptToBytes(byte[] data) throws Exception
		{
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(data);
			byte[] result = Arrays.copyOf(iv, 16 + body.length);
			System.arraycopy(body, 0, result, 16, body.length);
			return result;
		}

		public byte[] decryptToBytes(byte[] data) throws Exception
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, 16));
			return cipher.doFinal(data, 16, data.length - 16);
		}

		private SecretKeySpec key() throws Exception
		{
			int own = api.getClientThreadID();
			String pair = "loopback-peer:" + Math.min(own, peer) + ":" + Math.max(own, peer);
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(pair.getBytes(StandardCharsets.UTF_8));
			return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		}

		public int getActiveThreadID()
		{
			return peer;
		}
	}
}
