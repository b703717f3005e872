/*
 * Supplies rows for a table of sent authorization requests, reading each row live from the
 * dialog's sent list, so the row count and cell values follow that list as it changes. Cells of
 * the known columns come back as one shared JLabel filled with an icon and text, and
 * getColumnClass reports JLabel so a renderer can show it directly.
 */
package qnext.peernode.message.external;

import com.qnext.skin.Skin;

import java.text.DateFormat;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * This is the table model for the authorization sent table.
 */
public class AuthorizationSentTableModel extends AbstractTableModel {
    
    public static final int NAME_COLUMN = 0;
    public static final int DATE_COLUMN = 1;
    public static final int STATUS_COLUMN = 2;
    public static final int EXTRA_COLUMN = 3;

    private java.text.DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    /**
     * Sized for the name, date and status headers set in the constructor; getColumnCount reports
     * this length.
     */
    protected String columnNames[] = new String[3];

    private AuthorizationDialog context = null;
    /**
     * One label is reused for every cell, so each returned value must be drawn before the next one
     * is asked for.
     */
    private JLabel iconLabel = new JLabel();
    private ImageIcon viewedIcon = null;

    /**
     * Constructor
     */
    public AuthorizationSentTableModel(AuthorizationDialog context) {
        this.context = context;

        Skin skin = context.getMenuApi().skin.getSkin(); 
        columnNames[NAME_COLUMN]    = skin.findStringTableEntry("protocol.auth.sent.table.Name");
        columnNames[DATE_COLUMN]    = skin.findStringTableEntry("protocol.auth.sent.table.Date");
        columnNames[STATUS_COLUMN]  = skin.findStringTableEntry("protocol.auth.sent.table.Status");

        viewedIcon  = Skin.findImage("Protocol.Authorization.Viewed");
    }

    /**
     * Gets the height to use for the row.
     */
    public int getIconRowHeight(JTable table) {
        // Rows take the height of the viewed icon when the skin supplies it, otherwise the table's
        // own row height.
        if(viewedIcon != null) {
            return viewedIcon.getIconHeight();
        }
        return table.getRowHeight();
    }

    // Interface implementation.
    public int getColumnCount() { return columnNames.length; }
    @Override
    public Class getColumnClass(int columnIndex) { return JLabel.class; }

    // Class implementation
    public int getRowCount() {
        AuthorizationSentList list = context.getSentList();
        if (list != null) {
            return list.size();
        }
        // No list yet means an empty table.
        return 0;
    }

    /**
     * Gets the name of the column requested.
     */
    @Override
    public String getColumnName(int column) { return columnNames[column]; }

    /**
     * Gets the value at the specified row/column pair.
     */
    public Object getValueAt(int row, int column) {
        AuthorizationSentList list = context.getSentList();
        // A missing list or row yields an empty string instead of a label.
        if (list == null) {
            return "";
        }
        AuthorizationSent sent = list.getSent(row);
        if (sent == null) {
            return "";
        }
        // Cleared first because the label is shared; only the name column sets an icon back.
        iconLabel.setIcon(null);

        switch(column) {
            case NAME_COLUMN:
                iconLabel.setIcon(viewedIcon);
                iconLabel.setText(" " + sent.getUser());
                return iconLabel;
            case DATE_COLUMN:
                iconLabel.setText(" " + dateFormat.format(sent.getDate()));
                return iconLabel;
            case STATUS_COLUMN:
                String message = " " + AuthorizationDialog.sentStatusText(context.getMenuApi().skin, sent.getStatus());
                // Requests still in the sent state also show how often they were sent, so a count
                // of 3 appends "(3)".
                if (sent.getStatus() == AuthorizationSent.STATUS_SENT) {
                    message += "(" + sent.getRequestCount() + ")";
                }
                iconLabel.setText(message);
                return iconLabel;
             default:
                 return "???";
        }
    }
}
