/*
 * Drives one chat tab with a single contact. It builds the skinned panel, turns the rich text
 * typed in the send pane into a small tag markup, sends it through the message handler chosen for
 * the peer, and renders sent, received, status and notification messages into the history pane.
 * Each rendered message is recorded with its document offsets, which caret-based message
 * navigation and the status line read back. Queued incoming messages are pulled one at a time by
 * updateTabFlash and showNextMessage, which also drive tab and window flashing. Formatting lives
 * in a per-pane currentStyle and a static DEFAULT_STYLE shared by every pane.
 */
package qnext.peernode.message;

import com.qnext.sax.Utility;
import com.qnext.skin.ApplicationCallback;
import com.qnext.skin.FrameLabel;
import com.qnext.skin.InstanceComboBox;
import com.qnext.skin.InstanceLabel;
import com.qnext.skin.InstanceList;
import com.qnext.skin.InstancePanel;
import com.qnext.skin.InstanceQuery;
import com.qnext.skin.InstanceSplitter;
import com.qnext.skin.InstanceTextPane;
import com.qnext.skin.InstanceToggleIcon;
import com.qnext.skin.InstanceToolIcon;
import com.qnext.skin.Skin;
import com.qnext.skin.SkinApplication;
import com.qnext.skin.SkinFrameListener;
import com.qnext.skin.SkinWindow;
import com.qnext.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import qnext.client.events.FriendEvent;
import qnext.client.events.PeerDescriptionEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.implement.PeerNodeMenu;
import qnext.peernode.message.handler.MessageRouter;
import qnext.peernode.message.external.ExternalClient;
import qnext.peernode.message.external.IZoneShareListener;
import qnext.services.api.ExternalFileHandler;
import qnext.services.api.Flasher;
import qnext.services.api.PeerMenuAPI;
import qnext.services.api.SkinAPI;
import qnext.services.cpanel.ContactPane;
import qnext.services.cpanel.ContactSubscriber;
import qnext.services.cpanel.ContactWindow;
import qnext.services.emoticon.EmoticonManager;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * Serves as skin callback, peer event listener, comparator for the recipient list and listener for
 * window, combo box, key and popup events, so one instance receives every event for its tab.
 */
