// Stand-in for the host client's skin engine: tooltips in the skin's tooltip colour.
package com.qnext.skin;

import javax.swing.JComponent;
import javax.swing.JToolTip;

public class InstanceToolBox
{
	public static JToolTip createToolTip(JComponent component)
	{
		JToolTip tip = new JToolTip();
		tip.setComponent(component);
		return tip;
	}

	public static JToolTip setToolTip(Skin skin, JToolTip tip)
	{
		tip.setBackground(skin.resolveColor("Tooltip.Background", tip.getBackground()));
		return tip;
	}
}
