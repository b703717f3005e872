// Stand-in for the host client's skin engine: a menu item with its skin menu id; only items the skin marks as checks show and toggle a check mark.
package com.qnext.skin;

import javax.swing.DefaultButtonModel;
import javax.swing.JCheckBoxMenuItem;

public class InstanceMenuItem extends JCheckBoxMenuItem
{
	final int id;
	private boolean check;

	InstanceMenuItem(String text, int id, boolean check)
	{
		super(text);
		this.id = id;
		this.check = check;
		if (check)
			updateUI();
		else
			setModel(new DefaultButtonModel());
	}

	/** An item that is not a check looks like a plain menu item. */
	public String getUIClassID()
	{
		return check ? super.getUIClassID() : "MenuItemUI";
	}
}
