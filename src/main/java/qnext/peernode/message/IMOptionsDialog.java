package qnext.peernode.message;

import com.qnext.skin.ApplicationCallback;
import com.qnext.skin.InstanceCheckBox;
import com.qnext.skin.InstanceQuery;
import com.qnext.skin.Skin;
import com.qnext.skin.SkinDialog;
import com.qnext.skin.SkinFrame;

import qnext.services.api.PeerMenuAPI;

/**
 * Modal skin dialog for a MessageNode's IM options. Pressing OK copies every checkbox into the
 * node and writes the configuration.
 */
public class IMOptionsDialog implements ApplicationCallback
{
	// UI components and supporting objects
	private InstanceCheckBox spellCheckBox = null;
	private InstanceCheckBox emoticonsBox = null;
	private InstanceCheckBox visitorsBox = null;
	private InstanceCheckBox soundBox = null;
	private InstanceCheckBox typingBox = null;
	private InstanceCheckBox enterBox = null;
	private InstanceCheckBox logBlockBox = null;
	private InstanceCheckBox autoHideBox = null;
	private SkinDialog dialog = null;
	private PeerMenuAPI peerMenu = null;
	private MessageNode node = null;

	// Constructor
	public IMOptionsDialog(MessageNode n, SkinFrame frame)
	{
		Skin.validateThread();
		// Save reference to enclosing node object
		node = n;

		// Save reference to peer menu API object for convenience
		peerMenu = node.getPeerMenuAPI();

		// Build the user interface
		try
		{
			// Build errors are only printed, so the object still exists but dialog may be null.
			buildDialog(frame);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Show the dialog and dispose of it once it is closed
	public void showDialog()
	{
		Skin.validateThread();

		// Make sure dialog exists: it can be null if buildDialog() threw an exception!
		if (dialog != null)
		{
			// The dialog is modal, so setVisible returns once it is closed
			dialog.setVisible(true);

			dialog.dispose();

		}
	}

	// Funnel input from dialog buttons here
	@Override
	public void parseAction(InstanceQuery sender, String[] tokens, int tokenIndex)
	{
		Skin.validateThread();

		// Action taken by user on a button; tokens[2] = button name
		if (tokenIndex > 2 && tokens[2].equalsIgnoreCase("ok"))
			saveSettings();
	}

	// Save the indicated settings
	private void saveSettings()
	{
		// Set the cursor to the wait cursor while we write...
		dialog.setCursor(peerMenu.getCursorWait());

		// Persist the user's settings
		node.setSpellChecking(spellCheckBox.isSelected());
		node.setEmoticons(emoticonsBox.isSelected());
		node.setAllowVisitors(visitorsBox.isSelected());
		node.setPlaySound(soundBox.isSelected());
		node.setTyping(typingBox.isSelected());
		node.setSendOnEnter(enterBox.isSelected());
		node.setLogBlock(logBlockBox.isSelected());
		node.setAutoHide(autoHideBox.isSelected());
		// Written after all setters, so the saved configuration holds every new value together.
		peerMenu.writeConfiguration();

		// Put the cursor back
		dialog.setCursor(peerMenu.getCursorNormal());

		// Nothing more to do, so hide it
		dialog.setVisible(false);
	}

	// Load the defined settings
	private void loadSettings()
	{
		// The boxes only mirror the node's current values; the node changes only through
		// saveSettings.
		spellCheckBox.setSelected(node.getSpellChecking());
		emoticonsBox.setSelected(node.getEmoticons());
		visitorsBox.setSelected(node.getAllowVisitors());
		soundBox.setSelected(node.getPlaySound());
		typingBox.setSelected(node.getTyping());
		enterBox.setSelected(node.getSendOnEnter());
		logBlockBox.setSelected(node.getLogBlock());
		autoHideBox.setSelected(node.getAutoHide());
	}

	// Method to create the dialog and load its settings
	private void buildDialog(SkinFrame frame) throws Exception
	{
		// Create the dialog
		dialog = new SkinDialog(peerMenu.skin.getSkin(),
			this, frame.getFrame(), "PN_INSTANT_MESSAGING.PROPERTIES", true, null);

		// Locate components
		spellCheckBox = (InstanceCheckBox)dialog.getSkinContentPane().findComponent("IMO.spellchecking", InstanceCheckBox.class);
		// Each box is looked up by its skin component name and must match the names in the
		// dialog's skin.
		emoticonsBox = (InstanceCheckBox)dialog.getSkinContentPane().findComponent("IMO.emoticons", InstanceCheckBox.class);
		visitorsBox = (InstanceCheckBox)dialog.getSkinContentPane().findComponent("IMO.visitors", InstanceCheckBox.class);
		soundBox = (InstanceCheckBox)dialog.getSkinContentPane().findComponent("IMO.sound", InstanceCheckBox.class);
		typingBox = (InstanceCheckBox)dialog.getSkinContentPane().findComponent("IMO.typing", InstanceCheckBox.class);
		enterBox = (InstanceCheckBox)dialog.getSkinContentPane().findComponent("IMO.enter", InstanceCheckBox.class);
		logBlockBox = (InstanceCheckBox)dialog.getSkinContentPane().findComponent("IMO.logblock", InstanceCheckBox.class);
		autoHideBox = (InstanceCheckBox)dialog.getSkinContentPane().findComponent("IMO.autohide", InstanceCheckBox.class);

		// Load settings
		loadSettings();
	}
}
