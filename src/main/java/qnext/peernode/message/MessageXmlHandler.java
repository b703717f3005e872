/*
 * Turns preference XML text into one MessageSettings object and a series of protocol accounts.
 * parseSettings feeds the UTF-8 bytes to a Parser, which calls back startElement, characters and
 * endElement. Each branch is chosen by the tag path given to tokenPath. Two fields carry state
 * between these callbacks: result collects the plain settings, and entry holds the account
 * currently being read. An account is created when its protocol element opens, filled by
 * characters, passed to sink when the element closes, and then cleared.
 */
package qnext.peernode.message;

import com.qnext.sax.Parser;
import com.qnext.sax.SAXHandler;

import java.io.IOException;

import org.xml.sax.SAXException;

import qnext.peernode.message.external.ExternalProtocolManager;
import qnext.peernode.message.external.ProtocolAccount;

/**
 * Fills result from the preferences XML and hands each protocol account to the sink as soon as its
 * element closes. The TAG_ constants are indexes into MessageSettings.TAG_NAMES, which the
 * parser is built with.
 */
public final class MessageXmlHandler extends SAXHandler {

    // settings filled in while parsing
    public MessageSettings result = new MessageSettings();

    // temporary variables
    private ProtocolAccount entry = null;
    /**
     * Receives each finished account through addClient(entry, true).
     */
    private ExternalProtocolManager sink;

    /**
     * sink is dereferenced in endElement whenever a protocol element closes under external, so it
     * must be set before such XML is parsed.
     */
    public MessageXmlHandler(ExternalProtocolManager sink) {
        this.sink = sink;
    }

    /**
     * Return result of parsing preferences XML file.
     */
    public MessageSettings getResult() {
        // Returns the same object that parseSettings fills. Called before any parse, it holds
        // whatever a new MessageSettings starts with.
        return result;
    }

    /**
     * Parse raw XML data and return resulting preferences.
     */
    public MessageSettings parseSettings(String rawData) {
        try {
            Parser parser = new Parser(this, MessageSettings.TAG_NAMES);
            // getBytes("utf-8") can throw UnsupportedEncodingException, which is an IOException,
            // so the second catch below covers it.
            parser.parse(rawData.getBytes("utf-8"));
        } catch (SAXException e) {
            // After a parse error the fields set before the failure stay in result. Accounts
            // already passed to sink are not taken back.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Repeated calls on one handler write into this same MessageSettings, so a later document
        // overwrites only the fields it contains.
        return result;
    }


    /**
     * SAX event handler.
     */
    public void startElement(int tag) throws SAXException {
        switch (tag) {
            case MessageSettings.TAG_PROTOCOL:
                // Only a protocol element inside the external element starts an account; one anywhere
                // else is ignored. The account fields below rely on entry having been created here.
                if (tokenPath(new int[]{MessageSettings.TAG_EXTERNAL, MessageSettings.TAG_PROTOCOL}))
                    entry = new ProtocolAccount();
                break;
        }

    }
    public void endElement(int tag) throws SAXException {
        switch (tag) {
            case MessageSettings.TAG_PROTOCOL:
                // The end tag is matched against the same path as the start tag, so a protocol
                // element outside external never hands entry to sink. Resetting entry gives the
                // next protocol element a fresh account.
                if (tokenPath(new int[]{MessageSettings.TAG_EXTERNAL, MessageSettings.TAG_PROTOCOL})) {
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
        // The first matching path wins and its branch returns; text under a path that no branch
        // matches is dropped. Boolean fields go through parseBoolean.
        if (tokenPath(new int[]{MessageSettings.TAG_SPELLCHECKER})) {
            result.spellChecking = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_SOUND})) {
            result.playSound = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_VISITORS})) {
            result.allowVisitors = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_TYPING})) {
            result.typing = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_ENTER})) {
            result.sendOnEnter = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_AUTOHIDE})) {
            result.autoHide = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_EMOTICONS})) {
            result.emoticons = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_LOGBLOCK})) {
            result.logBlock = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_ATTRIBUTES, MessageSettings.TAG_FACE})) {
            // The font family is trimmed, but the account's username, password and host below are
            // stored exactly as given, surrounding whitespace included.
            result.fontStyle.fontFamily = value.trim();
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_ATTRIBUTES, MessageSettings.TAG_SIZE})) {
            // Numbers are trimmed before parsing, so text such as " 12 " under attributes/size
            // sets fontSize to 12.
            result.fontStyle.fontSize = Integer.parseInt(value.trim());
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_ATTRIBUTES, MessageSettings.TAG_COLOR})) {
            result.fontStyle.color = parseEncodedColor(value);
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_ATTRIBUTES, MessageSettings.TAG_BOLD})) {
            result.fontStyle.bold = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_ATTRIBUTES, MessageSettings.TAG_ITALIC})) {
            result.fontStyle.italic = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_ATTRIBUTES, MessageSettings.TAG_UNDERLINE})) {
            result.fontStyle.underline = parseBoolean(value);
            return;
        }
        // These account branches write into entry, which is non-null only between the opening and
        // closing of a protocol element under external.
        if (tokenPath(new int[]{MessageSettings.TAG_EXTERNAL, MessageSettings.TAG_PROTOCOL, MessageSettings.TAG_USERNAME})) {
            entry.username = value;
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_EXTERNAL, MessageSettings.TAG_PROTOCOL, MessageSettings.TAG_PASSWORD})) {
            entry.password = value;
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_EXTERNAL, MessageSettings.TAG_PROTOCOL, MessageSettings.TAG_ID})) {
            // The id element sets entry.protocol, and the state element sets entry.status; both
            // are trimmed integers.
            entry.protocol = Integer.parseInt(value.trim());
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_EXTERNAL, MessageSettings.TAG_PROTOCOL, MessageSettings.TAG_STATE})) {
            entry.status = Integer.parseInt(value.trim());
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_EXTERNAL, MessageSettings.TAG_PROTOCOL, MessageSettings.TAG_CONNECT})) {
            entry.autoLogin = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_EXTERNAL, MessageSettings.TAG_PROTOCOL, MessageSettings.TAG_RECONNECT})) {
            entry.autoReconnect = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_EXTERNAL, MessageSettings.TAG_PROTOCOL, MessageSettings.TAG_SERVER})) {
            entry.host = value;
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_EXTERNAL, MessageSettings.TAG_PROTOCOL, MessageSettings.TAG_PORT})) {
            entry.port = Integer.parseInt(value.trim());
            return;
        }
        // The secure element sets tlsRequired, while the require-secure element below sets
        // sslEnabled.
        if (tokenPath(new int[]{MessageSettings.TAG_EXTERNAL, MessageSettings.TAG_PROTOCOL, MessageSettings.TAG_SECURE})) {
            entry.tlsRequired = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_EXTERNAL, MessageSettings.TAG_PROTOCOL, MessageSettings.TAG_REQUIRE_SECURE})) {
            entry.sslEnabled = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_EXTERNAL, MessageSettings.TAG_PROTOCOL, MessageSettings.TAG_XMPP})) {
            entry.useXmpp = parseBoolean(value);
            return;
        }
        if (tokenPath(new int[]{MessageSettings.TAG_EXTERNAL, MessageSettings.TAG_PROTOCOL, MessageSettings.TAG_SUBTYPE})) {
            // The subtype element sets accountType, parsed as a trimmed integer like the other
            // numeric fields.
            entry.accountType = Integer.parseInt(value.trim());
            return;
        }
    }

}
