// Stand-in for the host client's skin engine: a sub-menu built from a skin menu id.
package com.qnext.skin;

import javax.swing.JMenu;

public class InstanceMenu extends JMenu
{
	InstanceMenu(String text)
	{
		super(text);
	}
}
