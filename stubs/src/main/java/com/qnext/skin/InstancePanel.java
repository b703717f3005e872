// Stand-in for the host client's skin engine: a JPanel that is a skin widget; an overlay panel lets its floating children paint over the base one.
package com.qnext.skin;

import javax.swing.JPanel;
import javax.swing.JComponent;

public class InstancePanel extends JPanel implements InstanceQuery
{
	public boolean isOptimizedDrawingEnabled()
	{
		return !(getLayout() instanceof ComponentBounds.Overlay);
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
