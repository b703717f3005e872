/*
 * Holds the instant-messaging preferences and the default message font, and writes them as a run
 * of XML elements named from TAG_NAMES. The TAG_ constants are indices into TAG_NAMES, so tag
 * lookups and toXml depend on the two staying aligned. The constructor starts fontStyle as plain
 * text with no family or color, then hands it to InstantMessageContactPane.copyDefaultStyleTo.
 * toXml reads fontStyle.color, so a color must be present by the time it is called.
 */
package qnext.peernode.message;

import com.qnext.sax.Utility;

public final class MessageSettings
{
	/**
	 * Each value is the position of its tag in TAG_NAMES; for example TAG_ATTRIBUTES is 25 and
	 * TAG_NAMES[25] is "attributes".
	 */
	public static final int TAG_SPELLCHECKER = 0;
	public static final int TAG_VISITORS = 1;
	public static final int TAG_SOUND = 2;
	public static final int TAG_TYPING = 3;
	public static final int TAG_EMOTICONS = 4;
	public static final int TAG_LOGBLOCK = 5;
	public static final int TAG_AUTOHIDE = 6;
	public static final int TAG_MESSAGE = 7;
	public static final int TAG_ENTER = 8;
	public static final int TAG_EXTERNAL = 9;
	public static final int TAG_PROTOCOL = 10;
	public static final int TAG_ID = 11;
	public static final int TAG_VERSION = 12;
	public static final int TAG_CONNECT = 13;
	public static final int TAG_STATE = 14;
	public static final int TAG_RECONNECT = 15;
	public static final int TAG_USERNAME = 16;
	public static final int TAG_PASSWORD = 17;
	public static final int TAG_SERVER = 18;
	public static final int TAG_PORT = 19;
	public static final int TAG_XMPP = 20;
	public static final int TAG_SECURE = 21;
	public static final int TAG_REQUIRE_SECURE = 22;
	public static final int TAG_SUBTYPE = 23;
	public static final int TAG_RESOURCE = 24;
	public static final int TAG_ATTRIBUTES = 25;
	public static final int TAG_FACE = 26;
	public static final int TAG_SIZE = 27;
	public static final int TAG_COLOR = 28;
	public static final int TAG_BOLD = 29;
	public static final int TAG_ITALIC = 30;
	public static final int TAG_UNDERLINE = 31;
	public static final String[] TAG_NAMES = { "spellchecker", "visitors", "sound", "typing",
		"emoticons", "logblock", "autohide",
		"message", "enter",
		"external", "protocol", "id", "version", "connect", "state", "reconnect", "username",
		"password", "server", "port", "xmpp", "secure", "requireSecure",
		"subtype", "resource",
		"attributes", "face", "size", "color", "bold", "italic", "underline",
		"autoread","showmin" };

	/**
	 * Defaults used until other values are set: six features start on, while log blocking and
	 * auto-hide start off.
	 */
	protected boolean spellChecking = true;
	protected boolean allowVisitors = true;
	protected boolean playSound = true;
	protected boolean typing = true;
	protected boolean emoticons = true;
	protected boolean logBlock = false;
	protected boolean autoHide = false;
	protected boolean sendOnEnter = true;
	protected TextAttributes fontStyle = new TextAttributes(false, false, false, null, 0, null);

	public MessageSettings()
	{
		InstantMessageContactPane.copyDefaultStyleTo(fontStyle);
	}

	public String toXml()
	{
		// The color is written as three decimal components joined by commas, so pure red gives
		// "255,0,0".
		String color = fontStyle.color.getRed() + "," + fontStyle.color.getGreen() + "," + fontStyle.color.getBlue();
		// The output has no enclosing root element. It writes the eight flags in a fixed order
		// that differs from the constants' order, followed by a nested attributes element. Only
		// the font family passes through Utility.xmlEncode; the other values are booleans, numbers
		// and the comma-joined color digits.
		return "<" + TAG_NAMES[TAG_SPELLCHECKER] + ">" + spellChecking + "</" + TAG_NAMES[TAG_SPELLCHECKER] + ">" +
			"<" + TAG_NAMES[TAG_SOUND] + ">" + playSound + "</" + TAG_NAMES[TAG_SOUND] + ">" +
			"<" + TAG_NAMES[TAG_VISITORS] + ">" + allowVisitors + "</" + TAG_NAMES[TAG_VISITORS] + ">" +
			"<" + TAG_NAMES[TAG_TYPING] + ">" + typing + "</" + TAG_NAMES[TAG_TYPING] + ">" +
			"<" + TAG_NAMES[TAG_ENTER] + ">" + sendOnEnter + "</" + TAG_NAMES[TAG_ENTER] + ">" +
			"<" + TAG_NAMES[TAG_EMOTICONS] + ">" + emoticons + "</" + TAG_NAMES[TAG_EMOTICONS] + ">" +
			"<" + TAG_NAMES[TAG_LOGBLOCK] + ">" + logBlock + "</" + TAG_NAMES[TAG_LOGBLOCK] + ">" +
			"<" + TAG_NAMES[TAG_AUTOHIDE] + ">" + autoHide + "</" + TAG_NAMES[TAG_AUTOHIDE] + ">" +
			"<" + TAG_NAMES[TAG_ATTRIBUTES] + ">" +
				"<" + TAG_NAMES[TAG_FACE] + ">" + Utility.xmlEncode(fontStyle.fontFamily) + "</" + TAG_NAMES[TAG_FACE] + ">" +
				"<" + TAG_NAMES[TAG_SIZE] + ">" + fontStyle.fontSize + "</" + TAG_NAMES[TAG_SIZE] + ">" +
				"<" + TAG_NAMES[TAG_COLOR] + ">" + color + "</" + TAG_NAMES[TAG_COLOR] + ">" +
				"<" + TAG_NAMES[TAG_BOLD] + ">" + fontStyle.bold + "</" + TAG_NAMES[TAG_BOLD] + ">" +
				"<" + TAG_NAMES[TAG_ITALIC] + ">" + fontStyle.italic + "</" + TAG_NAMES[TAG_ITALIC] + ">" +
				"<" + TAG_NAMES[TAG_UNDERLINE] + ">" + fontStyle.underline + "</" + TAG_NAMES[TAG_UNDERLINE] + ">" +
			"</" + TAG_NAMES[TAG_ATTRIBUTES] + ">";
	}
}
