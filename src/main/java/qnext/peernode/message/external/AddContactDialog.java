package qnext.peernode.message.external;

import com.qnext.skin.ApplicationCallback;
import com.qnext.skin.InstanceComboBox;
import com.qnext.skin.InstanceLabel;
import com.qnext.skin.InstanceQuery;
import com.qnext.skin.InstanceTextField;
import com.qnext.skin.InstanceTextPane;
import com.qnext.skin.Skin;
import com.qnext.skin.SkinDialog;
import com.qnext.skin.StatusControl;
import com.qnext.utility.Toolbox;

import java.awt.Color;

import javax.swing.JFrame;

import qnext.client.events.FriendEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * The add dialog.
 */
public class AddContactDialog implements ApplicationCallback, PeerEventListener {

    private SkinDialog dialog = null;
    private ExternalProtocolManager manager;
    private ExternalClient client = null;

    private InstanceTextField usernameField = null;
    private InstanceTextPane messageField = null;
    private InstanceLabel helpLabel = null;
    private InstanceComboBox groupsCombo = null;
    private InstanceLabel statusLabel = null;
    private StatusControl statusControl = null;
    private String selectedGroup = null;

    public AddContactDialog(ExternalProtocolManager manager, JFrame parent) {
        // Ensure we're on the skin thread.
        Skin.validateThread();

        // Keep the manager and create the dialog.
        this.manager = manager;
        try {
            createDialog(parent);
        } catch(Exception ex) {
           ex.printStackTrace();
        }
    }


    /**
     * Refreshes the groups list on friend events with reason 4, 5 or 6.
     */
    public synchronized void updateEvent(PeerEvent event) {
        // Must be called on the skin thread, since it rebuilds the combo box.
        Skin.validateThread();
        
        // Have we created dialog yet?
        if(groupsCombo == null) {
            // Events that arrive before createDialog sets up the combo, or after it fails, are
            // ignored.
            return;
        }

        // Only friend events matter here.
        if(event instanceof FriendEvent) {
            FriendEvent fe = (FriendEvent)event;

            if(fe.getReason() == 5 ||
               fe.getReason() == 4 ||
               fe.getReason() == 6) {
                   // The current choice is remembered by name so that the rebuilt list can
                   // reselect it.
                   selectedGroup = (String)groupsCombo.getSelectedItem();
                   refreshGroups();
            }
        }
    }

    /**
     * Refresh the groups list.
     */
    private void refreshGroups() {
        if(groupsCombo != null) {
            // Fill in the list.
            PeerNodeWrapper[] groups = manager.getPeerMenuAPI().getNodes(-103);
            // The index must be read before removeAllItems clears it.
            int current = groupsCombo.getSelectedIndex();
            boolean keep = false;
            groupsCombo.removeAllItems();
            for(int i=0; i<groups.length; i++) {
                String name = groups[i].getName();
                groupsCombo.addItem(name);
                // The match ignores case; if several names match, the last one stays selected.
                if(name.equalsIgnoreCase(selectedGroup)) {
                    groupsCombo.setSelectedItem(name);
                    keep = true;
                }
            }

            // Keep a valid selection when the selected group is gone.
            if(!keep) {
                // Clamped into range: index 5 with 3 groups gives 2, and -1 gives 0. With no
                // groups the result is -1.
                current = Math.min(Math.max(current, 0), groupsCombo.getItemCount()-1);
                groupsCombo.setSelectedIndex(current);
            }
        }
    }

