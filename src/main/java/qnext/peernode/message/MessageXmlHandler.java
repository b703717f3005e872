package qnext.peernode.message;

import com.qnext.sax.Parser;
import com.qnext.sax.SAXHandler;

import java.io.IOException;

import org.xml.sax.SAXException;

import qnext.peernode.message.external.ExternalProtocolManager;
import qnext.peernode.message.external.ProtocolAccount;

/**
 * Fills result from the preferences XML and hands each protocol account to the sink as soon as its
 * element closes. The numeric tags only have meaning against MessageSettings.TAG_NAMES, which the
 * parser is built with.
 */
public final class MessageXmlHandler extends SAXHandler {

    // settings filled in while parsing
    public MessageSettings result = new MessageSettings();

    // temporary variables
    private ProtocolAccount entry = null;
    private ExternalProtocolManager sink;

    public MessageXmlHandler(ExternalProtocolManager sink) {
        this.sink = sink;
    }

    /**
     * Return result of parsing preferences XML file.
     */
    public MessageSettings getResult() {
        return result;
    }

    /**
     * Parse raw XML data and return resulting preferences.
     */
    public MessageSettings parseSettings(String rawData) {
        // SAX and I/O errors are printed and swallowed, so the caller gets whatever fields were
        // set before the failure. A non-numeric integer field throws NumberFormatException, which
        // is not caught here and reaches the caller.
        try {
            Parser parser = new Parser(this, MessageSettings.TAG_NAMES);
            parser.parse(rawData.getBytes("utf-8"));
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * SAX event handler.
     */
    public void startElement(int tag) throws SAXException {
        switch (tag) {
            case 10:
                // Only an element 10 on the path {9, 10} starts an account; a 10 anywhere else is
                // ignored. The account fields below rely on entry having been created here.
                if (tokenPath(new int[]{9, 10}))
                    entry = new ProtocolAccount();
                break;
        }

    }
    public void endElement(int tag) throws SAXException {
        switch (tag) {
            case 10:
                if (tokenPath(new int[]{9, 10})) {
                    // The account is passed on with true at its closing tag. Clearing entry stops
                    // later text from writing into an account the sink already holds.
                    sink.addClient(entry, true);
                    entry = null;
                }
                break;
        }
    }

    /**
     * SAX event handler for standard elements.
     */
    public void characters(String value) throws SAXException {
        // The first matching path wins and returns. Integer fields and the font face are trimmed;
        // username, password and host keep any surrounding whitespace.
        if (tokenPath(new int[]{0})) {
            result.spellChecking = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{2})) {
            result.playSound = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{1})) {
            result.allowVisitors = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{3})) {
            result.typing = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{8})) {
            result.sendOnEnter = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{6})) {
            result.autoHide = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{4})) {
            result.emoticons = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{5})) {
            result.logBlock = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{25, 26})) {
            result.fontStyle.fontFamily = value.trim();
            return;
        }
        if (tokenPath(new int[]{25, 27})) {
            result.fontStyle.fontSize = Integer.parseInt(value.trim());
            return;
        }
        if (tokenPath(new int[]{25, 28})) {
            result.fontStyle.color = parseEncodedColor(value);
            return;
        }
        if (tokenPath(new int[]{25, 29})) {
            result.fontStyle.bold = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{25, 30})) {
            result.fontStyle.italic = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{25, 31})) {
            result.fontStyle.underline = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{9, 10, 16})) {
            entry.username = value;
            return;
        }
        if (tokenPath(new int[]{9, 10, 17})) {
            entry.password = value;
            return;
        }
        if (tokenPath(new int[]{9, 10, 11})) {
            entry.protocol = Integer.parseInt(value.trim());
            return;
        }
        if (tokenPath(new int[]{9, 10, 14})) {
            entry.status = Integer.parseInt(value.trim());
            return;
        }
        if (tokenPath(new int[]{9, 10, 13})) {
            entry.autoLogin = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{9, 10, 15})) {
            entry.autoReconnect = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{9, 10, 18})) {
            entry.host = value;
            return;
        }
        if (tokenPath(new int[]{9, 10, 19})) {
            entry.port = Integer.parseInt(value.trim());
            return;
        }
        if (tokenPath(new int[]{9, 10, 21})) {
            entry.tlsRequired = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{9, 10, 22})) {
            entry.sslEnabled = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{9, 10, 20})) {
            entry.useXmpp = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{9, 10, 23})) {
            entry.accountType = Integer.parseInt(value.trim());
            return;
        }
    }

}
