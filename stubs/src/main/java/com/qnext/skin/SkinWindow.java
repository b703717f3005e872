// Stand-in for the host client's skin engine: the base of the skinned windows, a Swing window with a skin and a skin content pane.
package com.qnext.skin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;

public abstract class SkinWindow
{
	Skin skin;
	final ContentPane content = new ContentPane();

	public abstract Window getWindow();

	public Skin getSkin()
	{
		return skin != null ? skin : Skin.current;
	}

	public ContentPane getSkinContentPane()
	{
		return content;
	}

	/** relayout: lays the whole window out again (sizes of parts changed); grow: enlarges it to its preferred size if smaller. */
	public static void updateSizedWindow(SkinWindow window, boolean relayout, boolean grow)
	{
		Window w = window.getWindow();
		if (relayout)
		{
			invalidateAll(w);
			w.validate();
		}
		if (grow)
		{
			Dimension want = w.getPreferredSize();
			Dimension size = w.getSize();
			if (want.width > size.width || want.height > size.height)
				w.setSize(Math.max(want.width, size.width), Math.max(want.height, size.height));
		}
	}

	private static void invalidateAll(Container container)
	{
		container.invalidate();
		for (Component c : container.getComponents())
			if (c instanceof Container)
				invalidateAll((Container) c);
	}
}
