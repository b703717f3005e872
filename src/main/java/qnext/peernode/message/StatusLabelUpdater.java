package qnext.peernode.message;

import com.qnext.skin.InstanceLabel;
import com.qnext.skin.InstancePanel;
import com.qnext.utility.Toolbox;

import java.awt.Dimension;

import qnext.services.peernode.PeerNodeWrapper;

/**
 * 
 * Shows the state of a peer in an InstanceLabel and hides its panel when
 * the state needs no notice.
 * 
 */
public class StatusLabelUpdater
{
	private InstantMessageContactPane contactPane;
	private InstancePanel panel;
	private InstanceLabel label;

	/**
	 * Basic constructor.
	 * @param contactPane InstantMessageContactPane the pane the label belongs to
	 * @param panel InstancePanel on which the label is displayed
	 * @param label InstanceLabel the label that we need to update and hide or show
	 */
	public StatusLabelUpdater(InstantMessageContactPane contactPane, InstancePanel panel, InstanceLabel label)
	{
		this.contactPane = contactPane;
		this.panel = panel;
		this.label = label;
	}
	/**
	 * @param visible boolean whether to show the panel
	 */
	private void updateVisibility(boolean visible)
	{
    	Dimension d = label.calculateMinimumWidth(label.getWidth());
    	d.height += 8;
    	if (!visible)
    		d.height = 1;
    	panel.setPreferredSize(d);
    	
    	panel.setVisible(visible);
    	contactPane.getSkinApplication().getSkinContentPane().resizeComponents(panel.getParent());
	}
	/**
	 * Utility method
	 * @param pnw PeerNodeWrapper the peer node
	 * @param key String the key that we need
	 */
	private String buildStatusText(PeerNodeWrapper pnw, String key)
	{
		String peerName = pnw.getName();
		String s = contactPane.getPeerApi().skin.getSkin().findStringTableEntry(key);
		s = Toolbox.replaceAll(s, "%1", peerName);
		return s;
	}
	/**
	 * Main update method.
	 * @param pnw PeerNodeWrapper the peer node whose status we have to display
	 */
	public void update(PeerNodeWrapper pnw)
	{
		switch(pnw.getState())
		{
		case 0: updateVisibility(false); break;
		case 99: {
			String t = pnw.isQnextClient() ? "im.offline.qnext" : "im.offline.external";
			label.setText(buildStatusText(pnw, t));
			updateVisibility(true);
		} break;
		default:
			label.setText(buildStatusText(pnw, "im.away"));
			updateVisibility(true);
			break;
		}
	}

}
