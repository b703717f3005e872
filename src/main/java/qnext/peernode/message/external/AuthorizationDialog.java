package qnext.peernode.message.external;

import com.qnext.skin.ApplicationCallback;
import com.qnext.skin.InstanceQuery;
import com.qnext.skin.InstanceTable;
import com.qnext.skin.Skin;
import com.qnext.skin.SkinDialog;
import com.qnext.utility.Toolbox;

import javax.swing.JLabel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;

import qnext.services.api.PeerMenuAPI;
import qnext.services.api.SkinAPI;

public class AuthorizationDialog implements ApplicationCallback
{
	private InstanceTable sentTable = null;
	private InstanceTable receivedTable = null;
	private InstanceQuery viewSentButton = null;
	private InstanceQuery removeSentButton = null;
	private InstanceQuery requestButton = null;
	private InstanceQuery viewReceivedButton = null;
	private InstanceQuery removeReceivedButton = null;
	private SkinDialog dialog = null;
	/**
	 * Null until open is called. Both list getters and both table models depend on it, and open
	 * replaces it for each client shown.
	 */
	private ExternalClient client = null;
	private AuthorizationSentTableModel sentModel = null;
	private AuthorizationReceivedTableModel receivedModel = null;
	private PeerMenuAPI menuApi = null;

	/**
	 * The models are built before buildDialog because buildDialog installs them. If buildDialog
	 * throws, the error is only printed and the dialog may stay null, which show, isShowing, hide
	 * and disposeDialog check for.
	 */
	public AuthorizationDialog(PeerMenuAPI menuApi)
	{
		Skin.validateThread();
		this.menuApi = menuApi;
		this.sentModel = new AuthorizationSentTableModel(this);
		this.receivedModel = new AuthorizationReceivedTableModel(this);

		try
		{
			this.buildDialog();
		} catch (Exception error)
		{
			error.printStackTrace();
		}
	}

	public PeerMenuAPI getMenuApi()
	{
		return (this.menuApi);
	}

	protected ExternalClient getClient()
	{
		return (this.client);
	}

	/**
	 * Returns null while no client has been opened. The received model turns that into zero rows.
	 */
	protected AuthorizationStore getReceivedList()
	{
		if (this.client != null)
			return (this.client.receivedStore);
		return (null);
	}

	protected AuthorizationSentList getSentList()
	{
		if (this.client != null)
			return (this.client.sentAuthorizations);
		return (null);
	}

	public void show()
	{
		Skin.validateThread();
		if (this.dialog != null)
		{
			this.updateReceivedButtons();
			this.updateSentButtons();
			this.dialog.setVisible(true);
		}
	}

	public boolean isShowing()
	{
		Skin.validateThread();
		if (this.dialog != null)
		{
			return (this.dialog.isVisible());
		}
		return (false);
	}

	/**
	 * Static so the received table model can call it per cell. Any status other than denied or
	 * accepted, including unknown values, falls back to the request text.
	 */
	protected static final String receivedStatusText(SkinAPI skinApi, int status)
	{
		switch (status)
		{
		case AuthorizationReceived.STATUS_DENIED:
			return (skinApi.getSkin().findStringTableEntry(
					"protocol.auth.view.Status.Deny"));
		case AuthorizationReceived.STATUS_ACCEPTED:
			return (skinApi.getSkin().findStringTableEntry(
					"protocol.auth.view.Status.Accept"));
		}
		return (skinApi.getSkin().findStringTableEntry(
				"protocol.auth.view.Status.Request"));
	}

	/**
	 * Same fallback rule as receivedStatusText, with the sent keys. Any status other than denied
	 * or accepted yields the sent text.
	 */
	protected static final String sentStatusText(SkinAPI skinApi, int status)
	{
		switch (status)
		{
		case AuthorizationSent.STATUS_DENIED:
			return (skinApi.getSkin().findStringTableEntry(
					"protocol.auth.sent.Status.Deny"));
		case AuthorizationSent.STATUS_ACCEPTED:
			return (skinApi.getSkin().findStringTableEntry(
					"protocol.auth.sent.Status.Accept"));
		}
		return (skinApi.getSkin().findStringTableEntry(
				"protocol.auth.sent.Status.Sent"));
	}

	/**
	 * Switches the dialog to this client, refreshes both tables against its lists, sets the title
	 * and icon, and then shows it. show comes last so the buttons are updated against the new
	 * lists.
	 */
	public void open(ExternalClient client)
	{
		Skin.validateThread();
		this.client = client;
		// Drops this client's AuthorizeMessage entries from authorizePrompts before the lists are
		// displayed.
		this.client.authorizePrompts.removeOfClass(AuthorizeMessage.class);
		// The shared tables show this client's lists from now on.
		this.onReceivedChanged(client);
		this.onSentChanged(client);
		String title = this.menuApi.skin.getSkin().findStringTableEntry(
				"protocol.auth.Title");
		// For example, a template "%1 Auth", protocol name "P" and login "u" give "P Auth(u)". No
		// space is added before the parenthesis.
		title = Toolbox.replaceAll(title, "%1", client.getProtocolName());
		title = title + "("+client.getLoginName()+")";
		this.dialog.getSkinContentPane().setTitle(title);
		ProtocolAccountDialog.setProtocolIcon(this.dialog, client.getProtocol(),
				client.getSubtype());
		this.show();
	}

