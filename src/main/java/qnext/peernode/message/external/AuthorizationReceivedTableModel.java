/*
 * Serves rows of the dialog's received table by reading the dialog's current received store on
 * every call, with nothing cached. Every cell value is one shared JLabel, cleared and refilled per
 * call, so a renderer must use it before the next getValueAt. Column headers come from the
 * "protocol.auth.sent.table" string keys.
 */
package qnext.peernode.message.external;

import com.qnext.skin.Skin;

import java.text.DateFormat;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class AuthorizationReceivedTableModel extends AbstractTableModel
{
	public static final int COL_NAME = 0;
	public static final int COL_NICK = 1;
	public static final int COL_DATE = 2;
	public static final int COL_STATUS = 3;
	public static final int COL_UNUSED = 4;
	
	private DateFormat dateFormat = DateFormat.getDateTimeInstance(
			DateFormat.SHORT, DateFormat.SHORT);
	/**
	 * Holds four entries, so getColumnCount is 4 and COL_UNUSED is never a real column.
	 */
	protected String[] columnNames = new String[4];
	private JLabel iconLabel = new JLabel();
	private AuthorizationDialog dialog = null;
	private ImageIcon viewedIcon = null;
	private ImageIcon pendingIcon = null;
	
	public AuthorizationReceivedTableModel(AuthorizationDialog dialog)
	{
		this.dialog = dialog;
		Skin skin = this.dialog.getMenuApi().skin.getSkin();
		this.columnNames[COL_NAME] = skin.findStringTableEntry("protocol.auth.sent.table.Name");
		this.columnNames[COL_NICK] = skin.findStringTableEntry("protocol.auth.sent.table.Nick");
		this.columnNames[COL_DATE] = skin.findStringTableEntry("protocol.auth.sent.table.Date");
		this.columnNames[COL_STATUS] = skin.findStringTableEntry("protocol.auth.sent.table.Status");
		this.viewedIcon = Skin.findImage("Protocol.Authorization.Viewed");
		this.pendingIcon = Skin.findImage("Protocol.Authorization.Pending");
	}
	
	/**
	 * Uses the viewed icon's height when that image was found; otherwise it keeps the table's
	 * current row height.
	 */
	public int getPreferredRowHeight(JTable table)
	{
		if (this.viewedIcon != null)
			return(this.viewedIcon.getIconHeight());
		return(table.getRowHeight());
	}
	
	public int getColumnCount()
	{
		return(this.columnNames.length);
	}
	
	/**
	 * Every column reports JLabel so the dialog's LabelCellRenderer, registered for JLabel, draws
	 * all cells.
	 */
	public Class getColumnClass(int column)
	{
		return(JLabel.class);
	}
	
	public int getRowCount()
	{
		AuthorizationStore store = this.dialog.getReceivedList();
		if (store != null)
			return(store.size());
		return(0);
	}
	
	public String getColumnName(int column)
	{
		return(this.columnNames[column]);
	}
	
	public Object getValueAt(int row, int column)
	{
		AuthorizationStore store = this.dialog.getReceivedList();
		// A missing store (no client opened) or a row the store cannot supply yields an empty
		// string instead of a label.
		if (store==null)
			return("");
		AuthorizationReceived received = store.get(row);
		if (received==null)
			return("");

		// Cleared first so that only the name column ever carries an icon, since the label is
		// reused.
		this.iconLabel.setIcon(null);
		switch (column)
		{
		case COL_NAME:
			this.iconLabel.setIcon(received.getViewed()==true?
				this.viewedIcon:this.pendingIcon);
			this.iconLabel.setText(" "+received.getUser());
			return(this.iconLabel);
		case COL_NICK:
			this.iconLabel.setText(" "+received.getNick());
			return(this.iconLabel);
		case COL_DATE:
			this.iconLabel.setText(" "+this.dateFormat.format(received.getDate()));
			return(this.iconLabel);
		case COL_STATUS:
			this.iconLabel.setText(" "+AuthorizationDialog.receivedStatusText(
					this.dialog.getMenuApi().skin, received.getStatus()));
			return(this.iconLabel);
		}
		// Reached only for a column index outside 0 to 3.
		return("???");
	}	
}
