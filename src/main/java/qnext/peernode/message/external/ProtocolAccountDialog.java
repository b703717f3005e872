package qnext.peernode.message.external;

import com.qnext.skin.ApplicationCallback;
import com.qnext.skin.InstanceCheckBox;
import com.qnext.skin.InstanceImage;
import com.qnext.skin.InstanceLabel;
import com.qnext.skin.InstancePassword;
import com.qnext.skin.InstanceQuery;
import com.qnext.skin.InstanceTextField;
import com.qnext.skin.SWOP;
import com.qnext.skin.Skin;
import com.qnext.skin.SkinDialog;
import com.qnext.skin.StatusControl;
import com.qnext.utility.Toolbox;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import qnext.services.api.PeerMenuAPI;

/**
 * This dialog allows you to create new external accounts OR logon to existing 
 * ones. The specific buddy network is passed in in the constructor.
 */
public class ProtocolAccountDialog implements ApplicationCallback {

    private InstanceLabel titleLabel = null;
    private InstanceLabel helpLabel = null;
    private InstanceTextField usernameField = null;
    private InstancePassword passwordField = null;
    private InstanceCheckBox autoConnectCheckBox = null;
    private InstanceCheckBox reconnectCheckBox = null;
    private InstanceLabel statusLabel = null;

    private InstanceQuery okButton = null;
    private InstanceQuery settingsButton = null;

    private StatusControl statusControl = null;
    private boolean connecting = false;

    private SkinDialog dialog = null;
    private PeerMenuAPI peerMenu = null;
    private ExternalProtocolManager manager = null;
    private ExternalClient existingClient = null;

    private int protocol = 0;
    private int subtype = 0;

    private ProtocolAccount account = null;

    /**
     * Constructor
     */
    public ProtocolAccountDialog(ExternalProtocolManager manager, JFrame parent, ExternalClient client) {
        // Ensure we're on the skin thread.
        Skin.validateThread();

        // Init requested window.
        this.manager = manager;
        this.existingClient = client;
        this.protocol = client.getProtocol();
        this.subtype = client.getSubtype();
        // account is the working configuration for this dialog; connectClient copies it into the
        // client's config only when OK is pressed.
        this.account = client.getConfig().copy();

        init(parent);
    }

    /**
     * Constructor
     */
    public ProtocolAccountDialog(ExternalProtocolManager manager, JFrame parent, int protocol, int subtype) {
        // Ensure we're on the skin thread.
        Skin.validateThread();

        // Init requested window.
        this.manager = manager;
        this.protocol = protocol;
        this.subtype = subtype;
        // A new account starts with an empty name and password and both flags off; the real name
        // and password come from the fields in connectClient.
        this.account = new ProtocolAccount(protocol, subtype, "", "", false, false);

        init(parent);
    }

    /**
     * init
     */
    private void init(JFrame parent) {
        // Get the peer menu API.
        peerMenu = manager.getPeerMenuAPI();

        // Create the dialog.
        try {
            // Errors are only printed, so dialog can stay null, and showDialog then shows nothing.
            createDialog(parent);
        } catch(Exception ex) {
           ex.printStackTrace();
        }
    }

    /**
     * Show the modal dialog and dispose of it once it is closed.
     */
    public void showDialog() {
        // Ensure we're on the skin thread.
        Skin.validateThread();

        if(dialog != null) {
            // setVisible returns only once the modal dialog closes, so dispose runs after the user
            // is done with it.
            dialog.setVisible(true);
            dialog.dispose();
        }
    }

