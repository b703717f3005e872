/*
 * Sends files dropped on the message window to that window's peer through the file transfer
 * service. Each dropped item is walked recursively and every regular file goes into one multi-file
 * collector with a base directory, the parent of the first top-level item; the collector is
 * committed once after the walk. baseDirectory is instance state reset at each drop.
 */
package qnext.peernode.message;

import com.qnext.utility.DnDTools;

import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import qnext.peernode.transfer.FileRegisterSend;
import qnext.peernode.transfer.FileTransferAPI;
import qnext.peernode.transfer.TransferNode;

/**
 * Drop target that sends dropped files to the peer of the message window.
 */
public final class FileDropTarget extends DropTarget
{
	private InstantMessageContactPane window = null;
	private String baseDirectory = "";

	/**
	 * Construct a FileDropTarget within a controlling window.
	 * 
	 * @param window The window that is the DropTarget.
	 */
	protected FileDropTarget(InstantMessageContactPane window)
	{
		this.window = window;
	}

	private void collectFiles(Object obj, boolean isTopLevel, FileRegisterSend collector)
	{
		if (!(obj instanceof File)) return;

		File currentFile = (File) obj;
		// Only the first top-level item with a parent sets the base, and later items share it;
		// e.g. dropping /home/a/x.txt and /tmp/y.txt records /home/a as the base for both.
		if (isTopLevel && baseDirectory.length() == 0)
		{
			File parentDir = currentFile.getParentFile();
			if (parentDir != null)
			{
				baseDirectory = parentDir.getAbsolutePath();
			}
		}

		if (currentFile.isDirectory())
		{
			final File[] list = currentFile.listFiles();
			// listFiles returns null when a directory cannot be read; such a directory adds no
			// files.
			if (list != null)
			{
				for (int i = 0; i < list.length; i++)
				{
					collectFiles(list[i], false, collector);
				}
			}
		}

		if (!currentFile.isDirectory())
		{
			collector.add(currentFile.getAbsolutePath(), this.baseDirectory);
		}
	}

	/**
	 * Called by Java when a Drop event occurs within the drop target (the Message window).
	 */
	public void drop(DropTargetDropEvent dtde)
	{
		try
		{
			if (dtde.getCurrentDataFlavors().length > 0)
			{
				dtde.acceptDrop(dtde.getDropAction());
				List dropped = DnDTools.processDropFiles(dtde);
				if (dropped != null)
				{
					try
					{
						window.setPaneCursors(window.getPeerApi().getCursorWait());
						this.baseDirectory = "";

						// The service is found by the menu name "File Transfer", and the casts
						// require that entry to be a TransferNode whose API is a FileTransferAPI.
						FileTransferAPI ipn = (FileTransferAPI) ((TransferNode) window.getPeerApi().getPeerNodeMenu("File Transfer")).getPeerNodeAPI();
						FileRegisterSend multiCol = ipn.getMultiFileCollector(window.getPeerUid());

						for (int i = 0; i < dropped.size(); i++)
						{
							Object obj = dropped.get(i);
							collectFiles(obj, true, multiCol);
						}

						// Commit runs once, after every dropped item has been collected.
						multiCol.commit();
					}
					finally
					{
						// The wait cursor is replaced even when collecting or committing throws.
						window.setPaneCursors(window.getPeerApi().getCursorNormal());
					}
				}

				dtde.dropComplete(true);
			}
		}
		catch (Exception e)
		{
			dtde.rejectDrop();
		}
	}
}
