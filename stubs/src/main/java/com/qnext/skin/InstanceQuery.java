// Stand-in for the host client's skin engine: the common handle of every skin widget.
package com.qnext.skin;

import javax.swing.JComponent;

public interface InstanceQuery
{
	/** The Swing component to use for focus, enabling, visibility and listeners. */
	JComponent getBaseComponent();

	/** The widget's position rule inside an overlay panel. */
	ComponentBounds getComponentBounds();
}
