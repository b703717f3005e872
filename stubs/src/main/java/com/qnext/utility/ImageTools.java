// Stand-in for the host client's image helpers: best-fit scaling and image file recognition.
package com.qnext.utility;

import java.awt.Dimension;

import javax.imageio.ImageIO;

public class ImageTools
{
	/**
	 * Scales (width, height) keeping the aspect ratio so that it fits in maxWidth x maxHeight.
	 * An image that already fits keeps its size.
	 */
	public static Dimension calculateImageBestFit(int width, int height, int maxWidth, int maxHeight)
	{
		if (width <= 0 || height <= 0)
			return new Dimension(Math.max(width, 0), Math.max(height, 0));
		if (width <= maxWidth && height <= maxHeight)
			return new Dimension(width, height);
		double scale = Math.min((double) maxWidth / width, (double) maxHeight / height);
		return new Dimension(Math.max(1, (int) Math.round(width * scale)), Math.max(1, (int) Math.round(height * scale)));
	}

	/**
	 * True when the JDK can read images with this file extension (with or without the dot).
	 */
	public static boolean isImageFile(String extension)
	{
		if (extension == null)
			return false;
		String suffix = extension.startsWith(".") ? extension.substring(1) : extension;
		if (suffix.length() == 0)
			return false;
		for (String known : ImageIO.getReaderFileSuffixes())
		{
			if (known.equalsIgnoreCase(suffix))
				return true;
		}
		return false;
	}
}
