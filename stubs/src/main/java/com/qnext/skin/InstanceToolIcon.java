// Stand-in for the host client's skin engine: a small JButton that is a skin widget, highlighted while something is dragged over it.
package com.qnext.skin;

import javax.swing.JButton;
import javax.swing.JComponent;

public class InstanceToolIcon extends JButton implements InstanceQuery
{
	/** Back to the normal look. */
	public void resetState()
	{
		getModel().setArmed(false);
		getModel().setPressed(false);
		getModel().setRollover(false);
	}

	/** Shows the icon as rolled over and/or pressed, e.g. (true, false) while a drop target. */
	public void setStates(boolean rollover, boolean pressed)
	{
		getModel().setRollover(rollover);
		getModel().setPressed(pressed);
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
