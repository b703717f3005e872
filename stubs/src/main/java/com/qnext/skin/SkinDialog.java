// Stand-in for the host client's skin engine: a skinned dialog, modal or not, built from a skin frame whose actions go to its ApplicationCallback.
package com.qnext.skin;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class SkinDialog extends JDialog
{
	private final ContentPane content = new ContentPane();
	private final JFrame owner;

	/** The last argument is not used. */
	public SkinDialog(Skin skin, ApplicationCallback callback, JFrame owner, String frameName, boolean modal, Object unused)
	{
		super(owner, modal);
		this.owner = owner;
		setContentPane(content);
		setTitle(skin.build(frameName, content, callback));
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
	}

	/** Sized again to its contents each time it shows, since its texts are filled in after it is built. */
	public void setVisible(boolean visible)
	{
		if (visible && !isVisible())
			pack();
		super.setVisible(visible);
	}

	/** The owner frame. */
	public JFrame getFrame()
	{
		return owner;
	}

	public ContentPane getSkinContentPane()
	{
		return content;
	}
}
