/*
 * Registers named text styles on a message pane, copying color and font from skin template labels,
 * then lets the emoticon manager add its own styles with the window's emoticon prefix. The seven
 * labels are static and each is created only while still null, so later panes reuse them even if a
 * different skin is passed. Every style derives from "normal", which is based on the default style
 * context, so attributes not set fall back to those defaults.
 */
package qnext.peernode.message;

import com.qnext.skin.InstanceLabel;
import com.qnext.skin.Skin;

import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Sets up the text styles of the message pane from the skin's template labels.
 */
public final class MessageStyles
{
	/**
	 * Cached InstanceLabels that we searched for once.
	 */
	private static InstanceLabel outgoingLabel, incomingLabel, statusLabel, notifyLabel, timeLabel, urlLabel, spellLabel;

	private static InstanceLabel labelOrTemplate(Skin skin, InstanceLabel label, String template)
	{
		// A cached label is returned unchanged; only null makes a new one from the template.
		if (label == null) label = skin.utility.createTemplateLabel(template);
		return label;
	}

	/**
	 * Copies foreground, font size, family, bold and italic; all other attributes are inherited
	 * from the given parent style.
	 */
	private static void addStyleFrom(JTextPane pane, String styleName, Style from, InstanceLabel label)
	{
		Style style = pane.addStyle(styleName, from);
		StyleConstants.setForeground(style, label.getForeground());
		StyleConstants.setFontSize(style, label.getFont().getSize());
		StyleConstants.setFontFamily(style, label.getFont().getFamily());
		StyleConstants.setBold(style, label.getFont().isBold());
		StyleConstants.setItalic(style, label.getFont().isItalic());
	}

	protected static void initStyles(InstantMessageContactPane pnmw, JTextPane pane)
	{
		Skin skin = pnmw.getPeerApi().skin.getSkin();

		outgoingLabel = labelOrTemplate(skin, outgoingLabel, "PNIM.Message.Outgoing");
		incomingLabel = labelOrTemplate(skin, incomingLabel, "PNIM.Message.Incoming");
		statusLabel = labelOrTemplate(skin, statusLabel, "PNIM.Message.Status");
		notifyLabel = labelOrTemplate(skin, notifyLabel, "PNIM.Message.Notify.Info");
		timeLabel = labelOrTemplate(skin, timeLabel, "PNIM.Message.Time");
		urlLabel = labelOrTemplate(skin, urlLabel, "PNIM.Message.URL");
		spellLabel = labelOrTemplate(skin, spellLabel, "PNIM.Message.SpellError");

		Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
		Style regular = pane.addStyle("normal", def);

		addStyleFrom(pane, "message_out", regular, outgoingLabel);
		addStyleFrom(pane, "message_in", regular, incomingLabel);
		addStyleFrom(pane, "status", regular, statusLabel);
		addStyleFrom(pane, "notify_message", regular, notifyLabel);
		addStyleFrom(pane, "time", regular, timeLabel);

		// The url style changes only color and underline, taking its font from "normal" rather
		// than from urlLabel.
		Style URL = pane.addStyle("url", regular);
		StyleConstants.setForeground(URL, urlLabel.getForeground());
		StyleConstants.setUnderline(URL, true);

		// The error style changes only the foreground color.
		Style error = pane.addStyle("error", regular);
		StyleConstants.setForeground(error, spellLabel.getForeground());

		pnmw.getPeerApi().getEmoticonManager().initializePaneStyles(pnmw.getEmoticonPrefix(), pane);
	}
}
