// Stand-in for the host client's skin engine: a JPasswordField that is a skin widget.
package com.qnext.skin;

import javax.swing.JPasswordField;
import javax.swing.JComponent;

public class InstancePassword extends JPasswordField implements InstanceQuery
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
