package qnext.peernode.message.handler;

import com.qnext.utility.Toolbox;

import java.util.Hashtable;

import qnext.peernode.message.MessageNode;
import qnext.peernode.message.MessageNodeSettings;
import qnext.peernode.message.external.ExternalClient;
import qnext.peernode.message.external.ExternalPeerNode;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

public class ExternalMessageHandler implements MessageNodeSettings {
	private static Hashtable handlers = new Hashtable();	
	private PeerMenuAPI menuApi;
	private MessageNode messageNode;	
	private ExternalClient externalClient;

	private ExternalMessageHandler(MessageNode messageNode, PeerNodeWrapper node) {
		this.messageNode = messageNode;	
		menuApi = messageNode.getPeerMenuAPI();	
		externalClient = (ExternalClient)((ExternalPeerNode)node.getPeerNodeSubscriber()).getClient();
	}	
	
	public static ExternalMessageHandler getInstance(MessageNode messageNode, PeerNodeWrapper node) {
		ExternalClient client = (ExternalClient)((ExternalPeerNode)node.getPeerNodeSubscriber()).getClient();
		ExternalMessageHandler handler = (ExternalMessageHandler)handlers.get(client);
		if(handler == null) {
			handler = new ExternalMessageHandler(messageNode, node);			
			handlers.put(client, handler);
		}		
		return handler;		
	}
	
	public void setNodeFlag(int nodeId, boolean isTyping){ 
		externalClient.sendTyping(menuApi.getNode(nodeId), isTyping);				
	}
	public void processNode(int nodeId){}
	
	public boolean isLogBlocked(int nodeId){
		return false;
	}

	public String getDefaultText(){
		return externalClient.getProtocolName();
	}

	public int getNodeLong(int nodeId){
		if(externalClient.getProtocol() == 20){
			return 450;
		}else if(externalClient.getProtocol() == 10){
			return 1024;
		}else if(externalClient.getProtocol() == 30){
			return 388;			
		}else if(externalClient.getProtocol() == 40){
			return 762;						
		}else if(externalClient.getProtocol() == 50){
			return 512;			
		}else{
			return 0;
		}				
	}

	public void sendMessage(int nodeId, String text, long chatTime, boolean timeDisplay, int fontSize){
		PeerNodeWrapper node = menuApi.getNode(nodeId);		
		if(node != null){
			//	Send message on the appropriate client
			ExternalPeerNode externalNode = (ExternalPeerNode)(node.getPeerNodeSubscriber());
			externalClient.sendMessage(externalNode.getName(), text, true);
		}	
	}

	public String getNodeText(int nodeId){
		PeerNodeWrapper node = menuApi.getNode(nodeId);
		if(node != null){	
			ExternalPeerNode externalNode = (ExternalPeerNode)(node.getPeerNodeSubscriber());
			String proto = externalClient.getProtocolName();
			String display = externalNode.getDisplayName();
			String name = externalNode.getName();
			if(!display.equalsIgnoreCase(name)){
				display += " (" + name + ")";
			}				
		
			String text = menuApi.skin.getSkin().findStringTableEntry("im.external.title");
			text = Toolbox.replaceAll(text, "%1", display);
			text = Toolbox.replaceAll(text, "%2", proto);
			text = Toolbox.replaceAll(text, "%3", externalClient.getDisplayName());
			return text;			
		}
		return "???";		
	}

	public boolean isIconLoaded(int nodeId){
		PeerNodeWrapper wrapper = menuApi.getNode(nodeId);
		if(wrapper!=null){
			return (((ExternalPeerNode)wrapper.getPeerNodeSubscriber()).isLog());
		}
		return messageNode.getParameters(nodeId).logEnabled;
	}

	public  boolean isTyping(int nodeId){
		PeerNodeWrapper wrapper = menuApi.getNode(nodeId);
		if(wrapper!=null){
			return (((ExternalPeerNode)wrapper.getPeerNodeSubscriber()).isTimeDisplay());
		}
		return messageNode.getParameters(nodeId).timeEnabled;		
	}

	public void setSoundEnabled(int nodeId, boolean enabled){
		messageNode.getParameters(nodeId).logEnabled = enabled;
		PeerNodeWrapper wrapper = menuApi.getNode(nodeId);
		if(wrapper!=null){
			((ExternalPeerNode)wrapper.getPeerNodeSubscriber()).setLog(enabled);
		}
	}

	public void setVisibleFlag(int nodeId, boolean visible){
		messageNode.getParameters(nodeId).timeEnabled = visible;
		PeerNodeWrapper wrapper = menuApi.getNode(nodeId);
		if(wrapper!=null){
			((ExternalPeerNode)wrapper.getPeerNodeSubscriber()).setTimeDisplay(visible);
		}
	}

	public String getNodeString(int nodeId){
		PeerNodeWrapper wrapper = menuApi.getNode(nodeId);
		if(wrapper!=null){
			return ((ExternalPeerNode)wrapper.getPeerNodeSubscriber()).getUid();
		}
		return null;
	}
	
	public String getNodeName(int nodeId){
		return null;
	}

	public boolean isReady(int nodeId){
		return false;
	}

	/*
	 *	MessageNodeSettings options begin here...
	 */

	public boolean isSecure(int nodeId){
		return externalClient.isSecure();
	}

	public boolean isAutoHide(int nodeId){
		return false;
	}

	public boolean isSendOnEnter(int nodeId){
		return false;
	}

	public boolean isAllowVisitors(int nodeId){
		return false;
	}

	public boolean isExternal(int nodeId){
		if(externalClient.getProtocol() == 50){
			if(externalClient.getSubtype() == 1){
				return false;
			}
		}
		return true;		
	}

	public boolean isInstantMessaging(int nodeId){
		return messageNode.getSendOnEnter();
	}	
	
}
