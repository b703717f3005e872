/*
 * Runs the content-share strip of an instant-message contact pane. bindIcons ties each toggle icon
 * to a template service key. Clicking an icon builds a fresh configuration and shows its options
 * in sharePanel, while clicking the same icon again, or another one, stops the open share.
 * handleCommand ends a share with "cancel", or with "share", which passes the chosen data and the
 * pane's peer uids to createIZone. startShare sets configuration and activeIcon together and
 * stopShare clears them together, so at most one share is open at a time.
 */
package qnext.peernode.message.external;

import com.qnext.skin.InstancePanel;
import com.qnext.skin.InstanceToggleIcon;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.peernode.message.InstantMessageContactPane;
import qnext.peernode.message.MessageNode;

public final class IZoneShareListener implements ActionListener {
/**
 * Client-property key holding each icon's template key, read back when the icon is clicked.
 */
private final static String zoneTypeKey = "IZoneType";

private InstancePanel panel;
private MessageNode node;
private PeerConfiguration configuration = null;
private InstanceToggleIcon activeIcon = null;

private InstantMessageContactPane contactPane;

public IZoneShareListener(MessageNode node, InstantMessageContactPane contactPane, InstancePanel sharePanel) {
	this.node = node;
	this.panel = sharePanel;
	this.contactPane = contactPane;

	sharePanel.setLayout(new BorderLayout());
}

private void bindTemplateIcon(String templateKey, InstanceToggleIcon icon) {
	PeerService service = node.getPeerMenuAPI().getTemplateService(templateKey);
	// An icon whose service is not found gets no tooltip, key or listener, so its clicks never
	// reach this class.
	if (service != null) {
		PeerConfiguration config = node.getPeerMenuAPI().getTemplateConfiguration(service.getConfigurationIdentification());
		icon.setToolTipText(config.getContentTooltip());
		icon.putClientProperty(zoneTypeKey, templateKey);
		icon.addActionListener(this);
	}
}

public void bindIcons(InstanceToggleIcon musicIcon, InstanceToggleIcon photosIcon, InstanceToggleIcon filesIcon) {
	bindTemplateIcon("PLJBSRV", musicIcon);
	bindTemplateIcon("PLPHTSRV", photosIcon);
	bindTemplateIcon("PLFTSRV", filesIcon);
}

private void startShare(InstanceToggleIcon icon, String templateKey) {
	// Start by querying to get desired settings.
	PeerService service = node.getPeerMenuAPI().getTemplateService(templateKey);
	// Each share gets a new configuration, whose options UI is built into a new panel placed in
	// the centre of sharePanel.
	configuration = node.getPeerMenuAPI().createConfiguration(service.getConfigurationIdentification());

	// Create panel for presenting options.
	InstancePanel cPanel = node.getPeerMenuAPI().skin.getUtility().createTemplatePanel();
	cPanel.setOpaque(false);
	panel.add(cPanel, BorderLayout.CENTER);

	// Display the options UI for user to choose.
	configuration.initializeContentShare(cPanel);

	// Display the panel.
	contactPane.setSharePanelVisible(true);
	activeIcon = icon;
}

/**
 * Requires an open share, since it uses configuration and activeIcon directly; every caller checks
 * configuration first.
 */
private void stopShare(boolean success) {
	// Get rid of the content share panel.
	panel.removeAll();

	// Close the content share.
	configuration.closeContentShare(success);

	// Pop back up.
	activeIcon.setSelected(false);
	this.configuration = null;
	this.activeIcon = null;
}

public void handleCommand(String command) {
	if (command.equals("cancel")) {
		if (configuration != null) {
			stopShare(false);
			contactPane.setSharePanelVisible(false);
		}
	} else if (command.equals("share")) {
		if (configuration != null) {
			// The key comes from the active icon, so the zone uses the service that opened this
			// share.
			String templateKey = (String)activeIcon.getClientProperty(zoneTypeKey);
			PeerService service = node.getPeerMenuAPI().getTemplateService(templateKey);
			node.getPeerMenuAPI().createIZone(service, configuration.getContentShareData(), contactPane.getPeerUids());
			stopShare(true);
			contactPane.setSharePanelVisible(false);
		}
	}
}

public void actionPerformed(ActionEvent ae) {
	InstanceToggleIcon currIcon = (InstanceToggleIcon) ae.getSource();
	String templateKey = (String)currIcon.getClientProperty(zoneTypeKey);

	if (configuration != null) {
		// If the current icon is active, then collapse the panel,
		// stop the share, then return.
		boolean toReturn = (currIcon == activeIcon);
		if (toReturn)
			contactPane.setSharePanelVisible(false);
		stopShare(false);
		if (toReturn)
			return;
	}
	startShare(currIcon, templateKey);
}
}
