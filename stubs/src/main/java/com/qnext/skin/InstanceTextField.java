// Stand-in for the host client's skin engine: a JTextField that is a skin widget.
package com.qnext.skin;

import javax.swing.JTextField;
import javax.swing.JComponent;

public class InstanceTextField extends JTextField implements InstanceQuery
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
