// Stand-in for the host client's skin engine: makes skin dialogs and template widgets from the templates of the skin views.
package com.qnext.skin;

import javax.swing.JFrame;

public class SkinUtility
{
	private final Skin skin;

	SkinUtility(Skin skin)
	{
		this.skin = skin;
	}

	public SkinDialog createSkinDialog(ApplicationCallback callback, JFrame owner, String frameName, boolean modal, Object unused)
	{
		return new SkinDialog(skin, callback, owner, frameName, modal, unused);
	}

	public boolean frameExists(String frameName)
	{
		return skin.hasFrame(frameName);
	}

	public InstanceLabel createTemplateLabel(String template)
	{
		return skin.template(template, new InstanceLabel());
	}

	public InstanceButton createTemplateButton(String template)
	{
		return skin.template(template, new InstanceButton());
	}

	public InstanceToolIcon createTemplateToolIcon(String template)
	{
		return skin.template(template, new InstanceToolIcon());
	}

	public InstanceCheckBox createTemplateCheckBox()
	{
		return new InstanceCheckBox();
	}

	public InstancePanel createTemplatePanel()
	{
		return new InstancePanel();
	}
}
