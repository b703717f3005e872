package qnext.peernode.message;

import com.qnext.audio.SoundEffects;
import com.qnext.skin.InstanceMenuItem;
import com.qnext.skin.InstancePanel;
import com.qnext.skin.Skin;
import com.qnext.utility.Toolbox;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.ImageIcon;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.pending.PendingEvent;
import qnext.client.user.NodeEvent;
import qnext.peernode.message.external.ExternalProtocolManager;
import qnext.peernode.message.handler.QnextMessageHandler;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.api.BroadcastNode;
import qnext.services.api.PeerMenuAPI;
import qnext.services.cpanel.ContactSubscriber;
import qnext.services.cpanel.ContactWindow;
import qnext.services.peernode.PeerDataCallback;
import qnext.services.peernode.PeerDataRegistry;
import qnext.services.peernode.PeerDataRegistryEntry;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * MessageNode is an implementation of the PeerNode interface.  
 * MessageNode provides the ability to send and receive Qnext 
 * protocol instant messages.
 * 
 *
 */
public final class MessageNode extends DefaultPeerNodeMenu implements PeerDataCallback, ContactSubscriber
{
    // Define skin configuration variables
    //
    private final static String RESOURCE_PATH = "qnext/peernode/message/resource";
    private final static String[][] skinResources = {
        { "main.xml",   "PN_INSTANT_MESSAGING" },
        { "options.xml",     "PN_INSTANT_MESSAGING.PROPERTIES" },
        { "protocolacct.xml", "PROTOCOL_ACCT" },
        { "protocolconnect.xml", "PROTOCOL_CONNECT" },
        { "protocoladd.xml", "PROTOCOL_ADD" },
        { "protocoladmin.xml", "PROTOCOL_ADMIN" },
        { "protocolauth.xml", "PROTOCOL_AUTHORIZATION" },
        { "protocolauthview.xml", "PROTOCOL_AUTH_VIEW" },
        { "menu.xml",   null }
        };
    
    private final static String MESSAGE_EVENT_IMAGE_KEY = "Image.Event.Message";
    private final static String MESSAGE_MENU_PATH = "Menu.Friend.Communication.InstantMessaging";
    private final static String MESSAGE_MENU_ITEM_KEY = "menu.instance.message";
    
    // The short plugin name is used for naming events and other items.
    //
	public final static String NODE_NAME = "Instant Message";
    private final static int DEFAULT_TYPE = 0;
    private final static String NODE_PROPERTY = "node";
    
    // SOUND_INTERVAL_MS is the minimum time between two incoming message sounds.
    //
    private final static long SOUND_INTERVAL_MS = 6000;

    private ImageIcon eventIcon = null;
	private boolean iconLoaded = false;
	
	// Configuration data (XML) keyed by node ID.
	//
	private Hashtable configurationByThread = new Hashtable();

	/** Holds instance ThreadGroup for the Message plugin */
    protected static ThreadGroup threadGroup = new ThreadGroup("Qnext Instant Message - Plugin");

	// Each connected peer-node may have a separate settings to save for their local Qnext.
	// 
	private Hashtable parametersByNode = new Hashtable();
    
    /** API reference for this plugin */
    private InstantMessageAPI instantMessageAPI = null;
    
    // Define sound interval timing information
    private long lastSoundTime = 0;

    // Handles management of external protocol messaging clients associations
	private ExternalProtocolManager externalClientManager = null;

	// The current configuration parameters
	private MessageSettings configurationParameters = null;
	
    // Pending events
    //
	private ArrayList pendingEvents = null;
	
	// Set at the end of initialize(); no messages are processed before that
    private boolean ready = false;

	public PeerMenuAPI getPeerMenuAPI()
	{
	    return api;
	}
	
	public PeerNodeAPI getPeerNodeAPI()
    {
		if (instantMessageAPI == null)
			instantMessageAPI = new InstantMessageAPI(this);

        return instantMessageAPI;
    }
    
