/*
 * Answers chat-window settings and sends messages for contacts on external protocols, with one
 * handler per external client. Handlers are cached in a static table keyed by the client reached
 * through the peer node's subscriber. Every window for contacts on the same account therefore
 * shares one handler, along with the message node and menu API from the first call. Per-contact
 * logging and timestamp flags come from the external peer node when the node id resolves, and from
 * the message node's parameters otherwise.
 */
package qnext.peernode.message.handler;

import com.qnext.utility.Toolbox;

import java.util.Hashtable;

import qnext.peernode.message.MessageNode;
import qnext.peernode.message.MessageNodeSettings;
import qnext.peernode.message.external.ExternalClient;
import qnext.peernode.message.external.ExternalPeerNode;
import qnext.peernode.message.external.ProtocolAccount;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

public class ExternalMessageHandler implements MessageNodeSettings {
	/**
	 * Maps each ExternalClient to its handler; nothing in this class removes entries.
	 */
	private static Hashtable handlers = new Hashtable();	
	private PeerMenuAPI menuApi;
	private MessageNode messageNode;	
	private ExternalClient externalClient;

	private ExternalMessageHandler(MessageNode messageNode, PeerNodeWrapper node) {
		this.messageNode = messageNode;	
		menuApi = messageNode.getPeerMenuAPI();	
		// Both casts throw ClassCastException if the subscriber is not an ExternalPeerNode or its
		// client is not an ExternalClient.
		externalClient = (ExternalClient)((ExternalPeerNode)node.getPeerNodeSubscriber()).getClient();
	}	
	
	public static ExternalMessageHandler getInstance(MessageNode messageNode, PeerNodeWrapper node) {
		ExternalClient client = (ExternalClient)((ExternalPeerNode)node.getPeerNodeSubscriber()).getClient();
		// A later call for the same client returns the cached handler, even when a different
		// messageNode is passed.
		ExternalMessageHandler handler = (ExternalMessageHandler)handlers.get(client);
		if(handler == null) {
			handler = new ExternalMessageHandler(messageNode, node);			
			handlers.put(client, handler);
		}		
		return handler;		
	}
	
	public void sendTyping(int nodeId, boolean isTyping){ 
		externalClient.sendTyping(menuApi.getNode(nodeId), isTyping);				
	}
	/**
	 * Does nothing, which matches isNudgeSupported returning false.
	 */
	public void sendNudge(int nodeId){}
	
	public boolean isNudgeSupported(int nodeId){
		return false;
	}

	public String getProtocolName(){
		return externalClient.getProtocolName();
	}

	/**
	 * The limit depends on the protocol: ICQ 450, AIM 1024, MSN 388, Yahoo 762 and Jabber 512.
	 * Google accounts also get 512 because they report JABBER. Any other protocol gets 0.
	 */
	public int getMaxMessageLength(int nodeId){
		if(externalClient.getProtocol() == ExternalClient.ICQ){
			return 450;
		}else if(externalClient.getProtocol() == ExternalClient.AIM){
			return 1024;
		}else if(externalClient.getProtocol() == ExternalClient.MSN){
			return 388;			
		}else if(externalClient.getProtocol() == ExternalClient.YAHOO){
			return 762;						
		}else if(externalClient.getProtocol() == ExternalClient.JABBER){
			return 512;			
		}else{
			return 0;
		}				
	}

	/**
	 * pendingTime, carbon and carbonUID are not used. The text goes to the contact's name on this
	 * handler's client, and nothing is sent when the node id does not resolve.
	 */
	public void sendMessage(int nodeId, String text, long pendingTime, boolean carbon, int carbonUID){
		PeerNodeWrapper node = menuApi.getNode(nodeId);		
		if(node != null){
			//	Send message on the appropriate client
			ExternalPeerNode externalNode = (ExternalPeerNode)(node.getPeerNodeSubscriber());
			externalClient.sendMessage(externalNode.getName(), text, true);
		}	
	}

