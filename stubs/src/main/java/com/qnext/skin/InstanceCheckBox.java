// Stand-in for the host client's skin engine: a JCheckBox that is a skin widget.
package com.qnext.skin;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class InstanceCheckBox extends JCheckBox implements InstanceQuery
{
	private ComponentCheckBox template;

	public Object getComponentTemplate()
	{
		if (template == null)
			template = new ComponentCheckBox(this);
		return template;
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
