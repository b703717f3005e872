// Stand-in for the host client's skin engine: a JComboBox that is a skin widget.
package com.qnext.skin;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class InstanceComboBox extends JComboBox<Object> implements InstanceQuery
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
