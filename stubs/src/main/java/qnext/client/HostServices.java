// Stand-in for the host client's services behind PeerMenuAPI: content shares, links, avatars, games and the other plug-ins.
package qnext.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import com.qnext.utility.ImageTools;

import qnext.client.events.PeerDescriptionEvent;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.implement.PeerService;
import qnext.peernode.transfer.TransferNode;
import qnext.peernode.video.VideoConferenceNode;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

public class HostServices
{
	/** Share templates: key, what is shared, the folder under the home folder offered first. */
	private static final String[][] TEMPLATES = { { "PLJBSRV", "music", "Music" }, { "PLPHTSRV", "photos", "Pictures" }, { "PLFTSRV", "files", "Documents" } };
	private static final String[] GAMES = { "Chess", "Checkers", "Backgammon" };

	private final PeerMenuAPI api;
	private final Map<String, PeerService> services = new HashMap<String, PeerService>();
	private final Map<String, PeerConfiguration> templateConfigurations = new HashMap<String, PeerConfiguration>();
	private final DefaultListModel<Share> shares = new DefaultListModel<Share>();
	private final Map<Integer, Icon> placeholders = new HashMap<Integer, Icon>();
	private final TransferNode transferNode = new TransferNode();
	private final VideoConferenceNode videoNode = new VideoConferenceNode();
	private JComponent shareList = null;

	public HostServices(PeerMenuAPI api)
	{
		this.api = api;
		for (String[] template : TEMPLATES)
			services.put(template[0], new PeerService(template[0]));
		transferNode.setPeerMenuAPI(api);
		videoNode.setPeerMenuAPI(api);
	}

