// Stand-in for the host client's skin engine: a JTable that is a skin widget (the skin view puts it in a scroll pane).
package com.qnext.skin;

import javax.swing.JTable;
import javax.swing.JComponent;

public class InstanceTable extends JTable implements InstanceQuery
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
