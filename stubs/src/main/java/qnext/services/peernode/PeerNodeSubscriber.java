// Stand-in for the host client: what an external-protocol contact tells the host's contact node about itself.
package qnext.services.peernode;

import javax.swing.ImageIcon;

public interface PeerNodeSubscriber
{
	ClientSubscriber getClient();

	String getDisplayName();

	boolean isKnown();

	boolean isOnline();

	int getState();

	String getToolTip();

	ImageIcon getStateIcon();
}