	public void hide()
	{
		Skin.validateThread();
		if (this.dialog != null)
			this.dialog.setVisible(false);
	}

	/**
	 * Hides only when the removed client is the one on display. The client field is left as it
	 * was.
	 */
	public void onClientRemoved(ExternalClient client)
	{
		Skin.validateThread();
		if (client == this.client)
			this.hide();
	}

	/**
	 * The client argument is ignored. A change for any client refreshes the whole table, which
	 * then re-reads the current client's list.
	 */
	public void onReceivedChanged(ExternalClient client)
	{
		Skin.validateThread();
		this.receivedTable.tableChanged(new TableModelEvent(this.receivedModel));
	}

	public void onSentChanged(ExternalClient client)
	{
		Skin.validateThread();
		this.sentTable.tableChanged(new TableModelEvent(this.sentModel));
	}

	/**
	 * Selects row 0 because addSent inserts new entries at index 0. Calls for a client other than
	 * the displayed one are ignored.
	 */
	public void onSentSelectFirst(ExternalClient client)
	{
		Skin.validateThread();
		if (client == this.client)
			this.sentTable.getSelectionModel().setSelectionInterval(0, 0);
	}

	public void alertReceived(ExternalClient client)
	{
		Skin.validateThread();
		if (client == this.client)
			this.receivedTable.getSelectionModel().setSelectionInterval(0, 0);
	}

	public void onSentAdded(ExternalClient client, AuthorizationSent sent)
	{
		Skin.validateThread();
		if (client == this.client)
		{
			// Looks the entry up by identity in the displayed client's list and selects that
			// single row.
			int index = client.sentAuthorizations.indexOfSent(sent);
			this.sentTable.getSelectionModel().setSelectionInterval(index, index);
		}
	}

	public void disposeDialog()
	{
		Skin.validateThread();
		if (this.dialog != null)
			this.dialog.dispose();
	}

	public void parseAction(InstanceQuery instance, String[] components, int count)
	{
		Skin.validateThread();
		// Needs count of at least 4 so components[2] (list) and components[3] (action) both exist.
		if (count >= 4)
		{
			if (components[2].equalsIgnoreCase("receive"))
			{
				this.handleReceivedAction(components[3]);
			} else if (components[2].equalsIgnoreCase("sent"))
			{
				this.handleSentAction(components[3]);
			}
		}
	}

	private void handleSentAction(String action)
	{
		if (action.equalsIgnoreCase("add"))
		{
			ToolEventHandler.showAddFriend(null, this.client.getClientHost(),
					this.client);
		} else if (action.equalsIgnoreCase("remove"))
		{
			// Selected entries are collected before any removal, because removing by index would
			// shift later rows. With rows 1 and 3 selected, removing row 1 first would move the
			// old row 3 to index 2.
			int[] rows = this.sentTable.getSelectedRows();
			AuthorizationSent[] auths = new AuthorizationSent[rows.length];
			for (int scan = 0; scan < auths.length; scan++)
			{
				auths[scan] = this.getSentList().getSent(rows[scan]);
			}
			for (int scan = 0; scan < auths.length; scan++)
			{
				this.getSentList().removeSent(auths[scan]);
			}
			// The table is refreshed by hand here because removeSent itself fires no event.
			this.onSentChanged(this.client);
		} else if (action.equalsIgnoreCase("request"))
		{
			// getSelectedRow is -1 when nothing is selected. getSent then returns null, and the
			// request is skipped.
			AuthorizationSent sent = this.getSentList().getSent(
					this.sentTable.getSelectedRow());
			if (sent != null)
			{
				this.client.addBuddyRequest(sent.getUser(), null, "", false);
			}
		}
	}

	private void handleReceivedAction(String action)
	{
		if (action.equalsIgnoreCase("view"))
		{
			AuthorizationReceived auth = this.getReceivedList().get(
					this.receivedTable.getSelectedRow());
			if (auth != null)
			{
				ToolEventHandler.showAuthorizationView(this.client, auth);
			}
		} else if (action.equalsIgnoreCase("remove"))
		{
			// Same two-pass removal as the sent list: resolve all selected rows to entries first,
			// then remove them by object.
			int[] rows = this.receivedTable.getSelectedRows();
			AuthorizationReceived[] auths = new AuthorizationReceived[rows.length];
			for (int scan = 0; scan < auths.length; scan++)
			{
				auths[scan] = this.getReceivedList().get(rows[scan]);
			}
			for (int scan = 0; scan < auths.length; scan++)
			{
				this.getReceivedList().remove(auths[scan]);
			}
			this.onReceivedChanged(this.client);
		}
	}

