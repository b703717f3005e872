/*
 * Shows one contact's avatar centred in a 120 by 96 box inside a skin panel and sends mouse
 * gestures on it to the peer API. The peer id is fixed when the panel is built: the client thread
 * id for the user's own avatar, otherwise the window's peer uid. That id keys the tooltip, the
 * properties dialog and the contact popup. Only the local panel takes dropped avatar files.
 */
package qnext.peernode.message;

import com.qnext.skin.InstancePanel;
import com.qnext.skin.InstanceToolBox;
import com.qnext.skin.SkinWindow;
import com.qnext.utility.GIFIcon;
import com.qnext.utility.ImageTools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * A straight up panel for Peer Node to Node avatars.
 */
public final class AvatarPanel extends JPanel implements MouseListener
{
	private InstantMessageContactPane window;
	private Icon icon = null;
	private int peerId;

	public AvatarPanel(InstantMessageContactPane window, InstancePanel iPanel, boolean isLocal)
	{
		super();

		this.window = window;
		this.peerId = isLocal ? window.getPeerApi().getClientThreadID() : window.getPeerUid();

		iPanel.setLayout(new BorderLayout());
		iPanel.add(this, BorderLayout.CENTER);
		setOpaque(false);

		// Registration makes Swing call getToolTipText on hover, which asks the peer API each
		// time; setToolTipText is left empty so no fixed text can replace it.
		ToolTipManager.sharedInstance().registerComponent(this);
		addMouseListener(this);

		if (isLocal)
		{
			setDropTarget(new AvatarDropTarget(window));
		}
	}

	public JToolTip createToolTip()
	{
		return InstanceToolBox.setToolTip(window.getSkinApplication().getSkin(), InstanceToolBox.createToolTip(this));
	}

	public void setToolTipText(String text)
	{
	}

	public String getToolTipText()
	{
		return window.getPeerApi().getPeerToolTip(peerId);
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	/**
	 * Both press and release check for the popup, since platforms differ on which of the two
	 * events is the popup trigger.
	 */
	public void mousePressed(MouseEvent e)
	{
		handlePopup(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		handlePopup(e);
	}

	public void mouseClicked(MouseEvent e)
	{
		if (SwingUtilities.isLeftMouseButton(e))
		{
			if (e.getClickCount() == 2)
			{
				window.getPeerApi().showPeerProperties(peerId);
			}
		}
	}

	private void handlePopup(MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			// show the popup menu...
			window.getPeerApi().performContactPopup(null, peerId, e);
		}
	}

	/**
	 * paintComponent reads icon without a null check, so an icon must be set here before the panel
	 * is first painted.
	 */
	public void setAvatarIcon(Icon icon)
	{
		this.icon = icon;

		int width = icon.getIconWidth();
		int height = icon.getIconHeight();

		// Only GIF icons are scaled to the best fit within 120 by 96; other icons keep their own
		// size.
		if (icon instanceof GIFIcon)
		{
			Dimension ourAvatar = ImageTools.calculateImageBestFit(width, height, 120, 96);
			width = ourAvatar.width;
			height = ourAvatar.height;
		}

		// The preferred size goes on the parent, the skin panel the constructor added this panel
		// to, and the skin window is then updated so it can resize around the avatar.
		this.getParent().setPreferredSize(new Dimension(width, height));
		SkinWindow.updateSizedWindow(window.getSkinApplication(), true, true);
	}

	public void paintComponent(Graphics g)
	{
		int width = icon.getIconWidth();
		int height = icon.getIconHeight();

		if (icon instanceof GIFIcon)
		{
			Dimension ourAvatar = ImageTools.calculateImageBestFit(width, height, 120, 96);
			width = ourAvatar.width;
			height = ourAvatar.height;
		}

		Rectangle r = getBounds();

		// The box is centred in the bounds and the image in the box; e.g. bounds 200 by 150 and a
		// 60 by 40 image give the box at (40, 27) and the image at (70, 55).
		int boxX = (r.width - 120) / 2;
		int boxY = (r.height - 96) / 2;

		int imgX = boxX + (120 - width) / 2;
		int imgY = boxY + (96 - height) / 2;

		if (icon instanceof GIFIcon)
		{
			GIFIcon gif = (GIFIcon)icon;
			// The GIF's own paint method receives the fitted width and height; plain icons are
			// painted at their natural size.
			gif.paintIcon(this, g, imgX, imgY, this, imgX, imgY, width, height);
		}
		else
		{
			icon.paintIcon(this, g, imgX, imgY);
		}
	}
}