    /**
     * parseAction
     */
    public void parseAction(InstanceQuery originator, String[] params, int count) {
        // Ensure we're on the skin thread.
        Skin.validateThread();

        // Deal with the requests.
        if(count > 2) {

            // The connecting flag makes settings and OK requests no-ops while a LoginThread is
            // running. count > 2 guarantees params[2] exists.
            if(params[2].equalsIgnoreCase("connection") && !connecting) {
                // New accounts and clients in connection state 1 may edit the connection settings.
                boolean allowEdit = (existingClient == null) ? true : existingClient.getConnectionState() == ExternalClient.NOT_CONNECTED;
                // This local dialog hides the field, hence this.dialog for the frame. A null
                // result means nothing changed.
                ProtocolConnectDialog dialog = new ProtocolConnectDialog(manager, this.dialog.getFrame(), account, allowEdit);
                ProtocolAccount delta = dialog.getResult();
                if(delta != null) {
                    // Changed some settings.
                    account.copyFrom(delta);
                }
            }


            if(params[2].equalsIgnoreCase("ok") && !connecting) {
                // Show activity.
                connecting = true;
                // Disabled here and re-enabled by the finally block of LoginThread.run, which also
                // clears connecting.
                dialog.setEnabled(false);

                // Spin off a thread to do the work.
                new LoginThread().start();
            }
        }
    }

    /**
     * This will connect a new client with the given parameters or update an existing one.
     * For an existing client it returns null unless its connection state is 1.
     */
    private ExternalClient connectClient(String accountName, String password) {
        // For an existing client the flags and settings are saved in every connection state; the
        // client is returned for connecting only in state 1.
        if(existingClient != null) {
            // Update config of the client.
            existingClient.setAutoConnect(this.autoConnectCheckBox.isSelected());
            existingClient.setAutoReconnect(this.reconnectCheckBox.isSelected());
            existingClient.getConfig().copyFrom(this.account);

            // Nothing more to do in any other connection state.
            if(existingClient.getConnectionState() != ExternalClient.NOT_CONNECTED) {
                return null;
            }

            // Apply a changed password.
            if(!password.equals(existingClient.getPassword())) {
                existingClient.setPassword(password);
            }

            // Return the existing client to be connected.
            return existingClient;
        }

        // Create a new account object.
        ProtocolAccount config = new ProtocolAccount(protocol, subtype, accountName, password, autoConnectCheckBox.isSelected(), reconnectCheckBox.isSelected());
        // Applies the settings edited through the connection dialog onto the new config.
        config.copyFrom(this.account);

        // Add to manager list and return.
        ExternalClient client = manager.addClient(config, false);
        if(client != null) {
            client.restoreState(false);

            // Add the group of the new client.
            String group = ExternalPeerNode.groupNameFor(peerMenu, client);
            // If the first connect fails, LoginThread removes this group and the client again.
            client.getPeerMenuApi().addGroup(group, true);
        }
        return client;
    }

    /**
     * Helper thread to complete the login function.
     */
    private class LoginThread extends Thread {
        /**
         * Snapshots taken on the skin thread so that run() never touches the Swing fields.
         */
        private String username;
        private String password;

        private boolean valid;

        /**
         * Constructor.
         */
        public LoginThread() {
            // Perform a quick copy and validation of the parameters
            this.username = ProtocolAccountDialog.this.usernameField.getText();
            this.password = new String(ProtocolAccountDialog.this.passwordField.getPassword());
            // Validation must happen here: validateInput checks the skin thread and moves focus.
            this.valid = validateInput(username, password);
        }

        /**
         * run
         */
        @Override
        public void run() {
            try {
                // Make sure input is valid.
                if(!valid) {
                    // Returning still runs the finally block, so the dialog is re-enabled for
                    // another try.
                    return;
                }

                // Is this a new account or modify their existing?
                ExternalClient client = login(this.username, this.password);
                if(client == null) {
                    // Nothing to connect, hide the dialog.
                    (new SWOP(0, dialog, Boolean.FALSE, true)).go();
                } else {
                    if(statusControl != null)
                        statusControl.setStatus(peerMenu.skin.getSkin().findStringTableEntry("protocol.acct.msg.establishing"));

                    // Try to connect.
                    client.connect(true);

                    // Check to see if we're 'online'
                    if(client.isOnline()) {
                        // Signal the dialog to close.
                        if(statusControl != null)
                            statusControl.setStatus(peerMenu.skin.getSkin().findStringTableEntry("protocol.acct.msg.account"));
                        (new SWOP(0, dialog, Boolean.FALSE, true)).go();
                    } else {
                        // Show our status.
                        if(statusControl != null) {
                            statusControl.setStatus("");
                            statusControl.setTimedStatus(2, peerMenu.skin.getSkin().findStringTableEntry("protocol.acct.error.2"));
                        }

                        // If this is a new client and didn't work, then remove from lists.
                        if(existingClient == null) {
                            String group = ExternalPeerNode.groupNameFor(peerMenu, client);
                            client.getPeerMenuApi().removeGroup(group, false);
                            // The client is removed by its own login name, which for protocol 30
                            // already includes any suffix added in login.
                            manager.removeClient(protocol, client.getLoginName());
                        }
                    }
                }
            } finally {
                // Re-enable the dialog for the next attempt.
                (new SWOP(1, dialog, Boolean.TRUE, true)).go();
                connecting = false;
            }
        }
    }

