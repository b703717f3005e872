/*
 * Static helpers for the message layer: turning serialized bytes back into an object, and choosing
 * the settings handler for a peer node.
 */
package qnext.peernode.message.handler;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

import qnext.peernode.message.MessageNode;
import qnext.peernode.message.MessageNodeSettings;
import qnext.services.peernode.PeerNodeWrapper;

public class MessageRouter {

	public MessageRouter(){		
	}	
	
	/**
	 * Any failure, including a corrupt stream or an unknown class, prints the stack trace and
	 * returns null, so callers must treat null as undecodable.
	 */
	public static Object deserialize(byte[] bytes) {		
		try {
			ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
			ObjectInputStream objectIn = new ObjectInputStream(byteIn);		
			Object obj = objectIn.readObject();
			objectIn.close();
			return obj;
		}catch(Throwable t) {
			t.printStackTrace();
			return null;			
		}		
	}
	
	/**
	 * Qnext and email contacts share the single QnextMessageHandler. External contacts get their
	 * client's handler. Any other node gets null.
	 */
	public static MessageNodeSettings selectHandler(MessageNode messageNode, PeerNodeWrapper peerNode) {	
		if(peerNode.isQnextClient() || peerNode.isEmailClient()) {
			return QnextMessageHandler.getInstance(messageNode);			
		} else if(peerNode.isExternalNode()) {
			return ExternalMessageHandler.getInstance(messageNode, peerNode);
		} else {
			return null;	
		}
	}
	
}
