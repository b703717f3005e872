// Stand-in for the host client's skin engine: a skinned top-level frame, a JFrame (not yet shown) whose content is a skin content pane.
package com.qnext.skin;

import java.awt.Window;

import javax.swing.JFrame;

public class SkinFrame extends SkinWindow
{
	final JFrame frame;

	public SkinFrame()
	{
		frame = new JFrame()
		{
			public void setVisible(boolean visible)
			{
				if (visible != isVisible() && !aboutToChange(visible))
					return;
				super.setVisible(visible);
			}
		};
		frame.setContentPane(content);
	}

	/** Called before the frame shows or hides; false cancels. */
	boolean aboutToChange(boolean visible)
	{
		return true;
	}

	public JFrame getFrame()
	{
		return frame;
	}

	public Window getWindow()
	{
		return frame;
	}
}