    /**
     * Validates the user input
     */
    private boolean validateInput(String username, String password) {
        // Ensure we're on the skin thread.
        Skin.validateThread();

        // Make sure the user entered a username/password
        if(password.length() == 0 || username.length() == 0) {
            // Handle errors.
            if(statusControl != null) {
                statusControl.setStatus("");
                statusControl.setTimedStatus(2, peerMenu.skin.getSkin().findStringTableEntry("protocol.acct.error.1"));
            }

            if(password.length() == 0) {
                passwordField.requestFocusInWindow();
            } else {
                usernameField.requestFocusInWindow();
            }
            return false;
        }

        // If we are trying to add a new account, then make sure that we haven't already added it. If we are just editing an
        // existing account, then we will allow it.
        if(existingClient == null && (manager.findClient(protocol, protocol == ExternalClient.MSN && username.indexOf("@") < 0 ? username + "@hotmail.com" : username) != null)) {
            if(statusControl != null) {
                statusControl.setStatus("");
                statusControl.setTimedStatus(2, peerMenu.skin.getSkin().findStringTableEntry("protocol.acct.error.3"));
            }
            usernameField.requestFocusInWindow();
            return false;
        }

        // Valid
        return true;
    }

    /**
     * Gather the information from the UI and log in.
     */
    private ExternalClient login(String username, String password) {
        try {
            // Add @hotmail.com to MSN authorization.
            if(protocol == ExternalClient.MSN) {
                if(username.indexOf("@") < 0) {
                    username += "@hotmail.com";
                }
            }

            // Connect it!
            return connectClient(username, password);

        } finally {
            // Save client config
            peerMenu.writeConfiguration();
        }
    }

    /**
     * This will set the icon on the dialog depending on the protocol type.
     */
    protected static void setProtocolIcon(SkinDialog dialog, int protocol, int subtype) {
        // Ensure we're on the skin thread.
        Skin.validateThread();

        InstanceImage icon = (InstanceImage)dialog.getSkinContentPane().findComponent("PROTOCOL.icon", InstanceImage.class);

        ImageIcon logo = null;
        // Unlisted protocols leave logo null and clear the icon. The subtype matters only for
        // protocol 50, and every branch of that case returns early.
        switch(protocol) {
            case ExternalClient.AIM:
                logo = Skin.findImage("Protocol.Account.AIM");
                break;
            case ExternalClient.ICQ:
                logo = Skin.findImage("Protocol.Account.ICQ");
                break;
            case ExternalClient.MSN:
                logo = Skin.findImage("Protocol.Account.MSN");
                break;
            case ExternalClient.YAHOO:
                logo = Skin.findImage("Protocol.Account.Yahoo");
                break;
            case ExternalClient.JABBER:
                switch(subtype) {
                    case ProtocolAccount.TYPE_GOOGLE:
                        logo = Skin.findImage("Protocol.Account.Google");
                        icon.setIcon(logo);
                        return;
                    case ProtocolAccount.TYPE_ICHAT:
                        logo = Skin.findImage("Protocol.Account.IChat");
                        icon.setIcon(logo);
                        return;
                    default:
                        logo = Skin.findImage("Protocol.Account.Jabber");
                        icon.setIcon(logo);
                        return;
                }
        }
        icon.setIcon(logo);
    }

