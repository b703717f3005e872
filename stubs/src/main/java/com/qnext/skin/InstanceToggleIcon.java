// Stand-in for the host client's skin engine: a JToggleButton that is a skin widget.
package com.qnext.skin;

import javax.swing.JToggleButton;
import javax.swing.JComponent;

public class InstanceToggleIcon extends JToggleButton implements InstanceQuery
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
