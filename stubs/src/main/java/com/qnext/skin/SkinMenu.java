// Stand-in for the host client's skin engine: builds menu items and menus from the menu ids of the skin views.
package com.qnext.skin;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

public class SkinMenu
{
	private final Skin skin;

	SkinMenu(Skin skin)
	{
		this.skin = skin;
	}

	/** text "???" (or null) takes the label of the menu id; the item is appended to parent and reports itemId. */
	public InstanceMenuItem constructMenuItem(String menuId, String text, ActionListener listener, JComponent parent, int itemId)
	{
		InstanceMenuItem item = new InstanceMenuItem(label(menuId, text), itemId, skin.isCheckMenu(menuId));
		if (listener != null)
			item.addActionListener(listener);
		if (parent != null)
			parent.add(item);
		return item;
	}

	public InstanceMenu constructMenu(String menuId, String text)
	{
		return new InstanceMenu(label(menuId, text));
	}

	public void addSeparator(JComponent menu)
	{
		if (menu instanceof JMenu)
			((JMenu) menu).addSeparator();
		else if (menu instanceof JPopupMenu)
			((JPopupMenu) menu).addSeparator();
		else
			menu.add(new JSeparator());
	}

	public void initializePopup(SkinPopupMenu popup)
	{
		popup.setBorder(BorderFactory.createLineBorder(skin.resolveColor("Menu.Border", Color.GRAY)));
	}

	public int countMenuItems(SkinPopupMenu popup)
	{
		int count = 0;
		for (Component c : popup.getComponents())
			if (c instanceof JMenuItem)
				count++;
		return count;
	}

	public int getMenuItemID(InstanceMenuItem item)
	{
		return item.id;
	}

	private String label(String menuId, String text)
	{
		return text == null || text.equals("???") ? skin.menuText(menuId) : text;
	}
}
