// Stand-in for the host client's skin engine: a JLabel showing an image, a skin widget.
package com.qnext.skin;

import javax.swing.JLabel;
import javax.swing.JComponent;

public class InstanceImage extends JLabel implements InstanceQuery
{
	public JComponent getBaseComponent()
	{
		return this;
	}

	public ComponentBounds getComponentBounds()
	{
		return ComponentBounds.of(this);
	}
}
