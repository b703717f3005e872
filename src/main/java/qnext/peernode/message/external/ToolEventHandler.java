/*
 * Turns mouse and menu events on account widgets into account actions. Each widget carries
 * protocol and username client properties, which getClientFromEvent resolves through the manager.
 * A left click opens properties or consumes a pending authorization prompt, a drag starts a move
 * transfer, and a popup trigger builds a menu fitted to the connection state. Menu selections come
 * back through actionPerformed, which reads the item's id and client and dispatches them in
 * performMenuAction. The authorization dialogs are class-wide singletons created on first use.
 */
package qnext.peernode.message.external;

import com.qnext.skin.InstanceMenu;
import com.qnext.skin.InstanceMenuItem;
import com.qnext.skin.Skin;
import com.qnext.skin.SkinMenu;
import com.qnext.skin.SkinPopupMenu;
import com.qnext.utility.BackgroundTask;
import com.qnext.utility.Toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

public class ToolEventHandler extends MouseAdapter implements ActionListener {
    /**
     * Client property name that actionPerformed reads from a menu item to find its account.
     */
    protected static final String PROP_CLIENT = "ExternalClient";
    public static final int MID_CONNECT = 1;
    public static final int MID_DISCONNECT = 2;
    public static final int MID_ADD_FRIEND = 3;
    public static final int MID_AUTHORIZATION = 4;
    public static final int MID_PERMISSIONS = 5;
    public static final int MID_PROPERTIES = 6;
    public static final int MID_RECEIVE = 7;
    public static final int MID_REMOVE = 8;
    /**
     * Ids at or above this select status index id - 1000, e.g. 1002 selects 2.
     */
    public static final int MID_STATE_BASE = 1000;
    private ExternalProtocolManager manager;
    /**
     * Shared by every handler; created lazily under the class lock.
     */
    protected static AuthorizationDialog authorization = null;
    protected static AuthDialogController authorizationView = null;