	public String getWindowTitle(int nodeId){
		PeerNodeWrapper node = menuApi.getNode(nodeId);
		if(node != null){	
			ExternalPeerNode externalNode = (ExternalPeerNode)(node.getPeerNodeSubscriber());
			String proto = externalClient.getProtocolName();
			String display = externalNode.getDisplayName();
			String name = externalNode.getName();
			// The name is added in parentheses only when it differs from the display name ignoring
			// case. For example, display "Bob" and name "bob42" give "Bob (bob42)", while "Bob"
			// and "bob" give just "Bob".
			if(!display.equalsIgnoreCase(name)){
				display += " (" + name + ")";
			}				
		
			// In the title, %1 is the contact, %2 is the protocol name and %3 is this account's
			// display name.
			String text = menuApi.skin.getSkin().findStringTableEntry("im.external.title");
			text = Toolbox.replaceAll(text, "%1", display);
			text = Toolbox.replaceAll(text, "%2", proto);
			text = Toolbox.replaceAll(text, "%3", externalClient.getDisplayName());
			return text;			
		}
		// Returned when the node id does not resolve.
		return "???";		
	}

	/**
	 * The peer node's flag wins; the message node parameters are read only when the node id does
	 * not resolve.
	 */
	public boolean isLoggingEnabled(int nodeId){
		PeerNodeWrapper wrapper = menuApi.getNode(nodeId);
		if(wrapper!=null){
			return (((ExternalPeerNode)wrapper.getPeerNodeSubscriber()).isLog());
		}
		return messageNode.getParameters(nodeId).logEnabled;
	}

	public  boolean isTimestampShown(int nodeId){
		PeerNodeWrapper wrapper = menuApi.getNode(nodeId);
		if(wrapper!=null){
			return (((ExternalPeerNode)wrapper.getPeerNodeSubscriber()).isTimeDisplay());
		}
		return messageNode.getParameters(nodeId).timeEnabled;		
	}

	/**
	 * Writes both the parameters and the peer node, so the value holds whichever source
	 * isLoggingEnabled reads later. The same applies to timestamps below.
	 */
	public void setLoggingEnabled(int nodeId, boolean enabled){
		messageNode.getParameters(nodeId).logEnabled = enabled;
		PeerNodeWrapper wrapper = menuApi.getNode(nodeId);
		if(wrapper!=null){
			((ExternalPeerNode)wrapper.getPeerNodeSubscriber()).setLog(enabled);
		}
	}

	public void setTimestampShown(int nodeId, boolean visible){
		messageNode.getParameters(nodeId).timeEnabled = visible;
		PeerNodeWrapper wrapper = menuApi.getNode(nodeId);
		if(wrapper!=null){
			((ExternalPeerNode)wrapper.getPeerNodeSubscriber()).setTimeDisplay(visible);
		}
	}

	/**
	 * Returns the external uid, or null when the node id does not resolve.
	 */
	public String getContactId(int nodeId){
		PeerNodeWrapper wrapper = menuApi.getNode(nodeId);
		if(wrapper!=null){
			return ((ExternalPeerNode)wrapper.getPeerNodeSubscriber()).getUid();
		}
		return null;
	}
	
	public String getStatusText(int nodeId){
		return null;
	}

	public boolean isFormattingSupported(int nodeId){
		return false;
	}

	/*
	 *	MessageNodeSettings options begin here...
	 */

	public boolean isSecure(int nodeId){
		return externalClient.isSecure();
	}

	public boolean isVideoSupported(int nodeId){
		return false;
	}

	public boolean isAudioSupported(int nodeId){
		return false;
	}

	public boolean isGamesSupported(int nodeId){
		return false;
	}

	/**
	 * Every protocol allows file transfer except a Jabber account with the Google subtype.
	 */
	public boolean isFileTransferSupported(int nodeId){
		if(externalClient.getProtocol() == ExternalClient.JABBER){
			if(externalClient.getSubtype() == ProtocolAccount.TYPE_GOOGLE){
				return false;
			}
		}
		return true;		
	}

	public boolean isSendOnEnter(int nodeId){
		return messageNode.getSendOnEnter();
	}	
	
}
