package qnext.peernode.message;

import com.qnext.skin.InstanceMenuItem;
import com.qnext.skin.InstanceTextPane;
import com.qnext.skin.SkinPopupMenu;
import com.qnext.spellchecker.WordMatchData;
import com.qnext.utility.Toolbox;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.SortedSet;

import javax.swing.JComponent;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import qnext.client.url.QNURL;

/**
 * Mouse and context menu management for editor panes.
 */
public class TextPaneMouseHandler implements MouseMotionListener, MouseListener, ActionListener {

    /**
     * Client property under which each spelling item stores its StatusEntry; actionPerformed reads
     * it back.
     */
    private static final String SUGGESTION_KEY = "node";
    private static final int MAX_SUGGESTIONS = 10;
    /**
     * Menu ID of the add-to-dictionary item. Suggestions use ADD_ITEM_ID + 1 onward, so they fall
     * to the default branch in actionPerformed.
     */
    private static final int ADD_ITEM_ID = 1;

    private InstanceTextPane textPane = null;
    /**
     * isUrl and wordStart are set by getLinkTextAt and read by handleMouse right after that call.
     * They describe the last region found, not the current mouse position.
     */
    private boolean isUrl = false;
    private int wordStart = 0;

    private InstantMessageContactPane owner;

    protected TextPaneMouseHandler(InstantMessageContactPane owner, InstanceTextPane textPane) {
        this.owner = owner;
        this.textPane = textPane;
    }

