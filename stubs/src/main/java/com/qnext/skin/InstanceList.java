// Stand-in for the host client's skin engine: a JList that is a skin widget (the skin view puts it in a scroll pane).
package com.qnext.skin;

import javax.swing.JList;
import javax.swing.JComponent;

public class InstanceList extends JList<Object> implements InstanceQuery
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