    /**
     * Refresh fields based on state.
     */
    private void refreshFields() {
        String username = "";
        String password = "";
        boolean autoConnect = false;
        boolean reconnect = false;

        String protocolName = ExternalClient.getProtocolName(protocol, subtype);

        // Connection settings are offered only for protocol 50.
        settingsButton.getBaseComponent().setVisible(protocol == ExternalClient.JABBER);

        if(existingClient != null) {
            username = existingClient.getLoginName();
            password = existingClient.getPassword();
            autoConnect = existingClient.isAutoConnect();
            reconnect = existingClient.isAutoReconnect();

            // The user name of an existing account cannot be changed.
            usernameField.setEnabled(false);
            // In any state other than 1 the password is locked and focus moves to OK, matching
            // connectClient, which connects only in state 1.
            if(existingClient.getConnectionState() != ExternalClient.NOT_CONNECTED) {
                passwordField.setEnabled(false);
                okButton.getBaseComponent().requestFocusInWindow();
                String message = peerMenu.skin.getSkin().findStringTableEntry("protocol.acct.help.connected");
                helpLabel.setText(Toolbox.replaceAll(message, "%1", protocolName));
            } else {
                passwordField.requestFocusInWindow();
                String message = peerMenu.skin.getSkin().findStringTableEntry("protocol.acct.help.edit");
                helpLabel.setText(Toolbox.replaceAll(message, "%1", protocolName));
            }
        } else {
            usernameField.requestFocusInWindow();
            String message = peerMenu.skin.getSkin().findStringTableEntry("protocol.acct.help.create");
            helpLabel.setText(Toolbox.replaceAll(message, "%1", protocolName));
        }

        String title = peerMenu.skin.getSkin().findStringTableEntry("protocol.acct.Header");
        titleLabel.setText(Toolbox.replaceAll(title, "%1", protocolName));

        // Fields are filled last; for a new account they end up empty and unchecked.
        passwordField.setText(password);
        usernameField.setText(username);
        autoConnectCheckBox.setSelected(autoConnect);
        reconnectCheckBox.setSelected(reconnect);
    }

    /**
     * Create the actual dialog interface.
     */
    private void createDialog(JFrame parent) throws Exception {

        // Determine parent frame.
        if(parent == null) {
            // With no parent given, frame 0 of the skin is used.
            parent = peerMenu.skin.getFrame(0);
        }

        dialog = new SkinDialog(peerMenu.skin.getSkin(), this, parent, "PROTOCOL_ACCT", true, null);
        setProtocolIcon(dialog, protocol, subtype);

        titleLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("PROTOCOL_ACCT.title", InstanceLabel.class);
        helpLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("PROTOCOL_ACCT.help", InstanceLabel.class);

        usernameField = (InstanceTextField)dialog.getSkinContentPane().findComponent("PROTOCOL_ACCT.username", InstanceTextField.class);
        passwordField = (InstancePassword)dialog.getSkinContentPane().findComponent("PROTOCOL_ACCT.password", InstancePassword.class);

        autoConnectCheckBox = (InstanceCheckBox)dialog.getSkinContentPane().findComponent("PROTOCOL_ACCT.auto", InstanceCheckBox.class);
        reconnectCheckBox = (InstanceCheckBox)dialog.getSkinContentPane().findComponent("PROTOCOL_ACCT.reconnect", InstanceCheckBox.class);

        okButton = dialog.getSkinContentPane().findComponent("PROTOCOL_ACCT.OK");
        settingsButton = dialog.getSkinContentPane().findComponent("PROTOCOL_ACCT.connect.settings");

        statusLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class);
        // The status label is optional. Identity 2 is the one every setTimedStatus(2, ...) call
        // uses for errors, with (128,0,0) passed to resolveColor as the default.
        if(statusLabel != null) {
            statusControl = new StatusControl(statusLabel);
            Color color = peerMenu.skin.getSkin().resolveColor("Status.Error.Color", new Color(128,0,0));
            statusControl.registerIdentity(2, "error", color);
        }

        // Setup the dialog.
        refreshFields();
    }
}
