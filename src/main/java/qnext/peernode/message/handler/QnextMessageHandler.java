/*
 * Handles chat-window settings and sending for native Qnext contacts and email contacts through
 * one lazily created shared instance. Text, typing and nudge packets are wrapped in a
 * MessageWrapper, encrypted by the contact's broadcast node and sent on a background task. Email
 * contacts receive text as posted email instead. Logging and timestamp flags live only in the
 * message node's parameters.
 */
package qnext.peernode.message.handler;

import com.qnext.utility.BackgroundTask;
import com.qnext.utility.Toolbox;

import qnext.peernode.message.MessageNode;
import qnext.peernode.message.MessageNodeSettings;
import qnext.peernode.message.MessageWrapper;
import qnext.peernode.message.TransferTransport;
import qnext.services.api.BroadcastNode;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

public class QnextMessageHandler implements MessageNodeSettings {
	/**
	 * Created by the first getInstance call; later calls ignore their messageNode argument.
	 */
	static QnextMessageHandler instance = null;
	private PeerMenuAPI menuApi;
	private MessageNode messageNode;
	private String composeLabel;
	
	private QnextMessageHandler(MessageNode messageNode) {	
		this.messageNode = messageNode;	
		menuApi = messageNode.getPeerMenuAPI();
		// Read once at construction, so the label comes from the skin loaded at that time.
		composeLabel = menuApi.skin.getSkin().findStringTableEntry("im.email.compose");
	}	
	
	public static QnextMessageHandler getInstance(MessageNode messageNode) {	
		if(instance == null)
			instance = new QnextMessageHandler(messageNode);	
		return instance;		
	}
	 
	public void sendTyping(int nodeId, boolean isTyping){
		BroadcastNode broadcastNode = menuApi.getBroadcastNode(nodeId);
		if(broadcastNode != null){	
			// isTyping true sends type 3 and false sends type 4, both with no text. Nothing is
			// sent when the node has no broadcast node.
			broadcastMessage(new MessageWrapper(null, isTyping? 3 : 4,0,0L,false,0,null), broadcastNode);	
		}
	}

	public void sendNudge(int nodeId){
		BroadcastNode broadcastNode = menuApi.getBroadcastNode(nodeId);
		if(broadcastNode != null){	
			// Nudges are sent as type 5 with no text.
			broadcastMessage(new MessageWrapper(null, 5,0,0L,false,0,null), broadcastNode);	
		}		
	}
	
	/**
	 * Expects a node id that resolves; email contacts cannot be nudged.
	 */
	public boolean isNudgeSupported(int nodeId){
		PeerNodeWrapper node = menuApi.getNode(nodeId);
		return (!(node.isEmailClient()));		
	}
	
	public String getProtocolName(){	
		return "Qnext";
	}

	public int getMaxMessageLength(int nodeId){
		return 8192;  
	}
	
	/**
	 * Expects a node id that resolves. Email contacts get the text posted to their name and
	 * address. Other contacts get it encrypted and broadcast with the given pending time. Without
	 * a broadcast node, the serialized package is queued under this message node's name with
	 * pending time 0.
	 */
	public void sendMessage(int nodeId, String text, long pendingTime, boolean carbon, int carbonUID){
		PeerNodeWrapper node = menuApi.getNode(nodeId);
		if(node.isEmailClient()){
			menuApi.postEmail(node.getName(), node.getEmail(), text);
		}else{
			BroadcastNode broadcastNode = menuApi.getBroadcastNode(nodeId);
			if(broadcastNode != null){
				broadcastMessage(new MessageWrapper(text,0,0,pendingTime,carbon,carbonUID,null), broadcastNode);	
			}else{
				//	No broadcast node: keep the message pending
				MessageWrapper message = new MessageWrapper(text,0,0,0L,carbon,carbonUID,null);	
				menuApi.addPendingObject(messageNode.getName(), nodeId, message.getPackage());			
			}	
		}
	}
	
	public String getWindowTitle(int nodeId){
		PeerNodeWrapper node = menuApi.getNode(nodeId);
		// Email contacts use the email title with their address as %2; others use the Qnext title
		// with their numeric UID.
		String text = menuApi.skin.getSkin().findStringTableEntry(node.isEmailClient() ? "im.email.title" : "im.qnext.title");
		text = Toolbox.replaceAll(text, "%1", node.getName());
		text = Toolbox.replaceAll(text, "%2", node.isEmailClient() ? node.getEmail() : Integer.toString(node.getUID()));
		return text;
	}	

