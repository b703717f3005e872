/*
 * Accepts a drag-and-drop of exactly one file whose extension counts as an image and passes it to
 * the peer API as the local avatar. The drop is accepted before the dropped files are read, and
 * the finally block reports success only after setLocalAvatar has returned.
 */
package qnext.peernode.message;

import com.qnext.utility.DnDTools;
import com.qnext.utility.FileTools;
import com.qnext.utility.ImageTools;

import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

/**
 * Drag/Drop handler for updating your own avatar by dropping a single image file.
 */
public class AvatarDropTarget extends DropTarget
{
	private InstantMessageContactPane window;

	public AvatarDropTarget(InstantMessageContactPane window)
	{
		this.window = window;
	}

	@Override
	public void drop(DropTargetDropEvent dtde)
	{
		// accepted records whether acceptDrop ran, which decides between dropComplete and
		// rejectDrop; done turns true only after the avatar is set.
		boolean accepted = false, done = false;
		try
		{
			List files = null;
			if (dtde.getCurrentDataFlavors().length > 0)
			{
				dtde.acceptDrop(dtde.getDropAction());
				accepted = true;
				files = DnDTools.processDropFiles(dtde);
			}

			if (files == null)
				return;

			// Zero or several files are ignored; this return still runs the finally block, which
			// completes the accepted drop with false.
			if (files.size() != 1)
				return;

			File avatarFile = (File) files.get(0);
			String extension = FileTools.getExtension(avatarFile);
			if (!ImageTools.isImageFile(extension))
				return;

			window.getPeerApi().setLocalAvatar(avatarFile);
			done = true;
		}
		catch (Exception e)
		{
			// rejectDrop completes the drop itself and is valid only before acceptDrop.
			if (!accepted)
				dtde.rejectDrop();
		}
		finally
		{
			if (accepted)
				dtde.dropComplete(done);
		}
	}
}