    /**
     * Submits the contents for processing.
     */
    private void submit() {
        // Make the contact request and close the dialog
        String initialText = messageField.getText();
        String accountName = usernameField.getText();
        // This is null when no group is selected.
        String group = (String)groupsCombo.getSelectedItem();

        // Check some values.
        if(accountName.length() == 0) {
            showError(manager.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.add.error.1"));
            return;
        }

        // Try to initiate contact and check return
        switch(client.addBuddyRequest(accountName, group, initialText, true)) {
            case ExternalClient.ADD_SUCCESS:
                closeDialog();
                break;
            case ExternalClient.ADD_EXISTS:
		        showError(manager.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.add.error.3"));
                break;
            case ExternalClient.ADD_SELF:
		        showError(manager.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.add.error.5"));
                break;
            case ExternalClient.ADD_REQUEST_CAP:
	            showError(manager.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.add.error.4"));
                break;
            default:
		        showError(manager.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.add.error.2"));
                break;
        }
    }

    /**
     * parseAction
     */
    public void parseAction(InstanceQuery originator, String[] params, int count) {
        // Ensure we're on the skin thread.
        Skin.validateThread();

        // Deal with the requests.
        if(count >= 3) {
            // count >= 3 guarantees that params[2] exists.
            if(params[2].equalsIgnoreCase("add")) {
                submit();
            }
        }
    }

    /**
     * Close the dialog.
     */
    public void closeDialog() {
        // Ensure we're on the skin thread.
        Skin.validateThread();

        // Close visible window.
        if(dialog != null) {
            // Remove event registrations.
            manager.getPeerMenuAPI().removeEventListener(this);

            // Hide the window.
            dialog.setVisible(false);
        }
    }

    /**
     * Display the add contact menu.
     */
    public void show(ExternalClient client) {
        // Ensure we're on the skin thread.
        Skin.validateThread();

        // Show the dialog if we have a window to show it with.
        if(dialog != null) {
            // A null client shows nothing.
            if(client != null) {
                // Keep client context here.
                this.client = client;
                // Preselects the group named by the protocol.group.name template, with %1 as the
                // protocol name and %2 as the login name.
                this.selectedGroup = Toolbox.replaceAll(manager.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.group.name"), "%1", client.getProtocolName());
                this.selectedGroup = Toolbox.replaceAll(this.selectedGroup, "%2", client.getLoginName());

                // Configure based on new client.
                refreshGroups();

                // Set to the protocol name.
                String message = manager.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.add.Help");
                String name = client.getProtocolName();

                // Set the add help.
                helpLabel.setText(Toolbox.replaceAll(message, "%1", name));

                // Set the protocol icon.
                ProtocolAccountDialog.setProtocolIcon(dialog, client.getProtocol(), client.getSubtype());

                // Reset values and show dialog.
                usernameField.setText("");
                messageField.setText("");
                usernameField.requestFocusInWindow();
                // Group events are received only while the dialog is open.
                manager.getPeerMenuAPI().addEventListener(this);

                // Show the dialog.
                dialog.setVisible(true);

                // Clean things up before exiting.
                closeDialog();
                dialog.dispose();
            }
        }
    }

    /**
     * Shows an error
     */
    public void showError(String error) {
        // Show error status
        if(statusControl != null) {
            // Cleared first so that the timed error is not overlaid on an older status.
            statusControl.setStatus("");
            statusControl.setTimedStatus(2, error);
        }
    }

    /**
     * Shows a status message.
     */
    public void showStatus(String status) {
        if(statusControl != null) {
            statusControl.setStatus(status);
        }
    }

    /**
     * Create the actual dialog interface.
     */
    private void createDialog(JFrame parent) throws Exception {

        // Determine parent frame.
        if(parent == null) {
            parent = manager.getPeerMenuAPI().skin.getFrame(0);
        }

        dialog = manager.getPeerMenuAPI().skin.getUtility().createSkinDialog(this, parent, "PROTOCOL_ADD", true, null);
        usernameField = (InstanceTextField)dialog.getSkinContentPane().findComponent("PROTOCOL_ADD.username", InstanceTextField.class);
        messageField = (InstanceTextPane)dialog.getSkinContentPane().findComponent("PROTOCOL_ADD.message", InstanceTextPane.class);
        helpLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("PROTOCOL_ADD.help", InstanceLabel.class);
        groupsCombo = (InstanceComboBox)dialog.getSkinContentPane().findComponent("PROTOCOL_ADD.groups", InstanceComboBox.class);
        statusLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("PROTOCOL_ADD.status", InstanceLabel.class);

        // Without a status label, showError and showStatus do nothing.
        if(statusLabel != null) {
            statusControl = new StatusControl(statusLabel);
            Color c = manager.getPeerMenuAPI().skin.getSkin().resolveColor("Status.Error.Color", new Color(128,0,0));
            statusControl.registerIdentity(2, "error", c);
        }
    }
}
