// Stand-in for the host client's skin engine: a JSplitPane that is a skin widget; the skin view gives its orientation and two sides.
package com.qnext.skin;

import javax.swing.JSplitPane;
import javax.swing.JComponent;

public class InstanceSplitter extends JSplitPane implements InstanceQuery
{
	public InstanceSplitter()
	{
		super(JSplitPane.VERTICAL_SPLIT);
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
