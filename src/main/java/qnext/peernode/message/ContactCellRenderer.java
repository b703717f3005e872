/*
 * Renders each contact row as a panel holding a skin checkbox and the default label, styling
 * offline contacts with the skin's offline template and shading alternate rows. One panel,
 * checkbox and label are built on first use and reused for every row, so each call must reset
 * every property it changes. The checkbox shows the window's own selection of users, not the
 * list's selection.
 */
package qnext.peernode.message;

import com.qnext.skin.ComponentCheckBox;
import com.qnext.skin.InstanceCheckBox;
import com.qnext.skin.InstanceLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import qnext.services.peernode.PeerNodeWrapper;

/**
 * Cell renderer for the list of contacts.
 */
public class ContactCellRenderer extends DefaultListCellRenderer
{
	/**
	 * Stores the color for alternating rows.
	 */
	private Color alternateColor;

	/**
	 * Reference to the parent window.
	 */
	private InstantMessageContactPane parent;

	/**
	 * Cached data.
	 */
	private JPanel panel = null;
	private JPanel cellPanel = null;
	private InstanceCheckBox checkBox = null;
	private InstanceLabel onlineLabel;
	private InstanceLabel offlineLabel;

	public ContactCellRenderer(InstantMessageContactPane parent)
	{
		this.parent = parent;
		// Background for odd unselected rows, falling back to white when the skin has no such
		// color.
		this.alternateColor = parent.getPeerApi().skin.getSkin().resolveColor("Service.Color.List.Alternate", Color.WHITE);

		this.onlineLabel = parent.getPeerApi().skin.getUtility().createTemplateLabel("MAIN.friends.template.online");
		this.offlineLabel = parent.getPeerApi().skin.getUtility().createTemplateLabel("MAIN.friends.template.offline");
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		String tt = null;

		// DefaultListCellRenderer returns itself as the label, so the same label is added to the
		// panel once and reused.
		if (panel == null)
		{
			panel = new JPanel(new BorderLayout());
			cellPanel = new JPanel(new BorderLayout());
			panel.add(cellPanel, BorderLayout.CENTER);

			checkBox = parent.getPeerApi().skin.getUtility().createTemplateCheckBox();
			cellPanel.setOpaque(false);
			checkBox.setOpaque(false);

			Dimension cbd = checkBox.getPreferredSize();
			// The checkbox keeps its preferred height but is narrowed to the width of its base
			// image.
			cbd.width = ((ComponentCheckBox) checkBox.getComponentTemplate()).getBaseImage().getIconWidth();
			checkBox.setPreferredSize(cbd);

			panel.setOpaque(true);
			cellPanel.add(checkBox, BorderLayout.WEST);
			cellPanel.add(label, BorderLayout.CENTER);
		}

		if (value instanceof PeerNodeWrapper)
		{
			tt = ((PeerNodeWrapper) value).getToolTip();

			PeerNodeWrapper pnw = (PeerNodeWrapper) value;
			label.setIcon(pnw.getStateIcon(false));

			// Email clients are styled as online even when isOnline is false.
			if (!pnw.isOnline() && !pnw.isEmailClient())
			{
				label.setForeground(offlineLabel.getForeground());
				label.setFont(this.offlineLabel.getFont());
			}
			else
			{
				label.setForeground(onlineLabel.getForeground());
				label.setFont(this.onlineLabel.getFont());
			}
		}

		checkBox.setSelected(parent.isUserSelected(value));
		// Even and selected rows keep the label's background; odd unselected rows get
		// alternateColor, e.g. index 3 unselected is shaded, index 4 is not.
		panel.setBackground((index % 2 == 0 || isSelected) ? label.getBackground() : alternateColor);
		label.setBackground(panel.getBackground());
		// The label's border moves to the outer panel so it frames the whole row, checkbox
		// included; clearing it on the label keeps it from being drawn twice.
		panel.setBorder(label.getBorder());
		label.setBorder(null);
		label.setIconTextGap(0);
		// For values that are not PeerNodeWrapper, tt stays null and clears the tooltip left by
		// the previous row.
		panel.setToolTipText(tt);

		return panel;
	}
}
