// Stand-in for the host client's skin engine: the skin part behind a check box; its base image is the box the look and feel draws.
package com.qnext.skin;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

public class ComponentCheckBox
{
	private final JCheckBox box;

	ComponentCheckBox(JCheckBox box)
	{
		this.box = box;
	}

	public ImageIcon getBaseImage()
	{
		Icon icon = box.getIcon() != null ? box.getIcon() : UIManager.getIcon("CheckBox.icon");
		if (icon == null)
			return Skin.findImage("CheckBox");
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.createGraphics();
		icon.paintIcon(box, g, 0, 0);
		g.dispose();
		return new ImageIcon(image);
	}
}