	public String getStatusText(int nodeId){
		PeerNodeWrapper node = menuApi.getNode(nodeId);
		if(node!=null && node.isEmailClient()){
			return composeLabel;
		}
		return null;
	}
	
	public boolean isLoggingEnabled(int nodeId){
		return messageNode.getParameters(nodeId).logEnabled;
	}
	
	public  boolean isTimestampShown(int nodeId){
		return messageNode.getParameters(nodeId).timeEnabled;
	}	
	
	public void setLoggingEnabled(int nodeId, boolean enabled){
		messageNode.getParameters(nodeId).logEnabled = enabled;
	}
	
	public void setTimestampShown(int nodeId, boolean visible){
		messageNode.getParameters(nodeId).timeEnabled = visible;
	}
	
	/**
	 * Email contacts are identified by address. Any other id, whether it resolves or not, comes
	 * back as the node id in decimal, for example 42 gives "42".
	 */
	public String getContactId(int nodeId){
		PeerNodeWrapper peerNode = menuApi.getNode(nodeId);
		if(peerNode!=null && peerNode.isEmailClient()){
			return peerNode.getEmail();
		}
		return Integer.toString(nodeId);
	}
	
	public boolean isFormattingSupported(int nodeId){
		PeerNodeWrapper peerNode = menuApi.getNode(nodeId);
		if(peerNode!=null && peerNode.isEmailClient()){
			return false;
		}
		return true;
	}
	
	/**
	 * Returns null when there is no broadcast node, or when decryption or parsing throws; the
	 * exception is only printed.
	 */
	public static MessageWrapper decodeMessage(TransferTransport transport, BroadcastNode broadcastNode) {
		if(broadcastNode == null) {
			return null;
		}
		try {	
			byte[] bytes = broadcastNode.decryptToBytes(transport.data);		
			return new MessageWrapper(bytes);			
		}catch(Exception ex) {
			ex.printStackTrace();	
			return null;			
		}	
	}
	
	/**
	 * Returns at once. Encryption and broadcast run on a new BackgroundTask, so a failure is
	 * printed there and never reaches the caller. The parameters are final so that the anonymous
	 * task can capture them.
	 */
	public static void broadcastMessage(final MessageWrapper wrapper, final BroadcastNode broadcastNode) {
		if(broadcastNode == null) {
			return;
		}		
		BackgroundTask task = new BackgroundTask("IM Packet Send", true){
			public void performTask(){					
				try {			
					byte[] bytes = broadcastNode.encryptToBytes(wrapper.getPackage());		
					TransferTransport transport = new TransferTransport(bytes);		
					broadcastNode.broadcast(transport);		
				}catch(Exception ex) {
					ex.printStackTrace();
				}										
			}
		};				
		task.start();								
	}	
	
	/*
	 *	MessageNodeSettings options begin here...
	 */	
	
	public boolean isSecure(int nodeId){
		// Always true for Qnext and email contacts, for any node id.
		return true;
	}
	
	/**
	 * A node id that does not resolve counts as supported; only email contacts are excluded. The
	 * audio, games and file transfer checks below follow the same rule.
	 */
	public boolean isVideoSupported(int nodeId){
		PeerNodeWrapper node = menuApi.getNode(nodeId);
		return (node == null || !(node.isEmailClient()));		
	}
	
	public boolean isAudioSupported(int nodeId){
		PeerNodeWrapper node = menuApi.getNode(nodeId);
		return (node == null || !(node.isEmailClient()));		
	}
	
	public boolean isGamesSupported(int nodeId){
		PeerNodeWrapper node = menuApi.getNode(nodeId);
		return (node == null || !(node.isEmailClient()));		
	}
	
	public boolean isFileTransferSupported(int nodeId){
		PeerNodeWrapper node = menuApi.getNode(nodeId);
		return (node == null || !(node.isEmailClient()));		
	}
	
	public boolean isSendOnEnter(int nodeId){
		PeerNodeWrapper node = menuApi.getNode(nodeId);
		// Send on Enter requires both a non-email contact and the message node's own setting to be
		// on.
		return (node == null || !(node.isEmailClient())) && messageNode.getSendOnEnter();
	}
	
}
