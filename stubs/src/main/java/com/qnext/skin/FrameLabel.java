// Stand-in for the host client's skin engine: the skin part behind a label, which decides whether its text wraps.
package com.qnext.skin;

public class FrameLabel
{
	private final InstanceLabel label;

	FrameLabel(InstanceLabel label)
	{
		this.label = label;
	}

	/** Turns wrapping at the label's wrap width on or off. */
	public void setWrap(boolean wrap)
	{
		label.wrap = wrap;
		label.setText(label.getText());
	}
}