    /**
     * Initialize the plugin.  This overrides the one from the base class.
     */
    public void initialize()
    {
    	Skin.validateThread();
    	
        try
        {
        	Class[] transportList = { TransferTransport.class };
        	PeerDataRegistryEntry peerData = new PeerDataRegistryEntry(this, transportList);
        	PeerDataRegistry.addPeerDataRegistryEntry(peerData);
            
            for (int i = 0; i < skinResources.length; i++)
                if (skinResources[i][1] == null)
                    api.skin.loadSkinExtension(this, RESOURCE_PATH + "/" + skinResources[i][0], RESOURCE_PATH);
                else if (!api.skin.getUtility().frameExists(skinResources[i][1]))
                    api.skin.loadSkinExtension(this, RESOURCE_PATH + "/" + skinResources[i][0], RESOURCE_PATH);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    	
		externalClientManager = new ExternalProtocolManager(api);
    	InstancePanel holder = (InstancePanel) api.skin.getSkinFrame(0).getSkinContentPane().findComponent("external.protocol.container",InstancePanel.class);
    	externalClientManager.initPanel(holder);
    	this.getActiveConfigurationParameters();
    	externalClientManager.refreshAllIcons();
    	
		// Register this for ContactWindow callbacks.  We need to know when a contact window is opened or added.
    	//
		api.getContactWindowManager().registerContactPanel(this);

    	// We're ready to process messages
    	//
		ready = true;
    	// Process events posted prior to initialize being called
    	if(pendingEvents != null)
    	{
    		Toolbox.invokeLater(new Runnable()
    	    {
    	        public void run()
    	        {
    	        	for(int i = 0; i < MessageNode.this.pendingEvents.size(); i++ )
    	        	{
    	        		NodeEvent ne = (NodeEvent)pendingEvents.get(i);
    	        		PeerNodeWrapper peerNode = api.getNode(ne.getUID());
    	        		if(peerNode != null)
    	        		{
    	        			processIncoming(peerNode);
    	        		}
    	        	}
    	        	pendingEvents.clear();
    	        	pendingEvents = null;
    	    	}
    	    });
    	}
    	
    }
    
    /**
     * Saves the state of the external protocol clients.
     * 
     */
    public void close()
    {
    	if (this.externalClientManager != null)
    		this.externalClientManager.saveState();
    }

    public ExternalProtocolManager getExternalClientManager()
    {
    	return this.externalClientManager;
    }
    
    /**
     * Return the name of this node.
     * 
     * @return String name of the node.
     */
    public String getName()
    {
        return NODE_NAME;
    }

    /**
     * Provides the name of the event.
     * 
     * @return String name of the event.
     */
	public String getEventName(int eventCode, NodeEvent nodeEvent)
	{
		com.qnext.skin.Skin skin = api.skin.getSkin();
		return skin.findStringTableEntry("event.im");
	}

	/**
	 * Returns the name of this node.
	 * 
	 */
	public String toString()
    {
        return getName();
    }

	/**
	 * Handle incoming message data
	 * 
	 * @param broadcastNode {@link BroadcastNode} The node that sent the data
	 * @param data - The data received from the peer and broadcast to this node
	 * @return <code>true</code> if this object knows how to process the data; <code>false</code> otherwise
	 */
	private boolean handleIncoming(BroadcastNode broadcastNode, Object data)
	{
		if (data instanceof TransferTransport)
        {
        	MessageWrapper message = QnextMessageHandler.decodeMessage( ((TransferTransport) data), broadcastNode);
        	
    		PeerNodeWrapper pnw = api.getNode(broadcastNode.getActiveThreadID());
    		
    		if (pnw == null)
    			return false;
    	    
    		// Nudges are handled specially
    		//
    		if (message.type == 5)
    		{
    			showNudge(pnw);
    			return true;
    		}
    		
    		// This is not a new node - it's a custom typing notification.
    		// 
    		if (MessageTypes.isTypingNotice(message))
    		{
    			processTyping(pnw, message.type == 3);
    			return true;
    		}
    		
    		MessageTypes.stampMessageTime(message);
        	// Set the message type for incoming messages
    		//
    		message.type = 1; 
    		
    		/**
			 * If node is unknown and visitors are not allowed, an automatic
			 * reply is sent to the peer instead.
			 */
			if(!pnw.isKnown() && !getAllowVisitors())
			{
				((InstantMessageAPI)this.getPeerNodeAPI()).sendMessage(pnw.getUID(), api.skin.getSkin().findStringTableEntry("im.the.user.is.only"), false, 0, false, 0 );
				return true;
			}
			
        	// We are now ready to create a new event, and add it to the list.
        	//
        	NodeEvent nodeEvent = new NodeEvent(this, message, pnw.getUID());
        	api.addEvent(nodeEvent);

        	// Play a "beep" if the sound setting for this node is turned on.
        	boolean playSound = getPlaySound();

        	/**
        	 * Sound alerts should be on, the message pane (if any) must ask for
        	 * a sound, and no sound may have been played within the last
        	 * SOUND_INTERVAL_MS.
            */
            if (playSound)
                playSound = isSoundRequired(pnw.getUID());
            
			if (playSound)
			{
				long now = System.currentTimeMillis();
				if((now - this.lastSoundTime)>SOUND_INTERVAL_MS)
				{
					SoundEffects.play(MessageNode.NODE_NAME);
					lastSoundTime = System.currentTimeMillis();
				}
			}
			
        	processIncoming(pnw);
        	return true;
        }
		return false;
	}
	
    /**
     * Handles incoming peer data on the GUI thread.
     * 
	 * @param broadcastNode {@link BroadcastNode} The node that sent the data
	 * @param data - The data received from the peer and broadcast to this node
	 * @return <code>true</code> always
	 */
    public boolean parseData(final BroadcastNode broadcastNode, final Object data)
    {
	    Toolbox.invokeLater(new Runnable()
	    {
	        public void run()
	        {
	        	handleIncoming(broadcastNode, data);
	        }
	    });
	    
	    //
    	// We will handle this event by showing up on the GUI.
	    //
	    return true;
	}
	

    public void processIncoming(PeerNodeWrapper pnw)
    {
        ensureWindowVisible(pnw);
        nodeUpdate(pnw.getUID(), true);
    }
    
    /**
     * Retrieve (and if necessary create) the configuration parameters for Instant Messaging
     * of the local node.  If saved configuration data exists, it is parsed; otherwise
     * default values are used.
     * 
     * @returns MessageSettings - The parameters
     */
    protected MessageSettings getActiveConfigurationParameters()
    {
        if (this.configurationParameters == null)
        {
	        Integer threadID = api.getClientThreadID();
	        String xml = (String)configurationByThread.get(threadID);
	        if (xml == null)
	        {
	        	/**
	        	 * Load default configuration values.
	        	 */
	        	this.configurationParameters = new MessageXmlHandler(this.externalClientManager).getResult();
	        	
	        }
	        else
	        {
	        	/**
				 * Load saved configuration values
				 */
	        	this.configurationParameters = new MessageXmlHandler(this.externalClientManager).parseSettings(xml);	        	
	    		InstantMessageContactPane.setDefaultStyle(this.configurationParameters.fontStyle);
	        }
        }
        return this.configurationParameters;
    }
    /**
     * Get the configuration data for a node.  For the local node the data is built
     * from the active parameters and the external protocol clients; for any other
     * node the locally cached copy is returned.
     * 
     * @param uid - The unique ID identifying the remote node.
     * @return String Set of configuration data
     */
    public String getConfigurationData(int uid)
    {
    	
        // Computer Settings
    	//			
        if (uid == api.getClientThreadID())
        {
        	StringBuffer configurationText = new StringBuffer();
        	
            // Get the Active Messaging Configuration Parameters, caching them if necessary
        	//
            configurationText.append("<"+MessageSettings.TAG_NAMES[MessageSettings.TAG_MESSAGE]+">");
        	MessageSettings configData = this.getActiveConfigurationParameters();
        	String xmlString = configData.toXml();
        	if(xmlString!=null)
        	{
        		configurationText.append(xmlString);
        	}

        	// Add in the Protocol vendor's properties 
    		if (this.externalClientManager != null)
    			externalClientManager.appendClients(configurationText);
    		
        	configurationText.append("</"+MessageSettings.TAG_NAMES[MessageSettings.TAG_MESSAGE]+">");
        	
        	return configurationText.toString();
        }
        else
        	return (String) configurationByThread.get(new Integer(uid));
    }
    
    /**
     * Set the configuration data for a particular node.
     * 
     * @param nodeID int  The id of the node whose data is to be set
     * @param configurationText String  The configuration data for the node
     */
    public void setConfigurationData(int nodeID, String configurationText)
    {
    	configurationByThread.put(nodeID, configurationText);
    }

    /**
     * Create the Skin GUI menu for this node item.  This overrides the base class
     * implementation.
     * 
     * @param parent The menu to augment
     * @param remoteUID The remote thread ID, used when handling events
     */
    public void createNodeMenu(javax.swing.JComponent parent, int remoteUID)
    {
        com.qnext.skin.Skin skin = api.skin.getSkin();
        
        InstanceMenuItem menuItem = skin.skinMenu.constructMenuItem(MessageNode.MESSAGE_MENU_PATH, skin.findStringTableEntry(MessageNode.MESSAGE_MENU_ITEM_KEY), this, parent, DEFAULT_TYPE);
        menuItem.putClientProperty(NODE_PROPERTY, remoteUID);
    }
    
    /**
     * This method returns the image to be displayed next to the event.  This overrides
     * the base class implementation.  
     * 
     * @param handlerID int ID assigned to the Handler class
     * @param nodeEvent NodeEvent Node event that needs an image.
     */
    public javax.swing.Icon getTreeNodeImage(int handlerID, NodeEvent nodeEvent)
    {
    	if (!this.iconLoaded)
    	{
    		try
    		{
    			eventIcon = Skin.findImage(MESSAGE_EVENT_IMAGE_KEY);
    		}
    		catch (Exception e){}
    		
    		this.iconLoaded = true;
    	}
    	
        return eventIcon;
    }

    public boolean getPlaySound()
    {
    	return this.getActiveConfigurationParameters().playSound;
    }
    
    /**
     * @param play
     */
    public void setPlaySound(boolean play)
    {
        this.getActiveConfigurationParameters().playSound = play;
    }
    
    /**
     * Sets whether emoticons should be displayed as graphics.
     * </p>
     * This method also refresh all existing tab panels to apply the new settings
     * 
     * @param emoticons boolean
     */
    public boolean getEmoticons()
    {
    	return this.getActiveConfigurationParameters().emoticons;
    }
    public void setEmoticons(boolean emoticons)
    {
    	this.getActiveConfigurationParameters().emoticons = emoticons;

    	ContactWindow[] contactWindows = api.getContactWindowManager().getContactWindowList();
    	for(int i=0; i < contactWindows.length;i++)
    	{
    		((InstantMessageContactPane)contactWindows[i].getTabContactPanes(this)[0]).reloadHistory();
		}
    }

    /**
     * Sets whether the spell checker should be active.
     * </p>
     * This method also refresh all existing tab panels to apply the new settings
     * 
     * @param spellChecking boolean
     */
    public boolean getSpellChecking()
    {
    	return this.getActiveConfigurationParameters().spellChecking;
    }
    
    public void setSpellChecking(boolean spellChecking)
    {
    	this.getActiveConfigurationParameters().spellChecking = spellChecking;

    	ContactWindow[] contactWindows = api.getContactWindowManager().getContactWindowList();
    	for(int i=0; i < contactWindows.length;i++)
    	{
    		((InstantMessageContactPane)contactWindows[i].getTabContactPanes(this)[0]).recheckSpelling();
		}
    }
    
    public boolean getAllowVisitors()
    {
    	return this.getActiveConfigurationParameters().allowVisitors;
    }
    
    public void setAllowVisitors(boolean allowVisitors)
    {
    	this.getActiveConfigurationParameters().allowVisitors = allowVisitors;
    }
    
    public boolean getTyping()
    {
    	return this.getActiveConfigurationParameters().typing;
    }
    
    public void setTyping(boolean enableTypingNotification)
    {
    	this.getActiveConfigurationParameters().typing = enableTypingNotification;
    }
    
    public boolean getSendOnEnter()
    {
    	return this.getActiveConfigurationParameters().sendOnEnter;
    }
    
    public void setSendOnEnter(boolean sendOnEnter)
    {
    	this.getActiveConfigurationParameters().sendOnEnter = sendOnEnter;
    }
    
    
    /**
     * Sets whether logging is blocked in Instant Message tabs.
     * </p>
     * This method also refresh all existing tab panels to apply the new settings
     * 
     * 
     * @param blocked
     */
    public boolean getLogBlock()
    {
    	return this.getActiveConfigurationParameters().logBlock;
    }
    public void setLogBlock(boolean blocked)
    {
    	this.getActiveConfigurationParameters().logBlock = blocked;

    	ContactWindow[] contactWindows = api.getContactWindowManager().getContactWindowList();
    	
    	// Refresh all existing Tab panel
    	for(int i=0; i < contactWindows.length;i++)
    	{
    		InstantMessageContactPane instantMessageContactPane = (InstantMessageContactPane)contactWindows[i].getTabContactPanes(this)[0];
			instantMessageContactPane.onInitialized();
		}
    	
    }
    
    /**
     * Make the default attributes current
     * </p>
     * This also refresh all existing tab panels to apply new defaults
     * </p>
     */
    public void updateDefaultAttributes()
    {
    	ContactWindow[] contactWindows = api.getContactWindowManager().getContactWindowList();

    	// Refresh all existing Tab panel
    	for(int i=0; i < contactWindows.length;i++)
    	{
    		((InstantMessageContactPane)contactWindows[i].getTabContactPanes(this)[0]).resetIfEmpty();
		}

    	InstantMessageContactPane.copyDefaultStyleTo(this.getActiveConfigurationParameters().fontStyle);
    }

    
    /**
     * Sets whether the Instant messaging panel hides automatically.
     * </p>
     * @param b
     */
    public boolean getAutoHide()
    {
    	return this.getActiveConfigurationParameters().autoHide;
    }
    
    public void setAutoHide(boolean b)
    {
    	this.getActiveConfigurationParameters().autoHide = b;
    }
    
    /**
     * Show (or hide) the "XXX is writing a message..." indicator.
     * 
     * @param pnw {@link PeerNodeWrapper}
     * @param value boolean
     */
    public void processTyping(PeerNodeWrapper pnw, boolean value)
    {
        if (pnw == null)
            return;
        
        InstantMessageContactPane contactPane = (InstantMessageContactPane) api.getContactWindowManager().findContactPane(this, pnw.getUID());
        if (contactPane != null)
            contactPane.setResponding(value);
    }
    
    /**
     * Should we play a sound?  If there is no message pane for this node, play the
     * sound; otherwise the pane decides.
     * 
     * @param uid int ID of the node that sent the message
     * @return boolean
     */
    public boolean isSoundRequired(int uid)
    {
        InstantMessageContactPane contactPane = (InstantMessageContactPane) api.getContactWindowManager().findContactPane(this, uid);
        if (contactPane != null)
            return contactPane.isIdleTooLong();
        else
            return true;
    }

    /**
     * Shows a nudge received from the given node in its message pane.
     * 
     * @param pnw {@link PeerNodeWrapper}
     */
    public void showNudge(PeerNodeWrapper pnw)
    {
        InstantMessageContactPane contactPane = (InstantMessageContactPane) api.getContactWindowManager().findContactPane(this, pnw.getUID());
        if (contactPane == null)
        	contactPane = this.processInstantMessage(pnw, false);
        
        if(pnw.getUID() == this.getPeerMenuAPI().getClientThreadID())
        	return;

        // Only nudges from known nodes are shown
		if (pnw.isKnown())
		{
			contactPane.showSystemMessage(contactPane.getSkinApplication().getSkin().findStringTableEntry("im.notify.nudge.1"));
			api.skin.getSkin().getThemeManager().nudge(contactPane.getSkinApplication(), true);
		}

    }
    
    /**
     * On OS type 1, makes sure the contact window exists and shows it minimized
     * if it is not visible.
     * 
     * @param pnw PeerNodeWrapper
     */
    private void ensureWindowVisible(PeerNodeWrapper pnw)
    {
        if (Toolbox.getOS() == 1)
        {
            ContactWindow contactWindow = api.getContactWindowManager().getExistingContactWindow(pnw.getUID());
            if (contactWindow == null)
            {
                this.processInstantMessage(pnw, false);
                contactWindow = api.getContactWindowManager().getExistingContactWindow(pnw.getUID());
            }
            
            if (!contactWindow.isVisible())
                contactWindow.showMinimized(true);
        }
    }
    
    public void nodeRemove(int uid)
	{
        ContactWindow contactWindow = api.getContactWindowManager().getExistingContactWindow(uid);
        if (contactWindow != null)
            contactWindow.dispose();
	}
    
    public void nodeAdd(int uid)
    {
    }

    public void nodeUpdate(final int uid, boolean avail)
    {
        final ContactWindow[] contactWindows = api.getContactWindowManager().getContactWindowList();
    	for(int i=0; i < contactWindows.length;i++)
    	{
    		((InstantMessageContactPane)contactWindows[i].getTabContactPanes(this)[0]).repaintMultiList();
		}

        // If the user just went offline, notify the window.
        //
        InstantMessageContactPane contactPane = (InstantMessageContactPane) api.getContactWindowManager().findContactPane(this, uid);
        if(contactPane != null)
        {
	        if (!avail)
	            contactPane.setResponding(false);
	        
	        contactPane.updateTabFlash();
        }
    }

    public void nodeChanged(final int uid)
    {
        InstantMessageContactPane contactPane = (InstantMessageContactPane) api.getContactWindowManager().findContactPane(this, uid);
        if (contactPane != null)
        {
            contactPane.updateTitle();
        }
    }

    /**
     * Adds the instant message tab to a contact window.
     * 
     * @param contactWindow
     */
    public void initializeContactWindow(ContactWindow contactWindow)
    {
		int uid = contactWindow.getUID();
		PeerNodeWrapper peerNodeWrapper = api.getNode(uid);
		if(peerNodeWrapper != null)
		{
	        ImageIcon tab_image = Skin.findImage("Image.Contact.Tab.Message");
	        InstantMessageContactPane contactPane = new InstantMessageContactPane(this, contactWindow, peerNodeWrapper);
	        contactWindow.addTab(contactPane, contactPane.getContentPanel(), tab_image, api.skin.getSkin().findStringTableEntry("im.tab"), api.skin.getSkin().findStringTableEntry("Tooltips.IM.Tab"));
	        contactPane.resizeSplitter();
		}
    }
    
    /**
     * Handles the "perform" and "properties" commands for a node.
     * 
     * @param nodeID
     * @param command
     */
    public void actionPerformed(int nodeID, String command)
    {
        PeerNodeWrapper pnw = api.getNode(nodeID);
        if (pnw != null)
        {
            if (command.equals("perform"))
            {
            	this.processInstantMessage(pnw, true);
			}
            else if (command.equals("properties"))
            {
            	new IMOptionsDialog(this, api.skin.getSkinFrame(0)).showDialog();
            }
        }
    }

    /**
     * Called when the user clicks on a menu item.
     * 
     * @param e ActionEvent Even that specifies which menu item was clicked.
     */
    public void actionPerformed(ActionEvent e)
    {
        Integer uid = (Integer) ((InstanceMenuItem)e.getSource()).getClientProperty(NODE_PROPERTY);
        actionPerformed(uid.intValue(), "perform");
    }

    /**
     * Method eventActivated.  When a user clicks an IM event, bring up a chat window.
     * 
     * @param uid
     * @param nodeEvent
     */
    public boolean eventActivated(int uid, qnext.client.user.NodeEvent nodeEvent)
    {
    	if (nodeEvent.getData() instanceof MessageWrapper)
    	{
    		PeerNodeWrapper peerNode = api.getNode(uid);
    		if(peerNode != null)
    		{
    			processInstantMessage(peerNode, true);
    		}
    		return true;
    	}
    	return false;
    }

    /**
     * This method will make visible the window containing the tabbed Instant
     * Messaging view (if there is one)
     * 
     * @param pnw
     *            PeerNodeWrapper The node whose message window is to be made
     *            visible.
     */
    private void openContactWindow(PeerNodeWrapper pnw, boolean makeVisible)
    {
        boolean created = api.getContactWindowManager().getExistingContactWindow(pnw.getUID()) != null;
        ContactWindow contactWindow = api.getContactWindowManager().getContactWindow(pnw.getUID());
        InstantMessageContactPane messageContactPane = (InstantMessageContactPane)contactWindow.getTabContactPanes(this)[0];
		if(!created)
            contactWindow.setActiveComponent(contactWindow.getTabComponents(this)[0]);
        
        if (makeVisible)
        {
            contactWindow.setActiveComponent(messageContactPane.getContentPanel());
            contactWindow.show();
            messageContactPane.updateTabFlash();
        }
    }

	/**
	 * Opens a {@link ContactWindow} with this InstantMessage tab and returns its
	 * message pane, or null if the node is null or the plugin is not ready yet.
	 * 
	 * @param peerNodeWrapper
	 */
    public InstantMessageContactPane processInstantMessage(PeerNodeWrapper peerNodeWrapper, boolean makeVisible)
    {
    	if(peerNodeWrapper == null)
    		return null;
    	
    	if(!this.ready)
    		return null;
    	
        openContactWindow(peerNodeWrapper, makeVisible);

        ContactWindow contactWindow = api.getContactWindowManager().getExistingContactWindow(peerNodeWrapper.getUID());
        return (InstantMessageContactPane)contactWindow.getTabContactPanes(this)[0];
    }

    public MessageWrapper getNextMessage(int nodeID)
	{
        NodeEvent nodeEvent = api.getNextHandlerEvent(nodeID, MessageNode.class);
        if (nodeEvent == null)
            return null;
        
        MessageWrapper message = (MessageWrapper) nodeEvent.getData();
        api.removeEvent(nodeEvent);
        return message;
	}

    /**
     * This method obtains the data structure for this node.  If no such data exists,
     * the data is allocated, initialized, and saved.
     * 
	 * @param nodeID int ID of the desired node
	 * @return {@link ConfigParser.ConfigData}
	 */
    public ConfigParser.ConfigData getParameters(int nodeID)
    {
        ConfigParser.ConfigData parameters = (ConfigParser.ConfigData) parametersByNode.get(new Integer(nodeID));
        if (parameters == null)
        {
            parameters = new ConfigParser.ConfigData();
            parametersByNode.put(nodeID, parameters);
        }
        
        return parameters;
    }
    
    /**
     * Default serialization method.
     * 
	 * @param nodeID
	 * @return
	 */
    public String getNodeData(int nodeID)
    {
        InstantMessageContactPane contactPane = (InstantMessageContactPane) api.getContactWindowManager().findContactPane(this, nodeID);
        if (contactPane == null)
        {
            // If nothing exists, go with what we have.
            //
            ConfigParser.ConfigData parameters = (ConfigParser.ConfigData) parametersByNode.get(new Integer(nodeID));
            if (parameters != null)
                return parameters.toXml();
            else
                return null;
        }
        else
        {
            // Save the current configuration data.
            //
            ConfigParser.ConfigData data = new ConfigParser.ConfigData();
            data.logEnabled = contactPane.isLoggingEnabled();
            data.timeEnabled = contactPane.isTimestampShown();
            return data.toXml();
        }
    }

    /**
     * Default deserialization method.
     */
    public void setNodeData(int nodeID, String xml)
    {
        ConfigParser cp = new ConfigParser();
        if (cp.parse(xml) != null)
            parametersByNode.put(nodeID, cp.config);
    }
    
    /**
     * Allows the plugin to create an Object representing the actual data contained in the
     * NodeEvent.
     * 
     * @param uid {@link Integer}
     * @param nodeEvent {@link NodeEvent}
     */
    public Object writeNodeEvent(int uid, NodeEvent nodeEvent)
    {
        MessageWrapper wrapper = (MessageWrapper) nodeEvent.getData();
        return wrapper.getPackage();
    }
    
    /**
     * This method is called to inform this plugin that a particular data package representing
     * a NodeEvent that was handled by it has been received.  Construct the local representation
     * and post it.
     * 
     * @param uid {@link Integer}
     * @param pendingData {@link Object}
     */
    public void readNodeEvent(int uid, Object pendingData)
    {
    	if (pendingData instanceof byte[])
    	{
    		NodeEvent pendingEvent = new NodeEvent(this, new MessageWrapper((byte[]) pendingData), uid);
    		api.addEvent(pendingEvent);
    		
    		if(this.pendingEvents == null)
    			this.pendingEvents = new ArrayList();
    		
    		this.pendingEvents.add(pendingEvent);
    	}
    }
    
    /**
     * This method is called to inform this plugin that a particular data package representing
     * a NodeEvent that was handled by it has been received and the notification is to be based
     * on the specified creation time.  Create the low-level object and process it through the
     * APIs.
     * 
     * @param pendingEvent {@link PendingEvent}
     * @param creationTime The time the message was last written.
     */
    public boolean processPendingEvent(PendingEvent pendingEvent, long creationTime)
    {
        try {
			MessageWrapper messageWrapper = new MessageWrapper((byte[]) pendingEvent.getData());
    		((InstantMessageAPI)this.getPeerNodeAPI()).sendMessage(pendingEvent.getUID(), messageWrapper.message, false, creationTime, messageWrapper.carbon, messageWrapper.carbonUID);
		}
        catch (Throwable e) {
        	e.printStackTrace();
		}
        return true;
    }
    
    public boolean isDefault()
    {
    	return true;
    }


}
