// Stand-in for the host client's skin engine: the skin part behind a button, which cuts its icon into a strip of state images.
package com.qnext.skin;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class FrameButton
{
	private final JButton button;

	FrameButton(JButton button)
	{
		this.button = button;
	}

	/**
	 * The button's icon is a strip of the given number of equal frames; states[0..3] pick the frame shown
	 * normally, rolled over, pressed and disabled. For example (2, {0,0,0,1}) uses the second frame only when
	 * the button is disabled.
	 */
	public void setIcon(int frames, int[] states)
	{
		Icon icon = button.getIcon();
		if (icon == null || frames < 1)
			return;
		int width = Math.max(1, icon.getIconWidth() / frames);
		int height = Math.max(1, icon.getIconHeight());
		ImageIcon[] cut = new ImageIcon[frames];
		for (int i = 0; i < frames; i++)
		{
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics g = image.createGraphics();
			icon.paintIcon(button, g, -i * width, 0);
			g.dispose();
			cut[i] = new ImageIcon(image);
		}
		button.setIcon(cut[states[0]]);
		button.setRolloverIcon(cut[states[1]]);
		button.setPressedIcon(cut[states[2]]);
		button.setDisabledIcon(cut[states[3]]);
	}
}