	/**
	 * View needs the first selected row to resolve to an entry, while remove needs only a
	 * non-empty selection. Runs from show and from every selection change on the received table.
	 */
	private void updateReceivedButtons()
	{
		if (this.viewReceivedButton != null)
		{
			AuthorizationReceived selectedValue = this.getReceivedList().get(
					this.receivedTable.getSelectedRow());
			this.viewReceivedButton.getBaseComponent().setEnabled(
					(selectedValue != null));
		}
		if (this.removeReceivedButton != null)
		{
			this.removeReceivedButton.getBaseComponent().setEnabled(
					this.receivedTable.getSelectedRowCount() > 0);
		}
	}

	private void updateSentButtons()
	{
		// Resolved once and shared by the view and request checks. Request is enabled only when
		// the first selected entry reports canRequest.
		AuthorizationSent selectedValue = this.getSentList().getSent(
				this.sentTable.getSelectedRow());
		if (this.removeSentButton != null)
		{
			this.removeSentButton.getBaseComponent().setEnabled(
					this.sentTable.getSelectedRowCount() > 0);
		}
		if (this.viewSentButton != null)
		{
			this.viewSentButton.getBaseComponent().setEnabled(
					(selectedValue != null));
		}
		if (this.requestButton != null)
		{
			if (selectedValue != null)
				this.requestButton.getBaseComponent().setEnabled(
						selectedValue.canRequest());
			else
				this.requestButton.getBaseComponent().setEnabled(false);
		}
	}

	/**
	 * The tables are cast after lookup by class, while buttons are looked up by name alone and may
	 * be null. The update methods null-check the buttons for that reason.
	 */
	private void buildDialog() throws Exception
	{
		this.dialog = this.menuApi.skin.getUtility().createSkinDialog(this,
				this.menuApi.skin.getFrame(0), "PROTOCOL_AUTHORIZATION", false, null);

		this.sentTable = (InstanceTable) this.dialog.getSkinContentPane()
				.findComponent("PROTOCOL_AUTHORIZATION.sent", InstanceTable.class);
		this.receivedTable = (InstanceTable) this.dialog.getSkinContentPane()
				.findComponent("PROTOCOL_AUTHORIZATION.received",
						InstanceTable.class);
		this.viewSentButton = this.dialog.getSkinContentPane().findComponent(
				"PROTOCOL_AUTHORIZATION.sent.view");
		this.removeSentButton = this.dialog.getSkinContentPane().findComponent(
				"PROTOCOL_AUTHORIZATION.sent.remove");
		this.requestButton = this.dialog.getSkinContentPane().findComponent(
				"PROTOCOL_AUTHORIZATION.sent.request");
		this.viewReceivedButton = this.dialog.getSkinContentPane().findComponent(
				"PROTOCOL_AUTHORIZATION.received.view");
		this.removeReceivedButton = this.dialog.getSkinContentPane().findComponent(
				"PROTOCOL_AUTHORIZATION.received.remove");

		// The listener is added before setModel, so later selection changes keep the sent buttons
		// in step.
		if (this.sentTable != null)
		{
			this.sentTable.getSelectionModel().addListSelectionListener(
					new ListSelectionListener()
					{
						public void valueChanged(ListSelectionEvent event)
						{
							AuthorizationDialog.this.updateSentButtons();
						}
					});
			this.sentTable.setModel(this.sentModel);
			this.sentTable.setRowHeight(this.sentModel
					.getIconRowHeight(this.sentTable));
			this.sentTable.setDefaultRenderer(JLabel.class, new LabelCellRenderer());
			// Widths are shares of the table's width at build time: at 500 pixels, the name column
			// gets 200 and the date column 150.
			int width = this.sentTable.getSize().width;
			this.sentTable.getColumn(
					this.sentModel.columnNames[AuthorizationSentTableModel.NAME_COLUMN])
					.setPreferredWidth(width * 40 / 100);
			this.sentTable.getColumn(
					this.sentModel.columnNames[AuthorizationSentTableModel.DATE_COLUMN])
					.setPreferredWidth(width * 30 / 100);
		}
		if (this.receivedTable != null)
		{
			this.receivedTable.getSelectionModel().addListSelectionListener(
					new ListSelectionListener()
					{
						public void valueChanged(ListSelectionEvent event)
						{
							AuthorizationDialog.this.updateReceivedButtons();
						}
					});
			this.receivedTable.setModel(this.receivedModel);
			this.receivedTable.setRowHeight(this.receivedModel
					.getPreferredRowHeight(this.receivedTable));
			this.receivedTable.setDefaultRenderer(JLabel.class,
					new LabelCellRenderer());
			// Three shares total 84 percent and the status column is left unset. At 500 pixels,
			// name gets 120 and nick and date get 150 each. If the table has no width yet, every
			// preferred width set here is 0.
			int width = this.receivedTable.getSize().width;
			this.receivedTable.getColumn(
					this.receivedModel.columnNames[AuthorizationReceivedTableModel.COL_NAME])
					.setPreferredWidth(width * 24 / 100);
			this.receivedTable.getColumn(
					this.receivedModel.columnNames[AuthorizationReceivedTableModel.COL_NICK])
					.setPreferredWidth(width * 30 / 100);
			this.receivedTable.getColumn(
					this.receivedModel.columnNames[AuthorizationReceivedTableModel.COL_DATE])
					.setPreferredWidth(width * 30 / 100);
		}
	}
}
