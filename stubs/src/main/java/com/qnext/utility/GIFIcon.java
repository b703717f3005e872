// Stand-in for the host client's image icon: an ImageIcon (GIF, PNG, JPEG) that can also paint scaled.
package com.qnext.utility;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;

public class GIFIcon extends ImageIcon
{
	/**
	 * Paints the image scaled to width x height with its top-left corner at (x, y); an animated
	 * image repaints through observer. areaX and areaY are not needed for that (the avatar panel
	 * passes x and y again).
	 */
	public void paintIcon(Component c, Graphics g, int x, int y, ImageObserver observer, int areaX, int areaY, int width, int height)
	{
		g.drawImage(getImage(), x, y, width, height, observer == null ? c : observer);
	}
}