    public ToolEventHandler(ExternalProtocolManager manager) {
        this.manager = manager;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Checked on both press and release because platforms differ on which of the two is the
        // popup trigger.
        handlePopupTrigger(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        handlePopupTrigger(e);
    }

    private ExternalClient getClientFromEvent(MouseEvent e) {
        JComponent comp = (JComponent) e.getComponent();
        // The component must carry both properties; a missing protocol value throws on unboxing.
        int protocol = ((Integer) comp.getClientProperty(ExternalProtocolManager.protocolKey)).intValue();
        String loginID = (String) comp.getClientProperty(ExternalProtocolManager.usernameKey);
        return manager.findClient(protocol, loginID);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // With pending authorization prompts, only a double click acts, consuming one prompt; a
        // single click does nothing. Otherwise a left click opens properties; a null client throws.
        if (SwingUtilities.isLeftMouseButton(e)) {
            ExternalClient client = getClientFromEvent(e);
            if (client != null && client.authorizePrompts.size() > 0) {
                if (e.getClickCount() == 2) {
                    handleActivation(client);
                }
                return;
            }
            showProperties(null, client);
            return;
        }
    }

    @Override
    public void mouseDragged(MouseEvent event) {
        if (SwingUtilities.isLeftMouseButton(event)) {
            ExternalClient client = getClientFromEvent(event);
            JComponent comp = manager.getClientPanel();
            // The panel's handler must be an ExternalTransferHandler; the account is dragged as a
            // move.
            ExternalTransferHandler xfh = (ExternalTransferHandler) comp.getTransferHandler();
            xfh.startDrag(client, comp, event, TransferHandler.MOVE);
        }
    }

    private void handlePopupTrigger(MouseEvent mouseEvent) {
        if (mouseEvent.isPopupTrigger()) {
            showPopupMenu(mouseEvent);
        }
    }

    private SkinPopupMenu buildPopupMenu(ExternalClient client) {
        SkinMenu menu_builder = manager.getPeerMenuAPI().skin.getSkin().skinMenu;
        SkinPopupMenu menu = new SkinPopupMenu();
        menu_builder.initializePopup(menu);
        // The same module string is passed to every item.
        final String s_module = "???";

        // Example orders: connected with prompts gives Receive, Disconnect, Delete, Add Friend,
        // Authorization, Permissions, a Status submenu and Properties, with separators between the
        // groups; disconnected gives Connect, Delete and Properties; while connecting, Delete is
        // left out.
        boolean connected = (client.getConnectionState() == ExternalClient.CONNECTED);
        if (connected) {
            if (client.authorizePrompts.size() > 0) {
                client.createMenuItem("Menu.Protocol.Server.Receive", s_module, menu, MID_RECEIVE);
                menu_builder.addSeparator(menu);
            }
            client.createMenuItem("Menu.Protocol.Server.Disconnect", s_module, menu, MID_DISCONNECT);

        } else {
            client.createMenuItem("Menu.Protocol.Server.Connect", s_module, menu, MID_CONNECT);
        }

        if (client.getConnectionState() != ExternalClient.CONNECTING) {
            client.createMenuItem("Menu.Protocol.Server.Delete", s_module, menu, MID_REMOVE);
        }
        if (connected) {
            menu_builder.addSeparator(menu);
            client.createMenuItem("Menu.Protocol.Server.Add.Friend", s_module, menu, MID_ADD_FRIEND);
            client.createMenuItem("Menu.Protocol.Server.Authorization", s_module, menu, MID_AUTHORIZATION);
            client.createMenuItem("Menu.Protocol.Server.Permissions", s_module, menu, MID_PERMISSIONS);
            menu_builder.addSeparator(menu);

            InstanceMenu status = menu_builder.constructMenu("Menu.Protocol.Server.Status", s_module);
            client.addMenuItems(status);
            menu.add(status);
        }
        // A separator is added only when something comes before Properties.
        if (menu_builder.countMenuItems(menu) > 0) {
            menu_builder.addSeparator(menu);
        }
        client.createMenuItem("Menu.Protocol.Server.Properties", s_module, menu, MID_PROPERTIES);
        return menu;
    }

    private void showPopupMenu(MouseEvent e) {
        try {
            SkinPopupMenu menu = buildPopupMenu(getClientFromEvent(e));
            // No menu is shown if the widget was hidden before the menu could open.
            if (menu == null || !e.getComponent().isVisible()) {
                return;
            }
            menu.show(e.getComponent(), e.getX(), e.getY());

        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    protected static synchronized void showAuthorization(ExternalClient client) {
        if (authorization == null)
            authorization = new AuthorizationDialog(client.getPeerMenuApi());
        authorization.open(client);
    }

    public void showProperties(JFrame owner, ExternalClient client) {
        ProtocolAccountDialog dlg = new ProtocolAccountDialog(manager, owner, client);
        dlg.showDialog();
    }

    public static synchronized void showAddFriend(JFrame owner, ExternalProtocolManager manager, ExternalClient client) {
        AddContactDialog dlg = new AddContactDialog(manager, owner);
        dlg.show(client);
    }

    public static synchronized void showAuthorizationView(ExternalClient client, AuthorizationReceived entry) {
        if (authorizationView == null) {
            // Reused the same way: only the first caller's skin is used.
            authorizationView = new AuthDialogController(client.getPeerMenuApi().skin);
        }
        authorizationView.showFor(client, entry);
    }

    /**
     * Prompts are consumed oldest first, and the entry is removed before onActivate runs, so it is
     * gone even if activation fails. With no prompts pending, this falls back to properties.
     */
    public void handleActivation(ExternalClient client) {
        if (client.authorizePrompts.size() == 0) {
            performMenuAction(MID_PROPERTIES, client);
            return;
        }
        ClientEntry entry = client.authorizePrompts.get(0);
        client.authorizePrompts.remove(entry);
        entry.onActivate();
    }

    /**
     * Builds a continue/cancel alert from skin strings, filling %1 with the display name and %2
     * with the service name; performMenuAction treats a result of 0 as continue.
     */
    public int confirmRemove(String displayName, String serviceName) {
        String s_ok = manager.getPeerMenuAPI().skin.getSkin().findStringTableEntry("alert.continue");
        String s_cancel = manager.getPeerMenuAPI().skin.getSkin().findStringTableEntry("alert.cancel");
        String[] buttons = { s_ok, s_cancel };
        String msg = manager.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.acct.remove.alert");
        msg = Toolbox.replaceAll(msg, "%1", displayName);
        msg = Toolbox.replaceAll(msg, "%2", serviceName);

        String title = manager.getPeerMenuAPI().skin.getSkin().findStringTableEntry("protocol.acct.remove.title");
        title = Toolbox.replaceAll(title, "%1", displayName);

        return manager.getPeerMenuAPI().doAlertDialog(manager.getPeerMenuAPI().skin.getFrame(0),
                Skin.findImage("Common.Warning"), "notify", msg, title, buttons, 1);
    }

    public void performMenuAction(int menu_id, final ExternalClient client) {
        // ids from MID_STATE_BASE upward select a status entry
        if (menu_id >= MID_STATE_BASE) {
            client.setStatus(menu_id - MID_STATE_BASE, null);
            return;
        }

        switch (menu_id) {
        case MID_CONNECT:
            client.connect(false);
            break;

        case MID_DISCONNECT:
            client.disconnect();
            break;

        case MID_AUTHORIZATION:
            showAuthorization(client);
            break;

        case MID_RECEIVE:
            handleActivation(client);
            break;

        case MID_PROPERTIES:
            showProperties(null, client);
            break;

        case MID_ADD_FRIEND:
            showAddFriend(null, manager, client);
            break;

        case MID_REMOVE: {
            int n = confirmRemove(client.getDisplayName(), client.getProtocolName());
            // Any answer but 0 cancels the removal.
            if (n != 0)
                return;

            // Removal runs on a background task, so the calling thread is not held while the
            // manager removes the account.
            BackgroundTask task = new BackgroundTask("Remove Account", true) {
                @Override
                public void performTask() {
                    manager.removeClient(client.getProtocol(), client.getLoginName());
                }
            };
            task.start();
        }
            break;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The source must be an InstanceMenuItem; its id comes from the skin's menu table, not
        // from the event.
        InstanceMenuItem item_source = (InstanceMenuItem) e.getSource();
        int skin_mid = manager.getPeerMenuAPI().skin.getSkin().skinMenu.getMenuItemID(item_source);
        ExternalClient client = (ExternalClient) item_source.getClientProperty(PROP_CLIENT);
        performMenuAction(skin_mid, client);
    }
}
