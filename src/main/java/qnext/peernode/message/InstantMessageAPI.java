package qnext.peernode.message;

import com.qnext.utility.QnextPermission;
import com.qnext.utility.Toolbox;

import javax.swing.JFrame;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.implement.PeerNodeMenu;
import qnext.peernode.message.external.ExternalProtocolManager;
import qnext.peernode.message.external.ProtocolAccountDialog;
import qnext.services.peernode.PeerNodeWrapper;

public final class InstantMessageAPI extends PeerNodeAPI
{
	public InstantMessageAPI(PeerNodeMenu parent)
	{
		super(parent);

		// Do permission checking
		//
	    SecurityManager s = System.getSecurityManager();
        s.checkPermission(new QnextPermission("instantMessageAPI"));
	}

	/**
	 * Opens the instant message pane for the given node on the GUI thread and
	 * passes the message on to it.
	 * 
	 * @param uid - The unique ID identifying the remote node.
	 * @param message - A textual message to be sent to the node.
	 * @param showInHistory - Whether the message is also shown in the pane's history.
	 * @param creationTime - The time the message was last written.
	 * @param carbon - The carbon flag of the message.
	 * @param carbonUID - The carbon node ID of the message.
	 */
	public void sendMessage(final int uid, final String message, final boolean showInHistory, final long creationTime, final boolean carbon, final int carbonUID)
    {
	    // Do permission checking
	    //
        SecurityManager s = System.getSecurityManager();
        s.checkPermission(new QnextPermission("instantMessageAPI"));
    
        final PeerNodeWrapper peer = ((MessageNode)this.parent).getPeerMenuAPI().getNode(uid);
    
        Toolbox.invokeLater(new Runnable()
        {
            public void run()
            {
                InstantMessageContactPane contactPane = ((MessageNode)parent).processInstantMessage(peer, false);
                if(contactPane != null){
                	contactPane.sendMessageWith(message, showInHistory, creationTime, carbon, carbonUID);
                }
            }
        });
    }
    
	public java.lang.Object perform(Object[] args)
	{
	    String requestName;
	    
	    // Do permission checking
	    //
	    SecurityManager s = System.getSecurityManager();
	    s.checkPermission(new QnextPermission("instantMessageAPI"));
    	
        // First argument is always the same  - it's the request.
        // The actual arguments vary depending upon the request.
        //
	    requestName = (String) args[0];
	    
	    if (requestName.equals("addFriend")) {
	        System.err.println("IM API: addFriend - no longer supported");
	        }
	    else if (requestName.equals("addAccount")) {
	        JFrame window = (JFrame) args[1];
	        String protocol = (String) args[2];
	        int protocolCode = ExternalProtocolManager.getProtocolCode(protocol);
	        int variant = ExternalProtocolManager.getProtocolVariant(protocol);
	        
	        if (protocolCode >= 0)
	            new ProtocolAccountDialog(
	                    ((MessageNode)parent).getExternalClientManager(),
	                    window,
	                    protocolCode,
	                    variant).showDialog();
	        }
	    else if (requestName.equals("sendMessage")) {
	        sendMessage(
	                ((Integer) args[1]).intValue(),  // UID
	                (String) args[2],                // Message
	                ((Boolean) args[3]).booleanValue(), // showInHistory?
	                ((Long) args[4]).longValue(),
	                ((Boolean)args[5]).booleanValue(),
	                ((Integer)args[6]).intValue()
	                );
	        }
    	
	    return null;
	}
}