	private static void notice(String title, String message)
	{
		JDialog dialog = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE).createDialog(null, title);
		dialog.setModal(false);
		dialog.setVisible(true);
	}

	private String contactName(int uid)
	{
		PeerNodeWrapper node = api.getNode(uid);
		return node != null ? node.getName() : "contact " + uid;
	}

	/**
	 * The plug-ins other than the IM one: "File Transfer" and "Video Conference"; else null.
	 */
	public PeerNodeMenu getPlugin(String name)
	{
		if (transferNode.getName().equals(name))
			return transferNode;
		if (videoNode.getName().equals(name))
			return videoNode;
		return null;
	}

	// ----- content shares -----------------------------------------------------------------

	private static String[] template(Object id)
	{
		for (String[] template : TEMPLATES)
			if (template[0].equals(id))
				return template;
		return null;
	}

	private static PeerConfiguration newConfiguration(String[] template)
	{
		File home = new File(System.getProperty("user.home"));
		File folder = new File(home, template[2]);
		return new PeerConfiguration(template[1], folder.isDirectory() ? folder : home);
	}

	public PeerService getTemplateService(String key)
	{
		return services.get(key);
	}

	public PeerConfiguration getTemplateConfiguration(Object id)
	{
		String[] template = template(id);
		if (template == null)
			return null;
		if (!templateConfigurations.containsKey(template[0]))
			templateConfigurations.put(template[0], newConfiguration(template));
		return templateConfigurations.get(template[0]);
	}

	public PeerConfiguration createConfiguration(Object id)
	{
		String[] template = template(id);
		return template == null ? null : newConfiguration(template);
	}

	/**
	 * Records a share of the folder in data for the contacts uids, under the folder's name
	 * (made unique), and lists it.
	 */
	public void createIZone(PeerService service, Object data, int[] uids)
	{
		String[] template = template(service.getConfigurationIdentification());
		if (template == null || !(data instanceof File) || !((File) data).isDirectory())
		{
			notice("Share", "Choose an existing folder to share; nothing was shared.");
			return;
		}
		File folder = (File) data;
		String base = folder.getName().length() > 0 ? folder.getName() : folder.getPath();
		String name = base;
		for (int n = 2; findShare(name) != null; n++)
			name = base + " " + n;
		String[] names = new String[uids.length];
		for (int i = 0; i < uids.length; i++)
			names[i] = contactName(uids[i]);
		shares.addElement(new Share(name, template[1], folder, names));
	}

	private Share findShare(String name)
	{
		for (int i = 0; i < shares.size(); i++)
			if (shares.get(i).name.equals(name))
				return shares.get(i);
		return null;
	}

	/**
	 * Opens the share of that name (what QNURL.paramDecode gives for a qn:// link).
	 */
	public void connectToZone(String name)
	{
		Share share = findShare(name);
		if (share == null)
		{
			notice("Share", "There is no share named \"" + name + "\".");
			return;
		}
		String[] files = share.folder.list();
		if (files == null)
			files = new String[0];
		Arrays.sort(files);
		JPanel panel = new JPanel(new BorderLayout(0, 6));
		panel.add(new JLabel("<html>" + share.kind + " in " + share.folder + "<br>shared with " + String.join(", ", share.contacts) + "<br>link: " + share.link() + "</html>"), BorderLayout.NORTH);
		JScrollPane list = new JScrollPane(new JList<String>(files));
		list.setPreferredSize(new Dimension(320, 200));
		panel.add(list, BorderLayout.CENTER);
		JDialog dialog = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE).createDialog(null, "Share " + share.name);
		dialog.setModal(false);
		dialog.setVisible(true);
	}

	/**
	 * The list of shares made, for the host's main window; a double click opens one.
	 */
	public JComponent getShareList()
	{
		if (shareList == null)
		{
			final JList<Share> list = new JList<Share>(shares);
			list.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					if (e.getClickCount() == 2 && list.getSelectedValue() != null)
						connectToZone(list.getSelectedValue().name);
				}
			});
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(new JLabel("Shares"), BorderLayout.NORTH);
			panel.add(new JScrollPane(list), BorderLayout.CENTER);
			shareList = panel;
		}
		return shareList;
	}

	private static final class Share
	{
		final String name;
		final String kind;
		final File folder;
		final String[] contacts;

		Share(String name, String kind, File folder, String[] contacts)
		{
			this.name = name;
			this.kind = kind;
			this.folder = folder;
			this.contacts = contacts;
		}

		String link()
		{
			return "qn://" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
		}

		public String toString()
		{
			return name + " (" + kind + ", with " + String.join(", ", contacts) + ") " + link();
		}
	}

	// ----- links and games ----------------------------------------------------------------

	/**
	 * Opens url in the desktop's browser ("www." links as http); says so when there is none.
	 */
	public void activateBrowser(String url)
	{
		String target = url.toLowerCase().startsWith("www.") ? "http://" + url : url;
		try
		{
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				Desktop.getDesktop().browse(new URI(target));
				return;
			}
			notice("Link", "This desktop has no browser to open " + url + ".");
		}
		catch (Exception e)
		{
			notice("Link", "Could not open " + url + ": " + e.getMessage());
		}
	}

	/**
	 * A menu of games under anchor; choosing one says which game was asked for, with whom.
	 */
	public void showGameMenu(JComponent anchor, final int uid)
	{
		JPopupMenu menu = new JPopupMenu();
		for (final String game : GAMES)
		{
			JMenuItem item = new JMenuItem(game);
			item.addActionListener(e -> notice(game + " with " + contactName(uid), game + " with " + contactName(uid) + " (uid " + uid + ") was asked for.\nGames are not part of this stand-in."));
			menu.add(item);
		}
		menu.show(anchor, 0, anchor.getHeight());
	}

	// ----- avatars ------------------------------------------------------------------------

	/**
	 * The box an avatar of a size class fits in: 1 small, 2 medium, 3 the chat window's 120x96.
	 */
	private static Dimension box(int size)
	{
		if (size <= 1)
			return new Dimension(32, 32);
		if (size == 2)
			return new Dimension(64, 64);
		return new Dimension(120, 96);
	}

	/**
	 * The local user's picture file ("avatar.<ext>" in the user's folder), or null.
	 */
	private File avatarFile()
	{
		File[] files = new File(api.getAccountPath()).listFiles((dir, name) -> name.startsWith("avatar."));
		return files != null && files.length > 0 ? files[0] : null;
	}

	/**
	 * The local user's picture fitted to the size class; a contact has none, so for them (and for
	 * a user without one) the blank placeholder when useDefault is set, else null.
	 */
	public Icon getPeerAvatar(int uid, int size, boolean useDefault)
	{
		File file = uid == api.getClientThreadID() ? avatarFile() : null;
		if (file != null)
		{
			try
			{
				Image image = Toolkit.getDefaultToolkit().createImage(Files.readAllBytes(file.toPath()));
				ImageIcon icon = new ImageIcon(image);
				if (icon.getIconWidth() > 0)
				{
					Dimension box = box(size);
					Dimension fit = ImageTools.calculateImageBestFit(icon.getIconWidth(), icon.getIconHeight(), box.width, box.height);
					if (fit.width == icon.getIconWidth() && fit.height == icon.getIconHeight())
						return icon;
					return new ImageIcon(image.getScaledInstance(fit.width, fit.height, Image.SCALE_SMOOTH));
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return useDefault ? placeholder(size) : null;
	}

	private Icon placeholder(int size)
	{
		Dimension box = box(size);
		Icon icon = placeholders.get(box.width);
		if (icon == null)
		{
			BufferedImage image = new BufferedImage(box.width, box.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(0xE8E8E8));
			g.fillRect(0, 0, box.width, box.height);
			g.setColor(new Color(0xB0B0B0));
			g.drawRect(0, 0, box.width - 1, box.height - 1);
			g.dispose();
			icon = new ImageIcon(image);
			placeholders.put(box.width, icon);
		}
		return icon;
	}

	/**
	 * Copies the image file into the user's folder as the user's picture, and tells the windows.
	 */
	public void setLocalAvatar(File file) throws Exception
	{
		if (ImageIO.read(file) == null)
			throw new IOException(file + " is not an image this client can read");
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String extension = dot >= 0 ? name.substring(dot).toLowerCase() : ".img";
		File folder = new File(api.getAccountPath());
		folder.mkdirs();
		File target = new File(folder, "avatar" + extension);
		Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		File[] old = folder.listFiles((dir, n) -> n.startsWith("avatar.") && !n.equals(target.getName()));
		if (old != null)
			for (File f : old)
				f.delete();
		api.postEvent(new PeerDescriptionEvent(api.getClientThreadID()));
	}
}
