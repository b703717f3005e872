// Stand-in for the host client's skin engine: a JButton that is a skin widget.
package com.qnext.skin;

import javax.swing.JButton;
import javax.swing.JComponent;

public class InstanceButton extends JButton implements InstanceQuery
{
	private FrameButton frame;

	public Object getFrameComponent()
	{
		if (frame == null)
			frame = new FrameButton(this);
		return frame;
	}

	public JComponent getBaseComponent()
	{
		return this;
	}

	public ComponentBounds getComponentBounds()
	{
		return ComponentBounds.of(this);
	}
}
