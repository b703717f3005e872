// Stand-in for the host client's skin engine: a widget's x rule ("400-tag{this}.width-8"), applied by the overlay panel layout.
package com.qnext.skin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;

public class ComponentBounds
{
	private String x;

	static ComponentBounds of(JComponent component)
	{
		ComponentBounds bounds = (ComponentBounds) component.getClientProperty(ComponentBounds.class);
		if (bounds == null)
		{
			bounds = new ComponentBounds();
			component.putClientProperty(ComponentBounds.class, bounds);
		}
		return bounds;
	}

	/** Integers and tag{this}.width / tag{this}.height joined by + and -. */
	public void setX(String expression)
	{
		x = expression;
	}

	private static int evaluate(String expression, Dimension self)
	{
		int total = 0;
		int sign = 1;
		StringBuilder term = new StringBuilder();
		for (char ch : (expression + "+").toCharArray())
		{
			if (ch == '+' || ch == '-')
			{
				String t = term.toString().trim();
				if (t.length() > 0)
					total += sign * (t.equals("tag{this}.width") ? self.width : t.equals("tag{this}.height") ? self.height : Integer.parseInt(t));
				sign = ch == '+' ? 1 : -1;
				term.setLength(0);
			}
			else
				term.append(ch);
		}
		return total;
	}

	/** Layout of an overlay panel: the base child fills it, the others float on top at their x rule (right edge without one), centred vertically. */
	static class Overlay implements LayoutManager
	{
		Component base;

		public void addLayoutComponent(String name, Component component)
		{
		}

		public void removeLayoutComponent(Component component)
		{
		}

		public Dimension preferredLayoutSize(Container parent)
		{
			Insets in = parent.getInsets();
			Dimension d = base == null ? new Dimension() : base.getPreferredSize();
			return new Dimension(d.width + in.left + in.right, d.height + in.top + in.bottom);
		}

		public Dimension minimumLayoutSize(Container parent)
		{
			return base == null ? new Dimension() : base.getMinimumSize();
		}

		public void layoutContainer(Container parent)
		{
			Insets in = parent.getInsets();
			int width = parent.getWidth() - in.left - in.right;
			int height = parent.getHeight() - in.top - in.bottom;
			for (Component c : parent.getComponents())
			{
				if (c == base)
				{
					c.setBounds(in.left, in.top, width, height);
					continue;
				}
				Dimension d = c.getPreferredSize();
				String rule = c instanceof JComponent ? of((JComponent) c).x : null;
				int x = rule == null ? width - d.width : evaluate(rule, d);
				c.setBounds(in.left + x, in.top + (height - d.height) / 2, d.width, d.height);
			}
		}
	}
}
