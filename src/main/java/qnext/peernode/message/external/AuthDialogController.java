/*
 * Shows one received buddy authorization in a skinned dialog and lets the user accept it, deny it
 * or send a buddy request back. showFor stores the client and the authorization. It then calls
 * showDialog, which fills the labels through updateDialog, marks the authorization viewed and
 * makes the dialog visible. Button clicks come back through parseAction and are dispatched to the
 * matching response method, all of which act on the shared client and pendingAuthorization fields,
 * so showFor must run before any button action. The constructor and every public method check
 * Skin.validateThread first.
 */
package qnext.peernode.message.external;

import com.qnext.skin.ApplicationCallback;
import com.qnext.skin.InstanceLabel;
import com.qnext.skin.InstanceQuery;
import com.qnext.skin.Skin;
import com.qnext.skin.SkinDialog;
import com.qnext.utility.Toolbox;

import qnext.services.api.SkinAPI;

public class AuthDialogController implements ApplicationCallback {
private SkinDialog dialog = null;
private InstanceLabel protocolLabel = null;
private InstanceLabel statusLabel = null;
private InstanceLabel messageLabel = null;

// Top text.
private InstanceLabel helpLabel = null;

// Actual buttons.
private InstanceQuery acceptButton = null;
private InstanceQuery denyButton = null;
private InstanceQuery requestButton = null;

// Usage state.
private String helpTemplate = null;
/**
 * The authorization being shown; it is null until showFor is called, and showDialog and
 * requestAuthorization do nothing while it stays null.
 */
private AuthorizationReceived pendingAuthorization = null;
private ExternalClient client = null;

private SkinAPI skinApi;

// A dialog for viewing the authorization status of the buddy.
public AuthDialogController(SkinAPI skinApi) {
	Skin.validateThread();
	this.skinApi = skinApi;
	try {
		// A failure while building is printed and swallowed, so the controller can exist with a
		// null dialog; hideDialog and showDialog then do nothing.
		buildDialog();
	} catch (Exception ex) {
		ex.printStackTrace();
	}
}

// Response methods.
// ----------------------------------------
private void refreshAuthorization() {
	// Notifies the shared authorization handler, only if one is registered, that this client's
	// received authorizations changed.
	if (ToolEventHandler.authorization != null)
		ToolEventHandler.authorization.onReceivedChanged(client);
}

private void requestAuthorization() {
	if (pendingAuthorization == null) return;
	client.addBuddyRequest(pendingAuthorization.getUser(), null, "", false);
}

private void acceptAuthorization() {
	client.grantAuthorization(pendingAuthorization);
	// The dialog is refreshed before listeners are told, so the accept and deny buttons already
	// reflect the new active state.
	this.updateDialog();
	refreshAuthorization();
}

private void denyAuthorization() {
	client.denyAuthorization(pendingAuthorization);
	this.updateDialog();
	refreshAuthorization();
}

// ApplicationCallback
// ----------------------------------------
public void parseAction(InstanceQuery component, String[] parts, int count) {
	// All of these actions are from Swing listeners.
	Skin.validateThread();

	// The third part (index 2) picks the response; shorter action names are ignored, and so are
	// unknown names.
	if (count < 3) return;

	// Dispatch based on name.
	if (parts[2].equalsIgnoreCase("request"))
		requestAuthorization();
	else if (parts[2].equalsIgnoreCase("deny"))
		denyAuthorization();
	else if (parts[2].equalsIgnoreCase("accept"))
		acceptAuthorization();
}

public void hideDialog() {
	Skin.validateThread();
	if (dialog != null)
		dialog.setVisible(false);
}

private void showDialog() {
	Skin.validateThread();
	if (dialog == null || pendingAuthorization == null) return;
	this.updateDialog();

	// Only the first showing marks the authorization viewed and triggers a refresh; later showings
	// skip the notification.
	if (!pendingAuthorization.getViewed()) {
		pendingAuthorization.setViewed(true);
		refreshAuthorization();
	}

	dialog.setVisible(true);
}

public void showFor(ExternalClient iclient, AuthorizationReceived iauth) {
	Skin.validateThread();
	client = iclient;
	pendingAuthorization = iauth;

	// Set the logo here.
	ProtocolAccountDialog.setProtocolIcon(dialog, client.getProtocol(), client.getSubtype());
	showDialog();
}

public void clientDisconnected(ExternalClient iclient) {
	// If the client is the one being shown, hide the dialog.
	Skin.validateThread();
	// Compares by reference, so only the exact client instance being shown hides the dialog.
	if (client == iclient) hideDialog();
}

private void updateDialog() {
	if (pendingAuthorization != null) {
		// Set the help text
		if (helpLabel != null) {
			// The help label's original text is captured once as the template, so each call fills
			// %1 in the original text rather than in text already holding an earlier name; for
			// example "Allow %1?" gives "Allow Bob?", and a later call for Ann still starts from
			// "Allow %1?".
			if (helpTemplate == null)
				helpTemplate = helpLabel.getText();
			helpLabel.setText(Toolbox.replaceAll(helpTemplate, "%1", pendingAuthorization.getDisplay()));
		}

		// Set other fields
		if (protocolLabel != null)
			protocolLabel.setText(client.getProtocolName());
		if (statusLabel != null)
			statusLabel.setText(AuthorizationDialog.receivedStatusText(this.skinApi, pendingAuthorization.getStatus()));
		if (messageLabel != null)
			messageLabel.setText(pendingAuthorization.getMessage());

		// Only allow accept/deny for valid values
		acceptButton.getBaseComponent().setEnabled(pendingAuthorization.isActive());
		denyButton.getBaseComponent().setEnabled(pendingAuthorization.isActive());

		// Disallow request based on buddy presence
		requestButton.getBaseComponent().setEnabled(!client.isBuddyPresent(pendingAuthorization.getUser()));
	}
}

// Internal methods.
// ----------------------------------------
void buildDialog() throws Exception {
	// Every component is looked up under the PROTOCOL_AUTH_VIEW prefix; missing labels are
	// tolerated by updateDialog, missing buttons are not.
	dialog = skinApi.getUtility().createSkinDialog(this, skinApi.getFrame(0), "PROTOCOL_AUTH_VIEW", false, null);

	// Grab the labels.
	protocolLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("PROTOCOL_AUTH_VIEW.protocol", InstanceLabel.class);
	statusLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("PROTOCOL_AUTH_VIEW.status", InstanceLabel.class);
	messageLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("PROTOCOL_AUTH_VIEW.message", InstanceLabel.class);
	helpLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("PROTOCOL_AUTH_VIEW.help", InstanceLabel.class);

	// And the buttons.
	acceptButton = dialog.getSkinContentPane().findComponent("PROTOCOL_AUTH_VIEW.accept");
	denyButton = dialog.getSkinContentPane().findComponent("PROTOCOL_AUTH_VIEW.deny");
	requestButton = dialog.getSkinContentPane().findComponent("PROTOCOL_AUTH_VIEW.request");
}
}
