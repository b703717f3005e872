// Stand-in for the host client's skin engine: a skinned application window built from a skin frame; tells its SkinFrameListeners when it shows, hides or is iconified.
package com.qnext.skin;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SkinApplication extends SkinFrame
{
	private final List<SkinFrameListener> listeners = new CopyOnWriteArrayList<SkinFrameListener>();

	public SkinApplication()
	{
		frame.addComponentListener(new ComponentAdapter()
		{
			public void componentShown(ComponentEvent e)
			{
				for (SkinFrameListener l : listeners)
					l.windowShown();
			}

			public void componentHidden(ComponentEvent e)
			{
				for (SkinFrameListener l : listeners)
					l.windowHidden();
			}
		});
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowIconified(WindowEvent e)
			{
				for (SkinFrameListener l : listeners)
				{
					l.windowHide();
					l.windowHidden();
				}
			}

			public void windowDeiconified(WindowEvent e)
			{
				for (SkinFrameListener l : listeners)
				{
					l.windowShow();
					l.windowShown();
				}
			}
		});
	}

	boolean aboutToChange(boolean visible)
	{
		boolean go = true;
		for (SkinFrameListener l : listeners)
			go &= visible ? l.windowShow() : l.windowHide();
		return go;
	}

	/** Builds the named skin frame into this window; owner (an ApplicationCallback) gets the actions; pack sizes the window to it, center centres it on the screen. */
	public void initializeSkin(Skin skin, Object owner, String frameName, boolean pack, boolean center)
	{
		this.skin = skin;
		frame.setTitle(skin.build(frameName, content, owner));
		if (pack)
			frame.pack();
		if (center)
			frame.setLocationRelativeTo(null);
	}

	public void addSkinFrameListener(SkinFrameListener listener)
	{
		listeners.add(listener);
	}

	public void removeSkinFrameListener(SkinFrameListener listener)
	{
		listeners.remove(listener);
	}

	public int getWindowState()
	{
		return frame.getExtendedState();
	}

	public boolean isActive()
	{
		return frame.isActive();
	}

	public boolean isVisible()
	{
		return frame.isVisible();
	}

	public String getTitle()
	{
		return frame.getTitle();
	}

	public Component getFocusOwner()
	{
		return frame.getFocusOwner();
	}

	public void dispose()
	{
		frame.dispose();
	}
}