public final class InstantMessageContactPane implements ApplicationCallback,
PeerEventListener, Comparator, ContactPane, SkinFrameListener, WindowFocusListener, ComponentListener, ItemListener, KeyListener,
PopupMenuListener
{
	/**
	 * Attribute ids passed to applyFormatAttribute and matched in the toggle listeners' switch;
	 * only their being distinct matters.
	 */
	private final static int BOLD_ATTRIBUTE = 1;
	private final static int ITALIC_ATTRIBUTE = 2;
	private final static int UNDERLINE_ATTRIBUTE = 3;
	private final static int FONT_FAMILY_ATTRIBUTE = 4;
	private final static int FONT_SIZE_ATTRIBUTE = 5;
	private final static int COLOR_ATTRIBUTE = 6;
	
	private final static int MODE_NONE = 0;
	private final static int MODE_INCOMING = MODE_NONE + 1;
	private final static int MODE_OUTGOING = MODE_NONE + 2;
	private final static int MODE_STATUS = MODE_NONE + 3;
	private final static int MODE_NOTIFY = MODE_NONE + 4;
	private final static int MODE_ERROR = MODE_NONE + 5;

	protected final static int NOTIFY_DELAY_MS = 2000;
	/**
	 * Idle threshold for isIdleTooLong: 180000 ms is three minutes.
	 */
	private final static long IDLE_TIMEOUT_MS = 180000;
	
	/**
	 * Style names looked up with getStyle on the panes; appendMessage picks the in, out, status or
	 * notification style by message type and builds each text run's dynamic style from it.
	 */
	protected final static String MESSAGE_IN_STYLE = "message_in";
	protected final static String MESSAGE_OUT_STYLE = "message_out";
	protected final static String STATUS_STYLE = "status";
	protected final static String TIME_STYLE = "time";
	protected final static String NORMAL_STYLE = "normal";
	protected final static String URL_STYLE = "url";
	protected final static String ERROR_STYLE = "error";
	protected final static String NOTIFY_MESSAGE_STYLE = "notify_message";
	protected final static String DYNAMIC_STYLE = "dynamic";
	
	private MessageNode messageNode = null;
	private Style caretStyle = null;
	private InstanceLabel lengthLabel = null;
	private InstanceQuery sendButton = null;
	private InstanceList multiList = null;
	private InstanceTextPane sendPane = null;
	private InstanceTextPane historyPane = null;
	private InstanceComboBox fontFaceCombo = null;
	private InstanceComboBox fontSizeCombo = null;
	private InstanceToolIcon fontColorIcon = null;
	private InstanceQuery sharePanel = null;
	private InstanceQuery sendFileQuery = null;
	private InstanceQuery remoteAudioQuery = null;
	private InstanceQuery gamesQuery = null;
	private InstanceQuery remoteVideoQuery = null;
	/**
	 * Refreshes the state label for the peer; created in buildUserInterface and called on resize
	 * and peer refresh.
	 */
	private StatusLabelUpdater stateController = null;
	/**
	 * Set while updateFormattingControls changes the combo boxes, so itemStateChanged leaves the
	 * shared defaults untouched.
	 */
	private boolean updatingFromCode = false;
	private InstanceSplitter splitter = null;
	private AvatarPanel remoteAvatar = null;
	private AvatarPanel localAvatar = null;
	/**
	 * Value labels for the peer's description, filled in order by updateDescription.
	 */
	private InstanceLabel[] descriptionLabels = new InstanceLabel[3];
	
	/**
	 * MessageRecord for every message rendered in the history pane, in document order, so offsets
	 * only grow; findMessageAtCaret relies on that order.
	 */
	private ArrayList messages = new ArrayList();
	/**
	 * Maps each recipient list entry to a Boolean checked state; rebuildSelectionMap keeps states
	 * only for entries still listed.
	 */
	private Hashtable selectionMap = new Hashtable();		
	/**
	 * Number of log-entry records in messages; getUnreadCount subtracts it from the record count.
	 */
	private int statusCount = 0;	
	/**
	 * Set once the session start line exists, so it is added once; reloadMessages forces it true
	 * while replaying and restores it afterwards.
	 */
	private boolean sessionStarted = false;
	/**
	 * True after the log file has been replayed; clearHistory sets it back so the log can be
	 * loaded again.
	 */
	private boolean historyLoaded = false;	
	/**
	 * Time of the previous isIdleTooLong call; starting at zero makes the first call look long
	 * idle.
	 */
	private long lastActivity = 0;
	/**
	 * While true, updateStatusMessage shows the response text in place of any other status.
	 */
	private boolean responding = false;
	private TypingNotifier typingTimer = new TypingNotifier(this);
	/**
	 * Non-null while a window flasher runs; stopFlash ends and clears it, and updateTabFlash
	 * creates one only when none exists.
	 */
	private Flasher flasher = null;
	/**
	 * True only while sendToSelectedPeers runs inside sendComposedMessage.
	 */
	private boolean relaying = false;
	private MessageNodeSettings messageHandler;	
	private MessageLog historyLoader;
	/**
	 * Uid of the peer this tab talks to; every handler call is keyed by it.
	 */
	private int peerUid = 0;
	private SkinAPI skinApi = null;	
	private ContactWindow contactWindow;
	private JPanel contentPanel;
	private IZoneShareListener shareListener = null;
	private InstanceToggleIcon boldToggle = null;
	private InstanceToggleIcon italicToggle = null;
	private InstanceToggleIcon underlineToggle = null;
	/**
	 * Marker color: parseFontTag maps a color tag equal to it back to the message style's color,
	 * and toMarkup writes it for a run with no foreground.
	 */
	protected final static Color DEFAULT_COLOR = new Color(1,2,3);
	/**
	 * Static, so all panes share it; the toggles, combos and color chooser write to it and call
	 * updateDefaultAttributes on the node.
	 */
	private static TextAttributes DEFAULT_STYLE = 
		new TextAttributes(false, false, false, "Tahoma", 12, DEFAULT_COLOR);
	/**
	 * Formatting for new input in this pane; resetInput copies DEFAULT_STYLE back into it.
	 */
	private TextAttributes currentStyle = new TextAttributes(DEFAULT_STYLE);
	/**
	 * Set on cancel and cleared when a combo popup opens; popupSelection holds the item selected
	 * at that moment. Together they decide whether closing the popup returns focus to the send
	 * pane.
	 */
	private boolean popupCanceled = false;
	private Object popupSelection = null;
	private ExternalFileHandler fileHandler = null;

	/**
	 * Must run on the thread Skin.validateThread accepts. The handler is chosen before the log
	 * path is built because getLogPath asks it for the contact id. An exception while building the
	 * interface is only printed, so the following steps run with whatever components were found.
	 */
	protected InstantMessageContactPane(MessageNode messageNode, ContactWindow contactWindow, PeerNodeWrapper wrapper) {
		Skin.validateThread();
		peerUid = wrapper.getUID();
		this.contactWindow = contactWindow;
		this.messageNode = messageNode;
		this.messageHandler = MessageRouter.selectHandler(messageNode, wrapper);
		this.fileHandler = messageNode.getPeerMenuAPI().getFileHandler(wrapper.getUID());
		this.historyLoader = new MessageLog(getLogPath());
		this.skinApi = messageNode.getPeerMenuAPI().skin;
		this.contentPanel = new JPanel(new BorderLayout());
		this.contentPanel.setOpaque(false);
		
		try {
			buildUserInterface(wrapper);			
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}

		// Listeners are added last; dispose removes these same four.
		updateSupportProperties(wrapper);
		getPeerApi().addEventListener(this);
		getSkinApplication().addSkinFrameListener(this);
		getSkinApplication().getWindow().addWindowFocusListener(this);
		getSkinApplication().getWindow().addComponentListener(this);
	}

	/**
	 * Publishes capability flags to the contact window as Boolean properties under the keys
	 * propertyChange handles. File sending needs the peer online and either passing the client
	 * check or having a file handler.
	 */
	private void updateSupportProperties(PeerNodeWrapper wrapper) {
		contactWindow.putProperty("audio", new Boolean(messageHandler.isAudioSupported(wrapper.getUID())));
		contactWindow.putProperty("video", new Boolean(messageHandler.isVideoSupported(wrapper.getUID())));
		contactWindow.putProperty("games", new Boolean(messageHandler.isGamesSupported(wrapper.getUID())));
		contactWindow.putProperty("files", new Boolean((wrapper.isQnextClient() || fileHandler != null) && wrapper.isOnline()));
	}

	/**
	 * Copies into the shared default, so every pane's next resetInput picks up the values.
	 */
	protected static void setDefaultStyle(TextAttributes style) {
		DEFAULT_STYLE.copyFrom(style);
	}
	
	protected static void copyDefaultStyleTo(TextAttributes style) {
		style.copyFrom(DEFAULT_STYLE);
	}

	public void componentMoved(ComponentEvent e) {
		
	}

	public void componentShown(ComponentEvent e) {		
	}

	public void componentHidden(ComponentEvent e) {
		
	}

	/**
	 * A window resize refreshes the state label; skipped when the peer node is gone.
	 */
	public void componentResized(ComponentEvent e) {
		PeerNodeWrapper wrapper = getPeerNode();
		if (wrapper != null)
			stateController.update(wrapper);
	}

	/**
	 * Restores default formatting only when the send pane is empty, so typed text keeps its
	 * styling.
	 */
	public void resetIfEmpty() {
		if (sendPane.getText().length() == 0)
			resetInput();
	}
	
	/**
	 * Only SELECTED events act, so the DESELECTED event for the previous item is ignored. A change
	 * made while updatingFromCode is set updates currentStyle but leaves the shared default alone.
	 * With a selection in the send pane the value is applied to the selected text; otherwise it
	 * becomes the input style at the caret.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == fontFaceCombo) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				currentStyle.fontFamily = (String) e.getItem();
				if (!updatingFromCode) {
					DEFAULT_STYLE.fontFamily = currentStyle.fontFamily;
					messageNode.updateDefaultAttributes();
				}	
				if (hasSelection()) {
					applyFormatAttribute(FONT_FAMILY_ATTRIBUTE);
				}
				else {
					applyStyle(currentStyle, false);
				}
			}
		}
		else if (e.getSource() == fontSizeCombo) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				currentStyle.fontSize = ((Integer) e.getItem()).intValue();
				if (!updatingFromCode) {
					DEFAULT_STYLE.fontSize = currentStyle.fontSize;
					messageNode.updateDefaultAttributes();
				}	
				if (hasSelection())
					applyFormatAttribute(FONT_SIZE_ATTRIBUTE);
				else
					applyStyle(currentStyle, false);
			}
		}		
	}

	public void popupMenuCanceled(PopupMenuEvent arg0) {
		popupCanceled = true;
	}

	/**
	 * After a popup closes without cancel, focus goes back to the send pane only if the selected
	 * item is not the same object noted when it opened, so picking the same item again leaves
	 * focus on the combo box.
	 */
	public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) {
		if (!popupCanceled) {
			JComboBox box = (JComboBox) arg0.getSource();
			if (popupSelection != box.getSelectedItem())
				sendPane.requestFocusInWindow();
		}
	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent arg0) {
		JComboBox box = (JComboBox) arg0.getSource();
		popupSelection = box.getSelectedItem();
		popupCanceled = false;
	}

	public void keyPressed(KeyEvent e) {		
	}

	public void keyReleased(KeyEvent e) {		
	}

	/**
	 * Enter typed in a font combo box hands focus back to the send pane.
	 */
	public void keyTyped(KeyEvent e) {
		if (e.getKeyChar() == '\n')
			sendPane.requestFocusInWindow();
	}

	public void dispose() {
		getPeerApi().removeEventListener(this);
		getSkinApplication().removeSkinFrameListener(this);
		getSkinApplication().getWindow().removeWindowFocusListener(this);
		getSkinApplication().getWindow().removeComponentListener(this);
	}

	public ContactSubscriber getContactSubscriber() {
		return messageNode;
	}

	public void setSharePanelVisible(boolean visible) {
		sharePanel.getBaseComponent().setVisible(visible);
	}
	
	/**
	 * Runs when the tab becomes active: ends its tab flash, refreshes title and status line, and
	 * sets the lock image from the handler's secure check (1 when secure, 2 otherwise).
	 * updateTabFlash then pulls any queued messages in.
	 */
	public void activateContactPane(ContactWindow contactWindow, JComponent tabPane) {
		Skin.validateThread();
		contactWindow.endTabFlash(tabPane);		
		updateTitle();
		updateStatusMessage();
		
		contactWindow.setLockImage(messageHandler.isSecure(contactWindow.getUID())
				? 1 : 2);
		
		contactWindow.setOptionsButton(true);
		updateTabFlash();
	}

	/**
	 * Before the window appears: clears input and undo history, starts the spell thread and
	 * rebuilds the recipient list.
	 */
	public boolean windowShow() {
		Skin.validateThread();
		resetInput();
		((SpellCheckDocument) sendPane.getStyledDocument()).startSpellThread();
		sendPane.getUndoListener().clear();
		rebuildSelectionMap();
		
		return true;
	}

	/**
	 * Focus goes to the send pane only when this tab is selected and the window is not minimized.
	 */
	public void windowShown() {
		Skin.validateThread();
		
		if (isContentSelected()) {
			if (getSkinApplication().getWindowState() != Frame.ICONIFIED)
				sendPane.getBaseComponent().requestFocusInWindow();
		}
	}

	/**
	 * Stops the spell thread and any flashing and sends "cancel" to the share listener; windowShow
	 * starts the spell thread again.
	 */
	public void windowHidden() {
		Skin.validateThread();
		((SpellCheckDocument) sendPane.getStyledDocument()).stopSpellThread();
		stopFlash();

		shareListener.handleCommand("cancel");
	}

	public boolean windowHide() {
		return true;
	}

	/**
	 * Focus ends window flashing, then updateTabFlash shows queued messages if this tab is
	 * selected.
	 */
	public void windowGainedFocus(WindowEvent e) {
		Skin.validateThread();
		stopFlash();		
		updateTabFlash();		
	}

	public void windowLostFocus(WindowEvent e) {
	}
	
	/**
	 * Leaves 120 pixels below the divider for the input area: a splitter 500 pixels high puts the
	 * divider at 380. The length label, scroll position and peer state are then refreshed.
	 */
	protected void resizeSplitter() {
		Skin.validateThread();
		SkinWindow.updateSizedWindow(getSkinApplication(), true, false);
		splitter.setDividerLocation(splitter.getHeight()-120);
		setLengthLabel(getCharacterCount());
		scrollToEnd();
		refreshIfPeer(getPeerUid());
	}
	
	protected JComponent getContentPanel() {
		return contentPanel;
	}
		
	protected PeerMenuAPI getPeerApi() {		
		return messageNode.getPeerMenuAPI();
	}
	
	protected SkinApplication getSkinApplication() {
		return contactWindow.getSkinFrame();
	}
	
	protected MessageNode getMessageNode() {
		return messageNode;
	}

	private boolean isContentSelected() {
		return contactWindow.isComponentSelected(getContentPanel());
	}
	
	/**
	 * Always records the current time first, so each call measures the gap since the previous
	 * call. Returns true when the window is inactive or this tab is not selected; otherwise only
	 * when more than three minutes passed, e.g. calls 200000 ms apart return true and 60000 ms
	 * apart false.
	 */
	protected boolean isIdleTooLong() {
		long last = lastActivity;
		lastActivity = System.currentTimeMillis();
		
		if (!getSkinApplication().isActive())
			return true;
		
		if (!isContentSelected())
			return true;
		
		return lastActivity - last > IDLE_TIMEOUT_MS;
	}
	
	protected int getPeerUid() {
		return peerUid;
	}

	public int[] getPeerUids() {
		return new int[] {peerUid};
	}
	
	/**
	 * Repaints the recipient list for any uid, but updates capability properties and the state
	 * label only for this tab's peer.
	 */
	private void refreshIfPeer(int uid) {
		Skin.validateThread();
		repaintMultiList();
		if (uid == getPeerUid()) {
			PeerNodeWrapper wrapper = getPeerNode();
			if (wrapper != null) {
				updateSupportProperties(wrapper);
				stateController.update(wrapper);
			}
		}		
	}

	/**
	 * A description change for the peer or for the local client (the client thread id) refreshes
	 * both avatars and the description labels and resizes the window. Among friend events only
	 * reasons 0, 1, 2 and 7 act: 7 refreshes the matching peer, the others rebuild the recipient
	 * list.
	 */
	public void updateEvent(PeerEvent event) {
		Skin.validateThread();
		if (event instanceof PeerDescriptionEvent) {			
			PeerDescriptionEvent descriptionEvent = (PeerDescriptionEvent) event;
			if (descriptionEvent.getUID() == peerUid || descriptionEvent.getUID() == getPeerApi().getClientThreadID()) {
				updateLocalAvatar();
				updateRemoteAvatar();
				updateDescription();
				SkinWindow.updateSizedWindow(getSkinApplication(), true, true);
			}
		}		
				
		if (event instanceof FriendEvent) {
			FriendEvent friendEvent = (FriendEvent) event;
			if (friendEvent.getReason() == 2 ||
				friendEvent.getReason() == 7 ||
				friendEvent.getReason() == 0 ||
				friendEvent.getReason() == 1) {
				
				if (friendEvent.getReason() == 7)
					refreshIfPeer(friendEvent.getUID());
				else
					rebuildSelectionMap();
			}
		}
	}

	/**
	 * Logging and timestamp settings are stored per peer uid by the message handler.
	 */
	protected void setLoggingEnabled(boolean enabled) {
		messageHandler.setLoggingEnabled(getPeerUid(), enabled);			
	}
	
	protected boolean isLoggingEnabled() {
		return messageHandler.isLoggingEnabled(getPeerUid());
	}
	
	protected void setTimestampShown(boolean shown) {
		messageHandler.setTimestampShown(getPeerUid(), shown);		
	}
	
	protected boolean isTimestampShown() {
		return messageHandler.isTimestampShown(getPeerUid());
	}

	protected InstanceTextPane getSendPane() {
		Skin.validateThread();
		return sendPane;
	}
	
	protected InstanceTextPane getHistoryPane() {
		Skin.validateThread();
		return historyPane;
	}
	
	/**
	 * A stop notice always goes out; a start notice only when the node's typing option is on.
	 */
	protected void setTypingStatus(boolean typing) {
		Skin.validateThread();
		if (messageNode.getTyping() || !typing)
			messageHandler.sendTyping(getPeerUid(), typing);
	}
	
	protected void setResponding(boolean responding) {
		this.responding = responding;
		updateStatusMessage();
	}
	
	/**
	 * Compares with end - 1 because each record's end includes the newline appendMessage adds
	 * after the message; scrollToMessage selects the same range. A null record is never selected.
	 */
	private boolean isSelectedMessage(MessageRecord record) {
		if (record != null)
			if (historyPane.getSelectionStart() == record.start && historyPane.getSelectionEnd() == record.end - 1)
				return true;
		
		return false;		
	}
	
	/**
	 * Selects the record's text without its trailing newline and scrolls to its start; failure to
	 * map the offset to a view is ignored.
	 */
	private void scrollToMessage(MessageRecord record) {
		historyPane.setCaretPosition(record.start);
		historyPane.moveCaretPosition(record.end - 1);
		try {
			historyPane.scrollRectToVisible(historyPane.modelToView(record.start));
		}
		catch(Exception ex) {
			
		}
	}
	
	/**
	 * Returns the first record whose end is at or after the caret, relying on records being in
	 * offset order: with records ending at 10 and 25, a caret at 12 gives the second. With
	 * selection true an empty selection returns null, and a caret past the last end also returns
	 * null.
	 */
	private MessageRecord findMessageAtCaret(boolean selection) {
		if (selection)
			if (historyPane.getSelectionStart() >= historyPane.getSelectionEnd())
				return null;
					
		int caret = historyPane.getCaretPosition();
		
		for (int i = 0; i < messages.size(); i++) {
			MessageRecord record = (MessageRecord) messages.get(i);
			if (caret <= record.end)
				return record;					
		}

		return null;		
	}
	
	/**
	 * Builds account path + "Instant Message/logs/" + contact id + ".log"; no separator is
	 * inserted after the account path.
	 */
	private String getLogPath() {
		return getPeerApi().getAccountPath() + 
			"Instant Message" + "/logs/" +
			messageHandler.getContactId(getPeerUid()) + ".log";
	}

	private PeerNodeWrapper getPeerNode() {
		return getPeerApi().getNode(getPeerUid());
	}
	
	/**
	 * Acts only when this tab is selected and the peer node exists. In priority: the response text
	 * while responding; else, when the history pane has focus and one whole message is selected, a
	 * line for that message's kind and time; else the handler's status text, falling back to the
	 * processed text with %1 set to getUnreadCount.
	 */
	private void updateStatusMessage() {
		if (!isContentSelected())
			return;
		
		PeerNodeWrapper wrapper = getPeerNode();
		if (wrapper == null)
			return;

		// findMessageAtCaret can return a record the selection only partly covers, so the record
		// is kept only when the selection matches it exactly.
		MessageRecord record = findMessageAtCaret(true);
		if (!isSelectedMessage(record))
			record = null;
		
		if (responding) {
			String text = Toolbox.replaceAll(skinApi.getSkin().findStringTableEntry("im.Response"),
				"%1", wrapper.getName());
			contactWindow.setMessage(text);
		}
		else if (record != null && getSkinApplication().getFocusOwner() == historyPane) {
			if (MessageTypes.isIncoming(record.wrapper)) {
				String text = Toolbox.replaceAll(skinApi.getSkin().findStringTableEntry("im.message.received"),
					"%1", MessageTypes.formatTime(record.wrapper));
				contactWindow.setMessage(text);
			}
			else if (MessageTypes.isOutgoing(record.wrapper)) {
				String text = Toolbox.replaceAll(skinApi.getSkin().findStringTableEntry("im.message.sent"),
					"%1", MessageTypes.formatTime(record.wrapper));
				contactWindow.setMessage(text);							
			}
			else if (MessageTypes.isLogEntry(record.wrapper)) {
				contactWindow.setMessage(skinApi.getSkin().findStringTableEntry("im.message.limit"));								
			}
			else if (MessageTypes.isNotification(record.wrapper)) {
				contactWindow.setMessage(skinApi.getSkin().findStringTableEntry("im.message.notification"));				
			}
		}
		else{
			String text = messageHandler.getStatusText(peerUid);

			if(text == null) {
				text = Toolbox.replaceAll(skinApi.getSkin().findStringTableEntry("im.message.processed"),
					"%1", Integer.toString(getUnreadCount()));
			}
			contactWindow.setMessage(text);
		}
	}

	/**
	 * Returns three flags: [0] the log file exists and has not been loaded, [1] the history pane
	 * has text, [2] the log file exists. Any error while checking the file counts as absent.
	 */
	protected boolean[] getHistoryState() {
		Skin.validateThread();
		boolean[] state = new boolean[3];
		boolean exists = false;

		try {
			exists = new File(getLogPath()).exists();
		}
		catch(Throwable ex) {			
		}		
				
		state[0] = !historyLoaded && exists;
		state[1] = historyPane.getDocument().getLength() > 0;
		state[2] = exists;

		return state;
	}
	
	/**
	 * Counts the records that are not log entries, since statusCount tallies the log entries among
	 * them.
	 */
	private int getUnreadCount() {
		return messages.size() - statusCount;		
	}
	
	/**
	 * A Swing document's end position sits one past its length, so this compares the caret with
	 * the text length: in a 5-character document the end offset is 6 and the caret is at the end
	 * at 5.
	 */
	private boolean isCaretAtEnd() {
		return sendPane.getCaretPosition() == sendPane.getDocument().getEndPosition().getOffset()-1;
	}
	
	private boolean hasSelection() {
		return sendPane.getSelectionStart() != sendPane.getSelectionEnd();
	}
	
	private int getMaxMessageLength() {
		return messageHandler.getMaxMessageLength(getPeerUid());		
	}
		
	/**
	 * Runs a named peer menu action for this peer; nothing happens when no menu of that name
	 * exists.
	 */
	private void invokePeerNodeMenu(String menuName, String actionCommand) {
		PeerNodeMenu menu = getPeerApi().getPeerNodeMenu(menuName);
		if (menu != null)
			menu.actionPerformed(peerUid, actionCommand);
	}
	
	/**
	 * Does nothing when the handler lacks nudge support for this peer or the node is gone.
	 * Otherwise checks in order: peer offline, peer state 3, then whether the theme manager allows
	 * a nudge now. Only the last case runs the theme manager's nudge on the local window, sends
	 * the nudge and shows the sent notice; each other case shows its own notice.
	 */
	private void sendNudge() {		
		if (messageHandler.isNudgeSupported(peerUid)) {
			PeerNodeWrapper wrapper = getPeerNode();
			if (wrapper != null) {
				if (!wrapper.isOnline())
					showSystemMessage(getSkinApplication().getSkin().findStringTableEntry("im.notify.nudge.4"));
				else if (wrapper.getState() == 3)
					showSystemMessage(getSkinApplication().getSkin().findStringTableEntry("im.notify.nudge.5"));
				else if (skinApi.getSkin().getThemeManager().canNudge(getSkinApplication())) {
					skinApi.getSkin().getThemeManager().nudge(getSkinApplication(), false);
					messageHandler.sendNudge(peerUid);
					showSystemMessage(getSkinApplication().getSkin().findStringTableEntry("im.notify.nudge.2"));
				}
				else
					showSystemMessage(getSkinApplication().getSkin().findStringTableEntry("im.notify.nudge.3"));			
			}
		}
	}
	
	/**
	 * Handles the keys written by updateSupportProperties; each value must be a Boolean, and a
	 * button the skin lacks is skipped.
	 */
	public void propertyChange(String key, Object value) {
		Skin.validateThread();		
		if (key.equals("audio") && remoteAudioQuery != null)
			remoteAudioQuery.getBaseComponent().setEnabled(((Boolean) value).booleanValue());
		if (key.equals("video") && remoteVideoQuery != null)
			remoteVideoQuery.getBaseComponent().setEnabled(((Boolean) value).booleanValue());
		if (key.equals("games") && gamesQuery != null)
			gamesQuery.getBaseComponent().setEnabled(((Boolean) value).booleanValue());
		if (key.equals("files") && sendFileQuery != null)
			sendFileQuery.getBaseComponent().setEnabled(((Boolean) value).booleanValue());
	}	

	public void displayOptions() {
		new IMOptionsDialog(messageNode, getSkinApplication()).showDialog();		
	}
	
	/**
	 * tokens[1] must name this component and tokens[2] holds the action. Actions with an argument
	 * read tokens[3] only when count is above 3.
	 */
	public void parseAction(InstanceQuery source, String[] tokens, int count) {
		// Fewer than three tokens cannot hold both the component name and an action.
		if (count < 3)
			return;

		// Consistency checks
		if (!tokens[1].equals("PN_INSTANT_MESSAGING"))
			return;
		
		if (tokens[2].equalsIgnoreCase("send")) {
			// Sends the send pane's text with formatting, emoticons, relaying, history display and
			// replace all on, the same call the Enter key makes.
			sendComposedMessage(sendPane.getText(), true, true, true, true, 0, false, 0, true);
			if (messageNode.getAutoHide())
				contactWindow.hide();
		}
		else if (tokens[2].equalsIgnoreCase("file")) {
			invokePeerNodeMenu("File Transfer", "perform");			
		}
		else if (tokens[2].equalsIgnoreCase("audio")) {
			invokePeerNodeMenu("Video Conference", "perform.audio");			
		}
		else if (tokens[2].equalsIgnoreCase("video")) {
			invokePeerNodeMenu("Video Conference", "perform.video");						
		}
		else if (tokens[2].equalsIgnoreCase("izone")) {
			// The izone action without an argument does nothing.
			if (count > 3)
				shareListener.handleCommand(tokens[3]);
		}
		else if (tokens[2].equalsIgnoreCase("nudge")) {
			sendNudge();
		}
		else if (tokens[2].equalsIgnoreCase("multi")) {
			// The multi action with no argument, or one other than clear or all, does nothing.
			if (count > 3)
				if (tokens[3].equalsIgnoreCase("clear"))
					setAllSelected(false);
				else if (tokens[3].equalsIgnoreCase("all"))
					setAllSelected(true);
		}
	}
	
	/**
	 * Sends a ready body without formatting, emoticons or relaying and without resetting input;
	 * replace is off, so history shows the sent body after link wrapping.
	 */
	protected void sendMessageWith(String body, boolean showInHistory, long pendingTime, boolean carbon, int carbonUID) {
		sendComposedMessage(body, false, false, false, showInHistory, pendingTime, carbon, carbonUID, false);
	}
	
	/**
	 * Counts text as it will be sent: each character whose element is an emoticon adds the length
	 * of its code after the prefix minus one, so a 3-character code adds 2. With a two-character
	 * line separator getText holds '\r' characters the document lacks, so carriage shifts the
	 * document index back and is taken off the total.
	 */
	protected int getCharacterCount() {
		String text = sendPane.getText();
		int length = text.length();
		int extras = 0;
		int carriage = 0;
				
		for (int i = 0; i < length; i++) {			
			String name = (String) sendPane.getStyledDocument().getCharacterElement(i - carriage).getAttributes().getAttribute(AttributeSet.NameAttribute);			
			if (name.startsWith(EmoticonManager.getPrefix(getEmoticonPrefix())))
				extras += name.substring(EmoticonManager.getPrefix(getEmoticonPrefix()).length()).length() - 1;
			
			if (SpellCheckDocument.LINE_SEPARATOR.length() == 2 && text.charAt(i) == '\r')
				carriage++;
		}
		
		return length + extras - carriage;
	}
	
	protected void setLengthLabel(int length) {
		lengthLabel.setText(Integer.toString(length));
	}
	
	/**
	 * refreshUserList fills the new map with false for every listed user; an old state is then
	 * copied only when its key is in the new map, so removed users drop out and remaining ones
	 * keep their checked state.
	 */
	protected synchronized void rebuildSelectionMap() {
		Hashtable old = selectionMap;
		selectionMap = new Hashtable();
		refreshUserList();
		
		for (Enumeration i = old.keys(); i.hasMoreElements();) {
			Object key = i.nextElement();
			Boolean value = (Boolean) old.get(key);
			if (selectionMap.get(key) != null)
				selectionMap.put(key, value);
		}
		
		if (multiList != null)
			multiList.invalidate();
	}
	
	protected void repaintMultiList() {
		if (multiList != null)
			multiList.repaint();		
	}
	
	/**
	 * Schedules a whole-document check on the spell thread and also runs one at once; nothing
	 * happens when the document has no spell thread.
	 */
	protected void recheckSpelling() {
		Skin.validateThread();
		
		SpellCheckThread thread = ((SpellCheckDocument) sendPane.getStyledDocument()).getSpellThread();
		if (thread != null) {
			thread.scheduleCheck(SpellCheckDocument.WHOLE_DOCUMENT, 0);
			((SpellCheckDocument) sendPane.getStyledDocument()).spellCheckRange(true, false, SpellCheckDocument.WHOLE_DOCUMENT, 0);
		}
	}
	
	protected void onInitialized() {
	}
	
	/**
	 * Passes a clone because reloadMessages clears messages and refills it while it walks the
	 * list.
	 */
	protected void reloadHistory() {
		reloadMessages(null, (ArrayList) messages.clone());
		updateTabFlash();
	}
	
	/**
	 * Acts only while the node has queued events for this peer and the window is visible. An
	 * inactive window gets a flasher if none runs. When not minimized, an unselected tab flashes
	 * and a selected one shows the next queued message; showNextMessage calls back here, so each
	 * pass shows one message and re-checks the count. The status line is refreshed whenever the
	 * node exists.
	 */
	protected void updateTabFlash() {
		Skin.validateThread();
		if (getPeerNode() == null)
			return;
		
		if (getPeerApi().getHandlerEventCount(getPeerUid(), MessageNode.class) > 0 && getSkinApplication().isVisible()) {
			if (!getSkinApplication().isActive() && flasher == null)
				flasher = getPeerApi().createFlasher(getSkinApplication().getTitle(), 0);
			
			if (getSkinApplication().getWindowState() != Frame.ICONIFIED)
			{
				if (!isContentSelected())
					contactWindow.startTabFlash(getContentPanel());
				else
					showNextMessage(false);
			}
		}

		updateStatusMessage();
	}
	
	/**
	 * An explicit style wins; otherwise the named style of the target pane is used. A bad offset
	 * is only printed.
	 */
	private void insertStyledText(JTextPane pane, String text, Style style, String styleName, int offset) {
		try {
			pane.getDocument().insertString(offset, text, style != null ? style : pane.getStyle(styleName));
		}
		catch(BadLocationException ex) {
			ex.printStackTrace();
		}
	}
	
	protected void appendStyledText(JTextPane pane, String text, Style style) {
		insertStyledText(pane, text, style, null, pane.getDocument().getLength());
	}
	
	protected void appendTextWithStyleName(JTextPane pane, String text, String styleName) {
		insertStyledText(pane, text, null, styleName, pane.getDocument().getLength());
	}
	
	/**
	 * Puts the caret on the last character with an empty selection and scrolls it into view; an
	 * empty document is skipped.
	 */
	private synchronized void scrollToEnd() {
		int length = historyPane.getDocument().getLength()-1;
		
		if (length >= 0) {
			historyPane.setCaretPosition(length);
			historyPane.moveCaretPosition(length);
			try {
				historyPane.scrollRectToVisible(historyPane.modelToView(length));
			}
			catch(Exception ex) {				
			}
		}
	}
	
	public void setPaneCursors(Cursor cursor) {
		getSkinApplication().getWindow().setCursor(cursor);
		historyPane.setCursor(cursor);
		sendPane.setCursor(cursor);
	}
	
	/**
	 * sessionStarted is set before appendMessage, which calls back here and returns at once. A
	 * newline separates the line from earlier messages. The replaying flag is passed through, so
	 * during a replay the line is neither scrolled to nor logged.
	 */
	private synchronized void addSessionStartMessage(boolean replaying) {
		if (sessionStarted)
			return;
	
		sessionStarted = true;
		String time = DateFormat.getDateTimeInstance(DateFormat.LONG,
			DateFormat.SHORT).format(Calendar.getInstance().getTime());

		String newline = messages.size() > 0 ? "\n" : "";		
		String sessionLine = newline + "<i>" +
			skinApi.getSkin().findStringTableEntry("im.session.started") +
			time + "</i>";

		appendMessage(new MessageWrapper(
			sessionLine, 2, 0, 0, false, 0, null), false, replaying);
	}
	
	protected String getEmoticonPrefix() {
		return messageHandler.getProtocolName();
	}
	
	/**
	 * Clears the pane and records, then replays either the loaded history or the given records
	 * with replaying set, so there is no per-message scrolling or logging, and scrolls once at the
	 * end. sessionStarted is held true during the replay so no session line is inserted. The
	 * cursor returns to normal in finally even if a step throws.
	 */
	private void reloadMessages(History history, ArrayList records) {
		try {
			setPaneCursors(getPeerApi().getCursorWait());
			boolean started = sessionStarted;
			sessionStarted = true;
			historyPane.setText("");
			messages.clear();
			statusCount = 0;

			if (history != null) {
				for (int i = 0; i < history.size(); i++)
					appendMessage(history.get(i), messageNode.getEmoticons(), true);
			}
			else {
				if (records != null) {
					for (int i = 0; i < records.size(); i++)
						appendMessage(((MessageRecord) records.get(i)).wrapper,
							messageNode.getEmoticons(), true);			
				}
			}
			
			scrollToEnd();
			sessionStarted = started;
		}
		finally {
			setPaneCursors(getPeerApi().getCursorNormal());
		}		
	}
	
	/**
	 * Runs once until clearHistory resets historyLoaded; the loaded history replaces whatever the
	 * pane showed.
	 */
	private void loadHistory() {
		if (historyLoaded)
			return;		
		
		setPaneCursors(getPeerApi().getCursorWait());
		History history = historyLoader.loadHistory();
		setPaneCursors(getPeerApi().getCursorNormal());
		reloadMessages(history, null);
		historyLoaded = true;		
	}
	
	/**
	 * Replaces %1 with the peer's name; nothing is shown when the peer node is gone.
	 */
	protected void showSystemMessage(String message) {
		PeerNodeWrapper wrapper = getPeerNode();
		if (wrapper != null) {
			message = Toolbox.replaceAll(message, "%1", wrapper.getName());			
			appendMessage(new MessageWrapper(message, 6,
				1, 0, false, 0, null), false, false);
		}
	}
	
	/**
	 * Takes one name=value pair. A value starting with a quote loses its first and last
	 * characters, so face='Serif' gives Serif. Colors are read as #rrggbb hex: color=#ff8000 gives
	 * red 255, green 128, blue 0. Other names are ignored.
	 */
	private void parseFontTag(TextAttributes style, String options, Color defColor) {
		StringTokenizer tok = new StringTokenizer(options, "=", false);
		String attr = tok.nextToken();
		String value = tok.nextToken();

		if (value.startsWith("'"))
			value = value.substring(1, value.length() - 1);

		if (attr.equals("face")) {
			style.fontFamily = value;
		}
		else if (attr.equals("size")) {
			style.fontSize = Integer.parseInt(value);
		}
		else if (attr.equals("color")) {
			int r = Integer.parseInt(value.substring(1, 3), 16);
			int g = Integer.parseInt(value.substring(3, 5), 16);
			int b = Integer.parseInt(value.substring(5, 7), 16);
			Color color = new Color(r, g, b);

			// The marker color stands for the default color
			if (color.equals(DEFAULT_COLOR))
				style.color = defColor;
			else
				style.color = color;
		}
	}
	
	/**
	 * Scans for the first space outside quotes, or the last character, parses the pair up to there
	 * and returns the rest, or null when the string is used up. For face='Sans Serif' size=10 the
	 * quoted space is skipped, so the first pair is face='Sans Serif' and " size=10" is returned.
	 */
	private String parseStyleTag(TextAttributes style, String options, Color defColor) {
		boolean quoted = false;
		
		for (int i = 0; i < options.length(); i++)
			if (options.charAt(i) == '\'')
				quoted = !quoted;
			else if ((options.charAt(i) == ' ' && !quoted) || i == options.length() - 1) {
				parseFontTag(style, options.substring(0, i + 1).trim(), defColor);
				return i == options.length() - 1 ? null : options.substring(i);
			}

		return null;
	}
	
	/**
	 * Repeats parseStyleTag on the trimmed remainder until it returns null, applying each pair to
	 * style in turn.
	 */
	private void parseStyleAttributes(TextAttributes style, String options, Color defColor) {
		while (options != null)
			options = parseStyleTag(style, options.trim(), defColor);
	}
		
	/**
	 * Renders one message into the history pane and records its offsets. Regular messages get a
	 * header from the skin's carbon, time or plain format with the sender's name; log entries and
	 * notifications get none. The body is parsed for b, i, u, font, l and br tags, each text run
	 * is inserted with a style built from the tags in force, and a newline closes the message.
	 */
	private void appendMessage(MessageWrapper wrapper, boolean emote, boolean replaying) {
		if (wrapper == null)
			return;			

		PeerNodeWrapper node = getPeerNode();
		if (node == null)
			return;

		addSessionStartMessage(replaying);
	
		// Incoming messages show the peer's name, outgoing ones the local client's name, others an
		// empty name.
		String name = MessageTypes.isIncoming(wrapper) ? node.getName() : MessageTypes.isOutgoing(wrapper)
			? getPeerApi().getClientName() : "";

		String style = MessageTypes.isIncoming(wrapper) ? MESSAGE_IN_STYLE :
			MessageTypes.isOutgoing(wrapper) ? MESSAGE_OUT_STYLE : null;
		
		if (!MessageTypes.isLogEntry(wrapper) && !MessageTypes.isNotification(wrapper)) {
			if (isTimestampShown()) {
				if (wrapper.carbon) {
					String info = Toolbox.replaceAll(skinApi.getSkin().findStringTableEntry("im.CarbonFormat"), "%1", MessageTypes.formatTime(wrapper));
					info = Toolbox.replaceAll(info, "%2", Integer.toString(wrapper.carbonUID));
					info = Toolbox.replaceAll(info, "%3", name);
					appendTextWithStyleName(historyPane, "\n" + info + "\n", TIME_STYLE);
				}
				else{					
					String time = Toolbox.replaceAll(skinApi.getSkin().findStringTableEntry("im.TimeFormat"), "%1", MessageTypes.formatTime(wrapper));
					time = Toolbox.replaceAll(time, "%2", name);
					appendTextWithStyleName(historyPane, "\n" + time + "\n", TIME_STYLE);
				}
			}
			else{
				String info = Toolbox.replaceAll(skinApi.getSkin().findStringTableEntry("im.Format"), "%1", name);
				appendTextWithStyleName(historyPane, "\n" + info + "\n", TIME_STYLE);
			}
		}
		// start is taken after the header, so a record covers only the message body.
		int start = historyPane.getDocument().getLength();

		if (MessageTypes.isLogEntry(wrapper)) {
			style = STATUS_STYLE;
			// Status and notification lines get a leading newline once earlier messages exist. The
			// wrapper itself is changed, so the startsWith check keeps a replayed wrapper from
			// getting a second one.
			if (messages.size() > 0 && !wrapper.message.startsWith("\n"))
				wrapper.message = "\n" + wrapper.message;

			// start skips the leading newline just added, so the record begins at the text itself.
			if (messages.size() > 0)
				start++;
		}
		else if (MessageTypes.isNotification(wrapper)) {
			style = NOTIFY_MESSAGE_STYLE;
			if (messages.size() > 0 && !wrapper.message.startsWith("\n"))
				wrapper.message = "\n" + wrapper.message;

			if (messages.size() > 0)
				start++;
		}

		Style messageStyle = historyPane.getStyle(style);
		Style urlStyle = historyPane.getStyle(URL_STYLE);
		Style current = messageStyle;
		int startIndex = historyPane.getDocument().getLength();

		// Carriage returns are removed so only newlines break lines in the history document.
		wrapper.message = wrapper.message.replaceAll("\r", "");

		// defStyle holds the message style's font and color; a closing font tag, or a color tag
		// equal to DEFAULT_COLOR, returns to it.
		TextAttributes defStyle = new TextAttributes(false, false, false,
			StyleConstants.getFontFamily(messageStyle),
			StyleConstants.getFontSize(messageStyle),
			StyleConstants.getForeground(messageStyle));
		
		TextAttributes textStyle = new TextAttributes(defStyle);
		
		// Text without '<' has no tags and goes in as one run.
		if (wrapper.message.indexOf("<") >= 0) {
			boolean url = false;
			// Delimiters come back as tokens, so a tag arrives as "<", its content, then ">".
			StringTokenizer tok = new StringTokenizer(wrapper.message, "<>", true);
			
			while (tok.hasMoreTokens()) {
				String token = tok.nextToken();
				// A '<' with more tokens after it is read as a tag; a final lone '<' is inserted
				// as text.
				if (token.equals("<") && tok.hasMoreTokens()) {
					boolean literal = false;
					String cmd = tok.nextToken().trim();				
					
					// The text after "font" goes to parseStyleAttributes, e.g. size=10
					// color=#ff0000 from <font size=10 color=#ff0000>.
					if (cmd.startsWith("font"))
						parseStyleAttributes(textStyle, cmd.substring(4).trim(), defStyle.color);
					else if (cmd.equals("/font")) {
						textStyle.fontFamily = defStyle.fontFamily;
						textStyle.color = defStyle.color;
						textStyle.fontSize = defStyle.fontSize;															
					}
					else if (cmd.equals("i"))
						textStyle.italic = true;
					else if (cmd.equals("/i"))
						textStyle.italic = false;
					else if (cmd.equals("b"))
						textStyle.bold = true;
					else if (cmd.equals("/b"))
						textStyle.bold = false;
					else if (cmd.equals("u"))
						textStyle.underline = true;
					else if (cmd.equals("/u"))
						textStyle.underline = false;
					else if (cmd.equals("l"))
						url = true;
					else if (cmd.equals("/l"))
						url = false;
					else if (cmd.equals("br"))
						appendStyledText(historyPane, "\n", current);
					else {
						// An unrecognized tag is kept as literal text: its '>' token is skipped
						// and the whole tag, e.g. "<x>", becomes this run's text.
						literal = true;
						
						if (tok.hasMoreTokens())
							tok.nextToken();
						
						token = "<" + cmd + ">";
					}

					// A recognized tag only changes state: its '>' is consumed and no text is
					// inserted.
					if (!literal) {
						if (tok.hasMoreTokens())
							tok.nextToken();
						
						continue;
					}
				}

				// Link text copies the current style, underlined and in the url style's color.
				if (url) {
					TextAttributes linkStyle = new TextAttributes(textStyle);
					linkStyle.underline = true;
					linkStyle.color = StyleConstants.getForeground(urlStyle);
					current = createStyle(DYNAMIC_STYLE, linkStyle);
				}
				else
					current = createStyle(DYNAMIC_STYLE, textStyle);
				
				// xmlDecode turns entities such as &lt; back into characters, undoing toMarkup's
				// escaping.
				appendStyledText(historyPane, Utility.xmlDecode(token), current);

				// Emoticon conversion is called with the message's start offset after each run;
				// log entries are never converted.
				if (!MessageTypes.isLogEntry(wrapper) && emote && messageNode.getEmoticons())
					getPeerApi().getEmoticonManager().convertTextToEmoticons(
						getEmoticonPrefix(), historyPane, startIndex);			
				
			}
		}
		else {
			current = createStyle(DYNAMIC_STYLE, textStyle);
			appendStyledText(historyPane, Utility.xmlDecode(wrapper.message), current);
				if (!MessageTypes.isLogEntry(wrapper) && emote && messageNode.getEmoticons())
					getPeerApi().getEmoticonManager().convertTextToEmoticons(
						getEmoticonPrefix(), historyPane, startIndex);			
		}

		appendStyledText(historyPane, "\n", current);
		int end = historyPane.getDocument().getLength();
		messages.add(new MessageRecord(wrapper, start, end));

		if (MessageTypes.isLogEntry(wrapper))
			statusCount++;

		// replaying is true while history is replayed. Nothing scrolls per message, and replayed
		// messages are not queued to the log again.
		if (!replaying)
			scrollToEnd();

		// Only live messages are queued to the log, and only when logging is on for the peer and
		// the node's log block is off.
		if (isLoggingEnabled() && !messageNode.getLogBlock() && !replaying)
			historyLoader.enqueue(wrapper);			
	}

	/**
	 * Syncs toggles and combos with the text: with a selection, from what fromSelection reports,
	 * skipping family or size when it reports null or zero; without one, from the character before
	 * the caret. At the end of the text the remembered caretStyle is reapplied as input attributes
	 * and shown, so formatting chosen before typing is kept.
	 */
	protected void updateFormattingControls() {		
		if (hasSelection()) {
			TextAttributes info = TextAttributes.fromSelection(sendPane);
			boldToggle.setSelected(info.bold);
			italicToggle.setSelected(info.italic);
			underlineToggle.setSelected(info.underline);

			if (info.fontFamily != null) {
				updatingFromCode = true;
				fontFaceCombo.setSelectedItem(info.fontFamily);
				updatingFromCode = false;								
			}
			
			if (info.fontSize != 0) {
				updatingFromCode = true;
				fontSizeCombo.setSelectedItem(new Integer(info.fontSize));
				updatingFromCode = false;								
			}
			
		}
		else {
			int offset = sendPane.getCaretPosition() - 1;
			AttributeSet set = sendPane.getStyledDocument().getCharacterElement(offset).getAttributes();
			if (isCaretAtEnd()) {
				sendPane.setCharacterAttributes(caretStyle, true);
				set = caretStyle;
			}

			boldToggle.setSelected(StyleConstants.isBold(set));
			italicToggle.setSelected(StyleConstants.isItalic(set));
			underlineToggle.setSelected(StyleConstants.isUnderline(set));
			updatingFromCode = true;				
			fontFaceCombo.setSelectedItem(StyleConstants.getFontFamily(set));
			fontSizeCombo.setSelectedItem(new Integer(StyleConstants.getFontSize(set)));			
			updatingFromCode = false;			
		}		
	}
	
	/**
	 * Builds a style holding just the one attribute and merges it into the selection. Toggles take
	 * the inverse of what fromSelection reports for the selection; family, size and color come
	 * from currentStyle. The controls are then refreshed.
	 */
	private void applyFormatAttribute(int attr) {
		TextAttributes info = TextAttributes.fromSelection(sendPane);		
		Style active = sendPane.addStyle(null, StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE));

		if (attr == BOLD_ATTRIBUTE)
			StyleConstants.setBold(active, !info.bold);

		if (attr == ITALIC_ATTRIBUTE)
			StyleConstants.setItalic(active, !info.italic);

		if (attr == UNDERLINE_ATTRIBUTE)
			StyleConstants.setUnderline(active, !info.underline);

		if (attr == FONT_SIZE_ATTRIBUTE)
			StyleConstants.setFontSize(active, currentStyle.fontSize);

		if (attr == FONT_FAMILY_ATTRIBUTE)
			StyleConstants.setFontFamily(active, currentStyle.fontFamily);

		if (attr == COLOR_ATTRIBUTE)
			StyleConstants.setForeground(active, currentStyle.color);

		sendPane.setCharacterAttributes(active, false);				
		updateFormattingControls();
	}
		
	/**
	 * Registers the style on the send pane under name with all six attributes from style;
	 * appendMessage passes DYNAMIC_STYLE for every run, and a null name gives an unnamed style.
	 */
	protected Style createStyle(String name, TextAttributes style) {
		Style active = sendPane.addStyle(name, StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE));
		StyleConstants.setBold(active, style.bold);
		StyleConstants.setItalic(active, style.italic);
		StyleConstants.setUnderline(active, style.underline);
		StyleConstants.setFontSize(active, style.fontSize);
		StyleConstants.setForeground(active, style.color);
		StyleConstants.setFontFamily(active, style.fontFamily);
		return active;		
	}
	
	protected Style createUnnamedStyle(TextAttributes style) {
		return createStyle(null, style);
	}
	
	protected Style createDefaultStyle() {
		return createUnnamedStyle(DEFAULT_STYLE);		
	}
	
	/**
	 * Makes the given formatting the send pane's input attributes, replacing all. With logical
	 * true and an empty document it also becomes the logical style, which toMarkup reads for the
	 * opening font tag. At the end of the text the style is kept in caretStyle for
	 * updateFormattingControls to reapply.
	 */
	private void applyStyle(TextAttributes style, boolean logical) {
		Style active = sendPane.addStyle(null, StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE));
		StyleConstants.setBold(active, style.bold);
		StyleConstants.setItalic(active, style.italic);
		StyleConstants.setUnderline(active, style.underline);
		StyleConstants.setFontSize(active, style.fontSize);
		StyleConstants.setForeground(active, style.color);
		StyleConstants.setFontFamily(active, style.fontFamily);
		sendPane.setCharacterAttributes(active, true);

		if (logical && sendPane.getStyledDocument().getLength() == 0) {
			try {			
				sendPane.setLogicalStyle(active);
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}		
		
		if (isCaretAtEnd())
			caretStyle = active;
	}	
	
	/**
	 * With a selection the toggle flips that attribute on the selected text. Without one, the
	 * toggle's new state goes into currentStyle and the shared default, the node is told, and the
	 * style is applied as input and, in an empty pane, logical style.
	 */
	private void addToggleListener(InstanceToggleIcon icon, final int attribute) {
		icon.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (hasSelection())
					applyFormatAttribute(attribute);
				else {
					switch(attribute) {
						case BOLD_ATTRIBUTE :
							currentStyle.bold = boldToggle.isSelected();
							DEFAULT_STYLE.bold = currentStyle.bold;
							messageNode.updateDefaultAttributes();	
							break;
						case ITALIC_ATTRIBUTE :
							currentStyle.italic = italicToggle.isSelected();
							DEFAULT_STYLE.italic =  currentStyle.italic;
							messageNode.updateDefaultAttributes();
							break;
						case UNDERLINE_ATTRIBUTE :
							currentStyle.underline = underlineToggle.isSelected();
							DEFAULT_STYLE.underline = currentStyle.underline;
							messageNode.updateDefaultAttributes();
							break;
					}
				
					applyStyle(currentStyle, true);
				}
			}
		});		
	}
	
	/**
	 * Pads a color channel to two hex digits: 10 gives "0a", 255 gives "ff"; channels run 0 to
	 * 255, so one pad digit suffices.
	 */
	private String toHex2(int value) {
		String text = Integer.toHexString(value);
		return text.length() == 2 ? text : "0" + text;
	}

	/**
	 * Writes the font tag parseFontTag reads back, face quoted and color as #rrggbb, e.g. <font
	 * face='Serif' size=12 color=#ff8000>.
	 */
	private void appendFontOpen(StringBuffer buffer, String face, int size, Color color) {
		String value = "#" + toHex2(color.getRed()) + toHex2(color.getGreen()) + toHex2(color.getBlue());
		buffer.append("<font face='" + face + "' size=" + size + " color=" + value + ">");				
	}
	
	/**
	 * Converts the send pane's text into the markup appendMessage parses. With neither flag the
	 * text is returned unchanged. Otherwise it walks the text beside the document elements and
	 * writes tags only where a character's attributes differ from the last run's; emoticon
	 * elements become their codes. Open tags are closed at the end and leading and trailing <br>
	 * runs are trimmed.
	 */
	private String toMarkup(String text, boolean formatting, boolean emoticons) {
		StringBuffer buffer = new StringBuffer();
		int length = text.length();
		if (length == 0)
			return "";
		
		if (formatting || emoticons) {
			TextAttributes last = new TextAttributes(false, false, false, null, 0, null);
			boolean url = false;
			AttributeSet lastAttr = null;
			AttributeSet current = null;
			int carriage = 0;				
			Style logicalStyle = null;
			Color errorColor =
				StyleConstants.getForeground(historyPane.getStyle(ERROR_STYLE));			
			
			// The logical style gives the opening font, so text in the default formatting opens
			// one font tag and changes nothing until a run differs.
			if (formatting) {
				logicalStyle = sendPane.getLogicalStyle();							
				last.fontFamily = StyleConstants.getFontFamily(logicalStyle);
				last.fontSize = StyleConstants.getFontSize(logicalStyle);
				last.color = StyleConstants.getForeground(logicalStyle);
				appendFontOpen(buffer, last.fontFamily, last.fontSize, last.color);
			}			
			
			for (int i = 0; i < length; i++) {			
				// carriage keeps the document index in step with the '\r' characters getText holds
				// but the document lacks, as in getCharacterCount.
				current = sendPane.getStyledDocument().getCharacterElement(i - carriage).getAttributes();
				
				if (lastAttr == null || !current.isEqual(lastAttr)) {
					String name = (String) current.getAttribute(AttributeSet.NameAttribute);
					
					// An emoticon is a '#' character whose element name is the prefix plus its
					// code; the code is written in its place. Resetting lastAttr makes the next
					// character compare afresh.
					if (name.startsWith(EmoticonManager.getPrefix(getEmoticonPrefix())) && text.charAt(i) == '#') {
						name = name.substring(EmoticonManager.getPrefix(getEmoticonPrefix()).length());							
						
						if (formatting)
							buffer.append(Utility.xmlEncode(name));
						else
							buffer.append(name);						
						
						lastAttr = null;
						continue;
					}

					if (!formatting) {
						buffer.append(text.charAt(i));
						continue;
					}
						
					// Entering a url run closes any underline and opens <l>; leaving it writes
					// </l>. Underline and font changes are not written inside a link, since
					// appendMessage draws link text underlined in the url color.
					if (URL_STYLE.equals(name) && !url) {
						if (last.underline) {
							buffer.append("</u>");
							last.underline = false;
						}
						
						buffer.append("<l>");
						url = true;
					}			
					else if (!URL_STYLE.equals(name) && url) {
						buffer.append("</l>");
						url = false;
					}
							
					if (last.bold != StyleConstants.isBold(current)) {
						last.bold = StyleConstants.isBold(current);
						buffer.append(last.bold ? "<b>" : "</b>");
					}
						
					if (last.italic != StyleConstants.isItalic(current)) {
						last.italic = StyleConstants.isItalic(current);
						buffer.append(last.italic ? "<i>" : "</i>");
					}
						
					if (!url && last.underline != StyleConstants.isUnderline(current)) {
						last.underline = StyleConstants.isUnderline(current);
						buffer.append(last.underline ? "<u>" : "</u>");
					}

					// A run whose foreground is the error style's color keeps the previous color,
					// so that color never opens a new font tag.
					Color value = StyleConstants.getForeground(current);
					if (value == errorColor)
						value = last.color;
					
					// Any change of family, size or color closes the current font tag and opens a
					// new one; a run without a foreground gets DEFAULT_COLOR, which parseFontTag
					// maps back to the message style's color.
					if (last.fontFamily == null || !last.fontFamily.equals(StyleConstants.getFontFamily(current)) ||
						last.fontSize != StyleConstants.getFontSize(current) ||
						(last.color == null || value != last.color)) {

						if (!url) {
							buffer.append("</font>");
							last.fontSize = StyleConstants.getFontSize(current);
							last.fontFamily = StyleConstants.getFontFamily(current);
							last.color = value == null ? DEFAULT_COLOR : value;
							appendFontOpen(buffer, last.fontFamily, last.fontSize, last.color);
						}
					}
					
					lastAttr = current;	
				}
							
				// Escapes characters for the tag parser, e.g. "a<b" becomes "a&lt;b", and turns
				// each newline into <br>.
				switch(text.charAt(i)) {
					case '>' :
						buffer.append("&gt;");
						break;
					case '<' :
						buffer.append("&lt;");
						break;
					case '&' :
						buffer.append("&amp;");
						break;
					case '\n' :
						buffer.append("<br>");
						break;
					case '\r' :						
						if (SpellCheckDocument.LINE_SEPARATOR.length() == 2)
							carriage++;
						break;
					// Newline and carriage return are handled above, so only other control
					// characters, such as tab, are dropped here.
					default :
						// Skip control characters
						if (Character.getType(text.charAt(i)) != Character.CONTROL)
							buffer.append(text.charAt(i));
				}
			}
	
			if (last.bold)
				buffer.append("</b>");
			
			if (last.italic)
				buffer.append("</i>");
			
			if (last.underline)
				buffer.append("</u>");
			
			if (formatting)
				buffer.append("</font>");			
	
			if (url)
				buffer.append("</l>");
		}
		else
			buffer = new StringBuffer(text);
		
		// Removes every leading and trailing <br>: "<br><br>hi<br>" becomes "hi".
		while (buffer.length() >= 4 && buffer.substring(0, 4).equals("<br>"))
			buffer.delete(0, 4);

		while (buffer.length() >= 4 && buffer.substring(buffer.length() - 4,
			buffer.length()).equals("<br>"))
			buffer.delete(buffer.length() - 4, buffer.length());

		return buffer.toString();		
	}
	
	/**
	 * Sends the body to every checked entry except this tab's peer, which has already received it,
	 * passing this peer's uid as the last argument.
	 */
	private void sendToSelectedPeers(String message) {
		if (multiList != null) {
			InstantMessageAPI api = (InstantMessageAPI) messageNode.getPeerNodeAPI();
			for (int i = 0; i < multiList.getModel().getSize(); i++) {
				Object obj = multiList.getModel().getElementAt(i);
				if (isUserSelected(obj)) {
					int uid = ((PeerNodeWrapper) obj).getUID();
					if (uid != peerUid)
						api.sendMessage(uid, message, true, 0, true, peerUid);
				}
			}
		}		
	}
	
	/**
	 * True only when the first option is chosen.
	 */
	private boolean confirmDelete() {
		String[] options = {
			skinApi.getSkin().findStringTableEntry("im.Delete"),
			skinApi.getSkin().findStringTableEntry("im.Delete.Cancel")			
		};
		
		return getPeerApi().doAlertDialog(getSkinApplication(),
			Skin.findImage("Common.Question"), "question",
			skinApi.getSkin().findStringTableEntry("im.Delete.Body"),
			skinApi.getSkin().findStringTableEntry("im.Delete.Title"), options, 1) == 0;
	}
	
	/**
	 * After confirmation the log file is deleted, ignoring any error, and the pane and records are
	 * cleared.
	 */
	protected void deleteHistory() {
		if (confirmDelete()) {
			try {
				new File(getLogPath()).delete();
			}
			catch(Throwable ex) {				
			}
			clearHistory();
		}
	}
	
	/**
	 * Gives every list entry the same checked state, including this tab's peer, whose stored state
	 * isUserSelected ignores.
	 */
	private synchronized void setAllSelected(boolean selected) {
		if (multiList != null) {
			for (int i = 0; i < multiList.getModel().getSize(); i++) {
				Object node = multiList.getModel().getElementAt(i);
				selectionMap.put(node, new Boolean(selected));
			}
			
			multiList.repaint();
		}
	}
	
	protected synchronized void onReleased() {
	}
	
	/**
	 * Same reload as reloadHistory, but synchronized on the pane.
	 */
	protected synchronized void refreshHistoryNow() {
		reloadMessages(null, (ArrayList) messages.clone());
		updateTabFlash();
	}
	
	protected synchronized void loadHistoryAndFlash() {
		loadHistory();
		updateTabFlash();
	}
	
	/**
	 * location holds a url's start and length in the original text. Each earlier wrap added "<l>"
	 * and "</l>", 7 characters, so the start shifts by index * 7: the second url (index 1), found
	 * at 5 with length 3, is wrapped from offset 12 to 15.
	 */
	private String wrapLinkAt(String text, int[] location, int index) {
		int offset = location[0] + index * 7;
		return text.substring(0, offset) + "<l>" + text.substring(offset, offset + location[1]) +
			"</l>" + text.substring(offset + location[1]);
	}
	
	/**
	 * Appends the node's next queued message for this peer, nothing when it is null, and with
	 * focus true moves focus to the send pane once no events remain queued. updateTabFlash then
	 * continues with the rest of the queue.
	 */
	private synchronized void showNextMessage(boolean focus) {
		appendMessage(messageNode.getNextMessage(peerUid), true, false);
		
		if (getPeerNode() != null) {
			if (focus && getPeerApi().getHandlerEventCount(getPeerUid(), MessageNode.class) == 0)
				sendPane.requestFocusInWindow();
		}

		updateTabFlash();
	}

	/**
	 * Urls are wrapped in list order, so findUrls must return them by increasing start for the
	 * shift in wrapLinkAt to hold.
	 */
	public String wrapLinks(String text) {
		Skin.validateThread();
		ArrayList list = ((SpellCheckDocument) sendPane.getStyledDocument()).findUrls(text);
		
		for (int i = 0; i < list.size(); i++)
			text = wrapLinkAt(text, (int[]) list.get(i), i);
		
		return text;
	}
	
	/**
	 * Clearing first leaves the document empty, which applyStyle needs in order to set the logical
	 * style as well as the input style.
	 */
	private void resetInput() {
		sendPane.setText("");
		currentStyle.copyFrom(DEFAULT_STYLE);
		applyStyle(currentStyle, true);
		updateFormattingControls();	
	}
	
	/**
	 * reset decides both formatting and whether the input is reset afterwards. emoticons is passed
	 * to toMarkup as the emoticon flag. When the handler allows no formatting for the peer, the
	 * message goes out unformatted.
	 */
	private synchronized void sendComposedMessage(String text, boolean reset, boolean emoticons, 
		boolean relay, boolean showInHistory, long pendingTime, boolean carbon, int carbonUID, boolean replace) {
		
		// relaying is set only while sending to other peers. A call made meanwhile neither sets
		// nor restores the cursor, leaving that to the outer call.
		if (!relaying)
			getSkinApplication().getWindow().setCursor(getPeerApi().getCursorWait());
			
		try {
			PeerNodeWrapper wrapper = getPeerNode();
			if (wrapper == null)
				return;
			
			// Sending ends the typing state before the message goes out.
			typingTimer.stopTyping();
			
			// A peer whose handler lacks formatting gets plain text, and reset turns false, so the
			// input is cleared but its formatting is not restored to the default.
			if (!messageHandler.isFormattingSupported(wrapper.getUID()))
				reset = false;
					
			String body = toMarkup(text, reset, emoticons);
			
			// Empty markup sends nothing; the finally block still restores the cursor.
			if (body.length() == 0)
				return;
			
			messageHandler.sendMessage(getPeerUid(), body, pendingTime, carbon, carbonUID);
			// With replace set, history shows the formatted markup even when plain text was sent.
			String display = replace ? toMarkup(text, true, emoticons) : body;

			// Unformatted text gets <l> tags around urls here so the history can render links.
			if (!reset)
				display = wrapLinks(display);

			MessageWrapper wrapperMessage =
				new MessageWrapper(display, 0, 0, pendingTime, carbon, carbonUID, null);
			
			sendPane.setText("");
			sendPane.getUndoListener().clear();			
			sendPane.requestFocusInWindow();
			MessageTypes.stampMessageTime(wrapperMessage);
			
			// The undo history is cleared again after resetInput, dropping the edits resetInput
			// made.
			if (reset) {
				resetInput();
				sendPane.getUndoListener().clear();
				sendPane.requestFocusInWindow();
			}

			// A carbon copy addressed to the client's own id is sent but not added to the history.
			if (carbon && peerUid == getPeerApi().getClientThreadID())
				showInHistory = false;
			
			if (showInHistory)
				appendMessage(wrapperMessage, true, false);

			if (reset)
				updateTabFlash();
			
			// Relaying forwards the markup sent to the peer, not the display version.
			if (relay) {
				relaying = true;
				sendToSelectedPeers(body);
				relaying = false;
			}
		}
		finally {
			if (!relaying)
				getSkinApplication().getWindow().setCursor(getPeerApi().getCursorNormal());
		}		
	}
	
	/**
	 * A caret inside a message that is not selected first selects that message; the next press
	 * moves to the previous one, stopping at the first. Focus goes to the history pane so the
	 * status line describes the selection.
	 */
	private synchronized void selectPreviousMessage() {
		MessageRecord record = findMessageAtCaret(false);
		if (record == null)
			return;
		
		if (!isSelectedMessage(record))
			scrollToMessage(record);
		else {
			int index = messages.indexOf(record);
			
			if (index > 0)
				scrollToMessage((MessageRecord) messages.get(index - 1));
		}
		
		historyPane.requestFocusInWindow();
		updateStatusMessage();
	}
	
	/**
	 * Same as selectPreviousMessage, moving forward and stopping at the last message.
	 */
	private synchronized void selectNextMessage() {
		MessageRecord record = findMessageAtCaret(false);
		if (record == null)
			return;
		
		if (!isSelectedMessage(record))
			scrollToMessage(record);
		else {
			int index = messages.indexOf(record);
			
			if (index < messages.size() - 1)
				scrollToMessage((MessageRecord) messages.get(index + 1));
		}
		
		historyPane.requestFocusInWindow();
		updateStatusMessage();
	}
	
	/**
	 * Forgets records, status count and the loaded flag so the log can be loaded again, then
	 * refreshes flashing and the status line.
	 */
	protected synchronized void clearHistory() {
		Skin.validateThread();
		messages.clear();
		statusCount = 0;
		historyPane.setText("");
		historyLoaded = false;
		updateTabFlash();
	}
	
	/**
	 * Only the selected tab sets the window title.
	 */
	protected void updateTitle() {
		Skin.validateThread();
		if (isContentSelected())
			getSkinApplication().getSkinContentPane().setTitle(messageHandler.getWindowTitle(getPeerUid()));
	}

	/**
	 * Asks for the local client's avatar with argument 3 and, if none is returned, with 2 and
	 * true.
	 */
	private void updateLocalAvatar() {
		if (localAvatar != null) {
			Icon avatar = getPeerApi().getPeerAvatar(
					getPeerApi().getClientThreadID(), 3);
			
			if (avatar == null)
				avatar = getPeerApi().getPeerAvatar(
					getPeerApi().getClientThreadID(), 2, true);
			
			localAvatar.setAvatarIcon(avatar);			
		}
	}
	
	/**
	 * Email contacts get a fixed skin image; other peers use the same two-step lookup as the local
	 * avatar.
	 */
	private void updateRemoteAvatar() {
		if (remoteAvatar != null) {
			PeerNodeWrapper wrapper = getPeerNode();
			if (wrapper != null) {
				Icon avatar = null;
				
				if (wrapper.isEmailClient())
					avatar = Skin.findImage("Image.Friends.Contact.Email.Avatar.Large");
				else {
					avatar = getPeerApi().getPeerAvatar(
						peerUid, 3);
					
					if (avatar == null)
						avatar = getPeerApi().getPeerAvatar(
							peerUid, 2, true);
				}
				
				remoteAvatar.setAvatarIcon(avatar);
			}
		}
	}
	
	/**
	 * Expects at most three lines, one per value label; an empty line clears that label's tooltip.
	 */
	private void updateDescription() {		
		String[] lines = getPeerApi().getPeerDescription(peerUid);
		for (int i = 0; i < lines.length; i++) {
			descriptionLabels[i].setText(lines[i]);
			descriptionLabels[i].setToolTipText(lines[i].length() == 0 ? null : lines[i]);
		}
	}
	
	/**
	 * Puts a column of captions for name, email and phone beside a column of value labels, turns
	 * wrapping off on the values and fills them.
	 */
	private void buildInfoPanel(InstancePanel panel) {		
		JPanel top = new JPanel(new BorderLayout());
		top.setOpaque(false);
		JPanel bottom = new JPanel();
		bottom.setOpaque(false);
		
		panel.setLayout(new BorderLayout());
		panel.add(top, BorderLayout.NORTH);
		panel.add(bottom, BorderLayout.CENTER);		
		
		JPanel labels = new JPanel(new BorderLayout());
		labels.setOpaque(false);
		InstanceLabel name = skinApi.getUtility().createTemplateLabel("MAIN.friends.template.description.labels");
		InstanceLabel email = skinApi.getUtility().createTemplateLabel("MAIN.friends.template.description.labels");
		InstanceLabel phone = skinApi.getUtility().createTemplateLabel("MAIN.friends.template.description.labels");
		name.setText(skinApi.getSkin().findStringTableEntry("contact.description.name"));
		email.setText(skinApi.getSkin().findStringTableEntry("contact.description.email"));
		phone.setText(skinApi.getSkin().findStringTableEntry("contact.description.phone"));
		labels.add(name, BorderLayout.NORTH);
		labels.add(email, BorderLayout.CENTER);
		labels.add(phone, BorderLayout.SOUTH);
		
		JPanel data = new JPanel(new BorderLayout());
		data.setOpaque(false);
		
		descriptionLabels[0] = skinApi.getUtility().createTemplateLabel("MAIN.friends.template.description.values");
		descriptionLabels[1] = skinApi.getUtility().createTemplateLabel("MAIN.friends.template.description.values");
		descriptionLabels[2] = skinApi.getUtility().createTemplateLabel("MAIN.friends.template.description.values");
		((FrameLabel) descriptionLabels[0].getFrameComponent()).setWrap(false);
		((FrameLabel) descriptionLabels[1].getFrameComponent()).setWrap(false);
		((FrameLabel) descriptionLabels[2].getFrameComponent()).setWrap(false);
		data.add(descriptionLabels[0], BorderLayout.NORTH);
		data.add(descriptionLabels[1], BorderLayout.CENTER);
		data.add(descriptionLabels[2], BorderLayout.SOUTH);

		top.add(labels, BorderLayout.WEST);
		top.add(data, BorderLayout.CENTER);		
		
		updateDescription();
	}
	
	private void stopFlash() {
		if (flasher != null) {
			flasher.end();
			flasher = null;
		}		
	}
	
	/**
	 * Loads the skin layout into a temporary SkinApplication, looks up the named components and
	 * wires their listeners, then moves the container panel into contentPanel and disposes the
	 * temporary application. The avatar panels and recipient list may be absent and are checked
	 * for null.
	 */
	private void buildUserInterface(PeerNodeWrapper node) throws Exception {
		SkinApplication application = new SkinApplication();
		application.initializeSkin(skinApi.getSkin(), contactWindow, "PN_INSTANT_MESSAGING", true, true);
		
		InstancePanel panel = (InstancePanel) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.container", InstancePanel.class);
		boldToggle = (InstanceToggleIcon) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.bold", InstanceToggleIcon.class);
		italicToggle = (InstanceToggleIcon) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.italic", InstanceToggleIcon.class);
		underlineToggle = (InstanceToggleIcon) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.underline", InstanceToggleIcon.class);
		InstanceToolIcon emoteIcon = (InstanceToolIcon) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.emote", InstanceToolIcon.class);
		InstanceToolIcon nudgeIcon = (InstanceToolIcon) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.nudge", InstanceToolIcon.class);
		lengthLabel = (InstanceLabel) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.length", InstanceLabel.class);
		sendPane = (InstanceTextPane) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.sendtext", InstanceTextPane.class);
		historyPane = (InstanceTextPane) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.history", InstanceTextPane.class);

		// Files dropped on either pane, or on the remote avatar, go to FileDropTarget with this
		// pane.
		sendPane.setDropTarget(new FileDropTarget(this));
		historyPane.setDropTarget(new FileDropTarget(this));
		
		// State label and controller
		InstancePanel statePanel = (InstancePanel) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.state", InstancePanel.class);			
		InstanceLabel stateLabel = (InstanceLabel) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.state.message", InstanceLabel.class);			
		stateController = new StatusLabelUpdater(this, statePanel, stateLabel);
		
		// Expand the right margin
		Insets insets = (Insets) sendPane.getMargin().clone();
		// The right margin comes from a skin constant, with 80 passed as the fallback.
		insets.right = application.getSkin().findConstantInteger("IM.Send.Text.Right.Offset", 80);
		sendPane.setMargin(insets);
		
		sendButton = application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.send");
		new PaneResizeListener(this, sendPane, sendButton);
		
		multiList = (InstanceList) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.multi", InstanceList.class);	
		remoteAudioQuery = application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.remote.audio");
		remoteVideoQuery = application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.remote.video");
		gamesQuery = application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.games");
		sendFileQuery = application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.send.file");
		
		// The games menu opens on a single press only while the button is enabled, which
		// propertyChange controls.
		gamesQuery.getBaseComponent().addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.getClickCount() == 1) {
					if (gamesQuery.getBaseComponent().isEnabled())					
						getPeerApi().showGameMenu(gamesQuery.getBaseComponent(), peerUid);
				}
			}			
		});
				
		splitter = (InstanceSplitter) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.splitter", InstanceSplitter.class);
		splitter.setOneTouchExpandable(false);
				
		// Set up avatar panels
		InstancePanel remoteAvatarPanel = (InstancePanel) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.remote.avatar", InstancePanel.class);			
		InstancePanel localAvatarPanel = (InstancePanel) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.local.avatar", InstancePanel.class);			
		
		if (remoteAvatarPanel != null) {
			remoteAvatar = new AvatarPanel(this, remoteAvatarPanel, false);
			remoteAvatar.setDropTarget(new FileDropTarget(this));
		}
		
		if (localAvatarPanel != null)
			localAvatar = new AvatarPanel(this, localAvatarPanel, true);
		
		InstancePanel remoteInfo = (InstancePanel) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.remote.information", InstancePanel.class);			
		buildInfoPanel(remoteInfo);
		
		addToggleListener(boldToggle, BOLD_ATTRIBUTE);
		addToggleListener(italicToggle, ITALIC_ATTRIBUTE);
		addToggleListener(underlineToggle, UNDERLINE_ATTRIBUTE);
		
		// The document is replaced before MessageStyles adds styles, because JTextPane stores
		// styles in its current document; it is given the peer's maximum message length.
		sendPane.setDocument(new SpellCheckDocument(this, sendPane, getMaxMessageLength(), 0, null));		
		MessageStyles.initStyles(this, historyPane);
		MessageStyles.initStyles(this, sendPane);
		updateLocalAvatar();
		updateRemoteAvatar();
		// Applied to the still empty pane, so it also sets the logical style toMarkup reads.
		applyStyle(currentStyle, true);		
		setLoggingEnabled(isLoggingEnabled());
		setTimestampShown(isTimestampShown());

		fontFaceCombo = (InstanceComboBox) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.font.face", InstanceComboBox.class);
		String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		for (int i = 0; i < families.length; i++)
			fontFaceCombo.addItem(families[i]);			
		fontFaceCombo.addItemListener(this);
		fontFaceCombo.addKeyListener(this);
		fontFaceCombo.addPopupMenuListener(this);

		fontSizeCombo = (InstanceComboBox) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.font.size", InstanceComboBox.class);
		// The list includes 12, the size DEFAULT_STYLE starts with.
		Integer[] sizes = {new Integer(8), new Integer(9), new Integer(10),
			new Integer(11), new Integer(12), new Integer(14), new Integer(16),
			new Integer(18), new Integer(20), new Integer(22), new Integer(24),
			new Integer(26), new Integer(28), new Integer(36), new Integer(48),
			new Integer(72)};
		for (int i = 0; i < sizes.length; i++)
			fontSizeCombo.addItem(sizes[i]);			
		fontSizeCombo.addItemListener(this);
		fontSizeCombo.addKeyListener(this);
		fontSizeCombo.addPopupMenuListener(this);
		
		fontColorIcon = (InstanceToolIcon) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.font.color", InstanceToolIcon.class);
		fontColorIcon.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A canceled chooser returns null and nothing changes; otherwise the color becomes
				// the input and shared default color, or is applied to the selection.
				Color color = JColorChooser.showDialog(sendPane, null, currentStyle.color);
				if (color == null)
					return;
				currentStyle.color = color;
				DEFAULT_STYLE.color = color;
				messageNode.updateDefaultAttributes();
				if (hasSelection())
					applyFormatAttribute(COLOR_ATTRIBUTE);
				else
					applyStyle(currentStyle, false);
			}
		});

		InstancePanel sharePanelContainer = (InstancePanel) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.share.container", InstancePanel.class);
		InstanceToggleIcon musicIcon = (InstanceToggleIcon) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.music", InstanceToggleIcon.class);
		InstanceToggleIcon photosIcon = (InstanceToggleIcon) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.photos", InstanceToggleIcon.class);
		InstanceToggleIcon filesIcon = (InstanceToggleIcon) application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.files", InstanceToggleIcon.class);
		sharePanel = application.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.share.panel");
		shareListener = new IZoneShareListener(messageNode, this, sharePanelContainer);
		shareListener.bindIcons(musicIcon, photosIcon, filesIcon);

		sendPane.getContextListener().setManualControl(true);
		sendPane.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Arrow keys and Tab bypass the Enter and Tab handling and instead run a pending
				// spell check at the caret.
				if (e.getKeyCode() != KeyEvent.VK_UP && e.getKeyCode() != KeyEvent.VK_LEFT &&
					e.getKeyCode() != KeyEvent.VK_DOWN && e.getKeyCode() != KeyEvent.VK_RIGHT &&
					e.getKeyCode() != KeyEvent.VK_TAB) {

					if (e.getKeyChar() == '\n') {
						// Enter sends when send-on-enter is on and Shift is up; otherwise the
						// event is consumed and a newline in the normal style is inserted at the
						// caret.
						if (!e.isShiftDown() && messageHandler.isSendOnEnter(peerUid)) {						
							e.consume();
							sendComposedMessage(sendPane.getText(), true, true, true, true, 0, false, 0, true);
							
							if (messageNode.getAutoHide())
								contactWindow.hide();							
						}
						else {
							e.consume();
							insertStyledText(sendPane, "\n", null, NORMAL_STYLE, sendPane.getCaretPosition());
						}
					}
					else if (e.getKeyChar() == '\t') {
						e.consume();
						sendButton.getBaseComponent().requestFocusInWindow();
					}					
				}
				else {
					SpellCheckDocument document = (SpellCheckDocument) sendPane.getStyledDocument();
					if (document.getSpellThread() != null && document.getSpellThread().isPending())
						document.spellCheckRange(true, false, SpellCheckDocument.CARET_POSITION, 0);
				}

				// Any key not consumed above, other than Escape, restarts the typing timer, so
				// sending with Enter does not count as typing.
				if (!e.isConsumed() && e.getKeyCode() != KeyEvent.VK_ESCAPE)					
					typingTimer.touch();				
			}			
		});
		
		sendPane.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent e) {
				updateFormattingControls();				
			}			
		});	
				
		TextPaneMouseHandler adapter = new TextPaneMouseHandler(this, sendPane);
		sendPane.addMouseListener(adapter);
		sendPane.addMouseMotionListener(adapter);
		// Focus changes refresh the status line, which describes a selected message only while the
		// history pane has focus.
		historyPane.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				updateStatusMessage();
			}		
			public void focusGained(FocusEvent e) {
				updateStatusMessage();
			}		
		});		
		historyPane.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 1) {
					MessageRecord record = findMessageAtCaret(false);
					if (record == null)
						return;
				}	
			}
		});
		
		// Only unmodified arrow keys step between messages; arrows with Shift or other modifiers
		// keep their usual behavior.
		historyPane.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getModifiers() == 0) {
					if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_LEFT) {
						e.consume();
						selectPreviousMessage();
					}
					else if (e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_RIGHT) {
						e.consume();
						selectNextMessage();
					}
				}
			}
		});
		
		emoteIcon.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				getPeerApi().getEmoticonManager().getEmoticonMenu().display(
					getEmoticonPrefix(), sendPane, e);				
			}			
		});
		
		nudgeIcon.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				sendNudge();
			}			
		});
		
		adapter = new TextPaneMouseHandler(this, historyPane);
		historyPane.addMouseListener(adapter);
		historyPane.addMouseMotionListener(adapter);

		// List selection is single; checked recipients are tracked separately in selectionMap.
		if (multiList != null) {
			multiList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			multiList.setCellRenderer(new ContactCellRenderer(this));	
			multiList.addMouseListener(new ContactMouseHandler(this, multiList));
			multiList.addKeyListener(new NodeKeyListener(this, multiList));
			refreshUserList();
		}
		
		nudgeIcon.setEnabled(messageHandler.isNudgeSupported(node.getUID()));
		InstanceQuery menu = application.getSkinContentPane().findComponent(
			"PN_INSTANT_MESSAGING.settings");
		
		new MessageMenuBar(this, menu);
		// The panel leaves the temporary application's content pane before that application is
		// disposed.
		application.getSkinContentPane().remove(panel);
		contentPanel.add(panel, BorderLayout.CENTER);
		application.dispose();
	}

	/**
	 * Ranks entries: online ones passing the client check 0, other online 1, email 2, offline
	 * passing the client check 3, other offline 4, anything not a peer wrapper 5.
	 */
	private int getSortRank(Object obj) {
		if (obj instanceof PeerNodeWrapper) {
			PeerNodeWrapper wrapper = (PeerNodeWrapper) obj;
			if (wrapper.isEmailClient())
				return 2;
			else if (wrapper.isQnextClient())
				return wrapper.isOnline() ? 0 : 3;
			else
				return wrapper.isOnline() ? 1 : 4;
		}
		
		return 5;
	}
	
	/**
	 * Lower rank sorts first. Ties in ranks 1 and 4 order by the external client's protocol
	 * number, and any remaining tie by case-insensitive toString; two online non-client entries
	 * with protocols 2 and 5 put 2 first whatever their names.
	 */
	public int compare(Object a, Object b) {
		int ar = getSortRank(a);
		int br = getSortRank(b);
		
		if (ar < br)
			return -1;
		else if (ar > br)
			return 1;
		
		// If both nodes are external clients, compare protocols
		if (ar == 1 || ar == 4) {
			ExternalClient ca =
				(ExternalClient) ((PeerNodeWrapper) a).getPeerNodeSubscriber().getClient();
			ExternalClient cb =				
				(ExternalClient) ((PeerNodeWrapper) b).getPeerNodeSubscriber().getClient();

			if (ca.getProtocol() < cb.getProtocol())
				return -1;		
			else if (ca.getProtocol() > cb.getProtocol())
				return 1;
		}
		
		return a.toString().compareToIgnoreCase(b.toString());		
	}
	
	/**
	 * Adds every listed user to selectionMap as unchecked, overwriting states that
	 * rebuildSelectionMap restores afterwards. The sorted array replaces the list data and the
	 * first row is selected.
	 */
	private void refreshUserList() {
		ArrayList list = getPeerApi().getUsers(false, true, false, true, true);
		Object[] data = new Object[list.size()];
		for (int i = 0; i < data.length; i++) {
			data[i] = list.get(i);
			selectionMap.put(data[i], new Boolean(false));
		}
		
		Arrays.sort(data, this);
		
		if (multiList != null) {
			multiList.setListData(data);
			multiList.setSelectedIndex(0);			
		}
	}
	
	/**
	 * This tab's peer always counts as checked; other wrappers use the map with a missing entry
	 * unchecked, and non-wrappers are never checked.
	 */
	protected boolean isUserSelected(Object obj) {
		if (obj instanceof PeerNodeWrapper) {
			if (((PeerNodeWrapper) obj).getUID() == peerUid)
				return true;
			
			Object value = selectionMap.get(obj);
			return value instanceof Boolean ? ((Boolean) value).booleanValue() : false;
		}
		
		return false;
	}
	
	/**
	 * Stores the inverse of the current state; for this tab's peer that stores false, which
	 * isUserSelected ignores.
	 */
	protected void toggleUserSelection(Object obj) {
		Skin.validateThread();
		boolean state = !isUserSelected(obj);

		if (obj instanceof PeerNodeWrapper) {
			selectionMap.put(obj, new Boolean(state));
			multiList.repaint();
		}
	}
}
