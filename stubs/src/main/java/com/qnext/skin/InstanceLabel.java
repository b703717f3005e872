// Stand-in for the host client's skin engine: a JLabel that is a skin widget; a label given a wrap width wraps its text there.
package com.qnext.skin;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class InstanceLabel extends JLabel implements InstanceQuery
{
	int wrapWidth;
	boolean wrap;
	private boolean html;
	private String plain;
	private FrameLabel frame;

	public JComponent getBaseComponent()
	{
		return this;
	}

	public ComponentBounds getComponentBounds()
	{
		return ComponentBounds.of(this);
	}

	public Object getFrameComponent()
	{
		if (frame == null)
			frame = new FrameLabel(this);
		return frame;
	}

	/** The size the label needs when it is laid out at the given width. */
	public Dimension calculateMinimumWidth(int width)
	{
		return new Dimension(width, getPreferredSize().height);
	}

	/** A wrapping label shows its text as HTML of its wrap width; getText still gives the plain text. */
	public void setText(String text)
	{
		plain = text;
		html = wrap && wrapWidth > 0 && text != null && text.length() > 0 && !text.startsWith("<html>");
		if (html)
			text = "<html><div style='width:" + wrapWidth + "px'>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>") + "</div></html>";
		super.setText(text);
	}

	public String getText()
	{
		return html ? plain : super.getText();
	}
}
