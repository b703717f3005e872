// Stand-in for the host client's skin engine: the content pane of a skin window; finds any component in it by name.
package com.qnext.skin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ContentPane extends JPanel
{
	ContentPane()
	{
		super(new BorderLayout());
	}

	/** The skin widget of that name, or null. */
	public InstanceQuery findComponent(String name)
	{
		return (InstanceQuery) find(this, name, InstanceQuery.class);
	}

	/** The component of that name and class anywhere in the pane (skin-built or added by anyone), or null. */
	public Object findComponent(String name, Class type)
	{
		return find(this, name, type);
	}

	/** As findComponent(name, type); required: a missing component is an error. */
	public Object findComponent(String name, Class type, boolean required)
	{
		Object found = find(this, name, type);
		if (found == null && required)
			throw new IllegalStateException("skin component " + name + " (" + type.getSimpleName() + ") missing");
		return found;
	}

	/** Lays out the container again at once. */
	public void resizeComponents(Container container)
	{
		if (container == null)
			return;
		container.invalidate();
		container.validate();
		container.repaint();
	}

	/** Sets the title of the window this pane belongs to. */
	public void setTitle(String title)
	{
		Window window = SwingUtilities.getWindowAncestor(this);
		if (window instanceof Frame)
			((Frame) window).setTitle(title);
		else if (window instanceof Dialog)
			((Dialog) window).setTitle(title);
	}

	private static Component find(Container parent, String name, Class<?> type)
	{
		for (Component c : parent.getComponents())
		{
			if (name.equals(c.getName()) && type.isInstance(c))
				return c;
			if (c instanceof Container)
			{
				Component found = find((Container) c, name, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
