package qnext.peernode.message.external;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Makes it so labels can appear in cells and maintain their alignment and behaviour
 * when adapting to selection and unselection.
 */
public class LabelCellRenderer extends DefaultTableCellRenderer {

    /**
     * Overrides to make sure labels get their right attributes too.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                  boolean hasFocus, int row, int column) {
        // The superclass sets up the selection colours, focus border and font for this cell; they
        // are copied onto the model's own label below.
        JComponent component = (JComponent)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if(value instanceof JLabel) {
            JLabel label = (JLabel) value;
            label.setFont(component.getFont());
            label.setBackground(component.getBackground());
            label.setForeground(component.getForeground());
            label.setBorder(component.getBorder());
            // Opacity must be copied as well, or a selected row's background would not paint
            // behind the label.
            label.setOpaque(component.isOpaque());
            return label;
        } else {
            return component;
        }
    }
}
