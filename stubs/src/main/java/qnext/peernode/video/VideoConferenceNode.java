// Stand-in for the host's Video Conference plug-in: says which call was asked for, and with whom.
package qnext.peernode.video;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import qnext.services.DefaultPeerNodeMenu;
import qnext.services.peernode.PeerNodeWrapper;

public class VideoConferenceNode extends DefaultPeerNodeMenu
{
	public String getName()
	{
		return "Video Conference";
	}

	/**
	 * "perform.audio" asks for an audio call with uid, "perform.video" (or "perform") a video call:
	 * a window tells which, with the contact's name. Calls themselves are not made.
	 */
	public void actionPerformed(int uid, String command)
	{
		String call;
		if ("perform.audio".equals(command))
			call = "Audio call";
		else if ("perform.video".equals(command) || "perform".equals(command))
			call = "Video call";
		else
			return;
		PeerNodeWrapper node = api.getNode(uid);
		String name = node != null ? node.getName() : "contact " + uid;
		JOptionPane pane = new JOptionPane(call + " with " + name + " (uid " + uid + ") was asked for.\n"
				+ "Calls are not part of this stand-in of the Video Conference plug-in.", JOptionPane.INFORMATION_MESSAGE);
		JDialog dialog = pane.createDialog(api.skin.getFrame(0), call + " with " + name);
		dialog.setModal(false);
		dialog.setVisible(true);
	}
}