    /**
     * Retrieve contiguous link or error-colored region at the given document offset.
     */
    private String getLinkTextAt(int offset) {
        // A character counts as link text when its foreground matches the history pane's "url"
        // style; anything else is treated as error text. The region then grows both ways while
        // neighbouring characters share that color. For example, offset 7 inside link-colored
        // characters 4..13 gives nFirst 4, nLast 13 and a 10-character string.
        Color linkColor = StyleConstants.getForeground(owner.getHistoryPane().getStyle("url"));
        Color errorColor = StyleConstants.getForeground(owner.getHistoryPane().getStyle("error"));
        isUrl = StyleConstants.getForeground(textPane.getStyledDocument().getCharacterElement(offset).getAttributes()).equals(linkColor);
        Color theColor = (isUrl) ? linkColor : errorColor;
        int nFirst = offset, nLast = offset;

        for (; nFirst > 0; nFirst--)
            if (StyleConstants.getForeground(textPane.getStyledDocument().getCharacterElement(nFirst - 1).getAttributes()).equals(theColor))
                continue;
            else break;

        // Stopping at length - 1 keeps nLast + 1 inside the document.
        for (; nLast < textPane.getDocument().getLength() - 1; nLast++)
            if (StyleConstants.getForeground(textPane.getStyledDocument().getCharacterElement(nLast + 1).getAttributes()).equals(theColor))
                continue;
            else break;

        wordStart = nFirst;
        try {
            String rv = textPane.getStyledDocument().getText(nFirst, nLast - nFirst + 1);
            // The run can reach the paragraph's newline when it shares the color, so one trailing
            // newline is dropped. Any failure yields an empty string.
            return rv.endsWith("\n") ? rv.substring(0, rv.length() - 1) : rv;
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * Attempt to find the character offset in the document for a given panel point.
     *
     * @param place location relative to document margins
     * @return int document position of character; -1 if none found
     */
    private int findLinkOffset(Point place) {
        // Also sets the cursor, which is all mouseMoved uses it for: a hand over links, the
        // default cursor over error text and the text cursor elsewhere. Only link- and
        // error-colored offsets are returned.
        Color linkColor = StyleConstants.getForeground(owner.getHistoryPane().getStyle("url"));
        Color errorColor = StyleConstants.getForeground(owner.getHistoryPane().getStyle("error"));
        try {
            // find closest matching offset to potential click point
            int phere = textPane.viewToModel(place);
            // -1 model position means not over text at all
            // document may be empty
            if (phere < 0) {
                return (-1);
            }
            // test for color of current character
            AttributeSet ras = textPane.getStyledDocument().getCharacterElement(phere).getAttributes();
            if (StyleConstants.getForeground(ras).equals(linkColor)) {
                textPane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                return (phere);
            } else if (StyleConstants.getForeground(ras).equals(errorColor)) {
                textPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return (phere);
            } else {
                textPane.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
                return (-1);
            }
        } catch (Exception e) {
            return (-1);
        }
    }

    /**
     * Activated when mouse moves over an instant message.
     *
     */
    public void mouseMoved(MouseEvent me) {
        findLinkOffset(me.getPoint());
    }

    /**
     * Associate spelling menu action with action on document.
     */
    public void actionPerformed(ActionEvent ev) {
        InstanceMenuItem imi = (InstanceMenuItem) ev.getSource();
        int itemId = owner.getPeerApi().skin.getSkin().skinMenu.getMenuItemID(imi);
        Object pObj = imi.getClientProperty(SUGGESTION_KEY);
        // Only items carrying a StatusEntry act, so the disabled heading item does nothing.
        if (pObj instanceof StatusEntry) {
            StatusEntry pos = (StatusEntry) pObj;
            switch (itemId) {
                case ADD_ITEM_ID:
                    // add to user dictionary
                    owner.getPeerApi().getUserDictionary().add(pos.word);
                    owner.recheckSpelling();
                    break;
                default:
                    // Suggestion items replace the send pane range that starts at offset and spans
                    // the length of word with replacement. Coalescing is on only for this
                    // select-and-replace.
                    owner.getSendPane().getUndoListener().setCoalesce(true);
                    owner.getSendPane().select(pos.offset, pos.offset + pos.word.length());
                    owner.getSendPane().replaceSelection(pos.replacement);
                    owner.getSendPane().getUndoListener().setCoalesce(false);
            } // end switch
        }
    }

    /**
     * Helper method to compose menu object.
     */
    private InstanceMenuItem addMenuItem(JComponent menu, String attributes, int menuID) {
        return owner.getPeerApi().skin.getSkin().skinMenu.constructMenuItem(attributes, "???", this, menu, menuID);
    }

    /**
     * Elaborate procedure to extract spelling menu information and append it to the parent popup.
     *
     * @param startOffset starting position of word in document
     * @param badWord     the word
     * @param ev          the mouse event that caused the popup
     */
    private void showSpellingMenu(int startOffset, String badWord, MouseEvent ev) {
        // get spelling suggestions in sorted order
        SortedSet suggestions = owner.getPeerApi().getSpellChecker().getSpellingSuggestions(badWord);
        // A null set shows no menu at all. An empty set still shows the heading and the add item,
        // with no separator or suggestions.
        if (suggestions == null) {
            return;
        }
        boolean hasSuggestions = suggestions.size() > 0;
        WordMatchData[] matchBlockTable = null;
        // convert sorted set (if any) to expected array return structure
        WordMatchData mblock = new WordMatchData();
        Object[] result;
        if (!hasSuggestions) {
            // get string
            mblock.word = owner.getPeerApi().skin.getSkin().findStringTableEntry("immenu.NoSuggest");
            result = new Object[0];
            matchBlockTable = new WordMatchData[]{mblock}; // array with one element
        } else {
            mblock.word = Toolbox.replaceAll(owner.getPeerApi().skin.getSkin().findStringTableEntry("immenu.Replace"), "%1", badWord);
            // load menu with subset of suggestions
            result = suggestions.toArray(); // converts to array of type WordMatchData
            // Keeps the first 10 in sorted order; for example, 14 suggestions give items with IDs
            // 2 to 11.
            if (result.length > MAX_SUGGESTIONS) {
                Object temp[] = new Object[MAX_SUGGESTIONS];
                System.arraycopy(result, 0, temp, 0, MAX_SUGGESTIONS);
                result = temp;
            }
            matchBlockTable = new WordMatchData[]{mblock}; // array with one element
        }

        // get popup from skin
        SkinPopupMenu popup = new SkinPopupMenu();
        owner.getPeerApi().skin.getSkin().skinMenu.initializePopup(popup);

        // menu item: explanatory message
        InstanceMenuItem item = addMenuItem(popup, "Menu.IM.Spell.Word", 0);
        item.setText(matchBlockTable[0].word);
        item.setEnabled(false);

        // add word to user preferences dictionary
        item = addMenuItem(popup, "Menu.IM.Spell.Add", ADD_ITEM_ID);
        // This StatusEntry carries an empty replacement; only the word is used when adding.
        item.putClientProperty(SUGGESTION_KEY, new StatusEntry(startOffset, badWord, ""));

        // separator before suggestions
        if (result.length > 0)
            owner.getPeerApi().skin.getSkin().skinMenu.addSeparator(popup);

        // menu items: suggestions, numbered after the add item
        for (int nn = 0; nn < result.length; nn++) {
            // The item template's %1 becomes the zero-based index nn and %2 the suggested word.
            item = addMenuItem(popup, "Menu.IM.Spell.Word.Suggest", ADD_ITEM_ID + nn + 1);
            // set menu item string to match word in user's currently selected skin
            mblock.word = Toolbox.replaceAll(owner.getPeerApi().skin.getSkin().findStringTableEntry("immenu.Replace"), "%1", badWord);
            // set suggested word
            item.setText(Toolbox.replaceAll(Toolbox.replaceAll(item.getText(), "%1", Integer.toString(nn)), "%2", ((WordMatchData) result[nn]).word));
            item.putClientProperty(SUGGESTION_KEY, new StatusEntry(startOffset, badWord, ((WordMatchData) result[nn]).word));
        }

        // display popup
        popup.show(ev.getComponent(), ev.getX(), ev.getY());
    }

    /**
     * Handle possible events on message window.
     * @param ev    the mouse event
     * @param clicked   must be mouse-click, not just down/up
     */
    public void handleMouse(MouseEvent ev, boolean clicked) {
        try {
            // not a click but not a popup either: ignore since not context menu
            if (!clicked && !ev.isPopupTrigger())
                return;
            // retrieve document and associated attribute
            int linkOffset = findLinkOffset(ev.getPoint());
            if (linkOffset >= 0) {
                // find text at given offset
                String link = getLinkTextAt(linkOffset);
                if (isUrl) {
                    if (clicked) {
                        // open link silently
                        if (link.toLowerCase().startsWith("qn://")) {
                            owner.getPeerApi().connectToZone(QNURL.paramDecode(link));
                        } else {
                            owner.getPeerApi().activateBrowser(link);
                        }
                    } else if (textPane == owner.getSendPane())
                        // show standard popup
                        owner.getSendPane().getContextListener().triggerPopup(ev);
                } else if (!clicked) {
                    // A word in apostrophes is checked without them, so the menu works on it alone.
                    if (link.length() > 1 && link.startsWith("'") && link.endsWith("'")) {
                        link = link.substring(1, link.length() - 1);
                        wordStart++;
                    }
                    showSpellingMenu(wordStart, link, ev);
                }
            } else if (!clicked)
                if (textPane == owner.getSendPane())
                    // show standard popup
                    owner.getSendPane().getContextListener().triggerPopup(ev);
        } catch (Exception badLocation) {
            badLocation.printStackTrace();
        }
    }

    /**
     * Activated when mouse clicked over an instant message.
     *
     */
    public void mouseClicked(MouseEvent me) {
        // left or single button click without modifier keys
        if (me.getButton() == MouseEvent.BUTTON1 &&
                (me.getModifiersEx() & (MouseEvent.META_DOWN_MASK | MouseEvent.ALT_DOWN_MASK |
                        MouseEvent.CTRL_DOWN_MASK | MouseEvent.SHIFT_DOWN_MASK)) == 0)
            handleMouse(me, true);
        else
            handleMouse(me, false);
    }

    /*
    * Activated when mouse pressed over an instant message.
    *
    */

    public void mousePressed(MouseEvent me) {
        // Popup triggers come on press on some platforms and on release on others, so both go to
        // handleMouse. handleMouse returns at once unless the event is a popup trigger.
        handleMouse(me, false);
    }

    /*
    * Activated when mouse released over an instant message.
    *
    */

    public void mouseReleased(MouseEvent me) {
        handleMouse(me, false);
    }

    /*
    * Activated when mouse enters an instant message.
    *
    */

    public void mouseEntered(MouseEvent me) {
    }

    /*
    * Activated when mouse exits an instant message.
    *
    */

    public void mouseExited(MouseEvent me) {
    }

    /**
     * Activated when mouse is dragged across instant message line (Not used)
     *
     */
    public void mouseDragged(MouseEvent me) {
    }
}
