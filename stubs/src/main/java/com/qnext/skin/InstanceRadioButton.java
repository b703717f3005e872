// Stand-in for the host client's skin engine: a JRadioButton that is a skin widget.
package com.qnext.skin;

import javax.swing.JRadioButton;
import javax.swing.JComponent;

public class InstanceRadioButton extends JRadioButton implements InstanceQuery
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
