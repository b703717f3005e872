// Stand-in for the host client's drag-and-drop helpers: the files carried by an accepted drop.
package com.qnext.utility;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class DnDTools
{
	/**
	 * Returns the dropped java.io.File list (a Java file list, or a text/uri-list of file: URIs as
	 * some desktops send), or null when the drop carries no files. Call it after acceptDrop.
	 */
	public static List<?> processDropFiles(DropTargetDropEvent event) throws Exception
	{
		Transferable transferable = event.getTransferable();
		if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			return new ArrayList<Object>((List<?>) transferable.getTransferData(DataFlavor.javaFileListFlavor));

		DataFlavor uriList = new DataFlavor("text/uri-list;class=java.lang.String");
		if (!transferable.isDataFlavorSupported(uriList))
			return null;
		List<File> files = new ArrayList<File>();
		StringTokenizer lines = new StringTokenizer((String) transferable.getTransferData(uriList), "\r\n");
		while (lines.hasMoreTokens())
		{
			String line = lines.nextToken().trim();
			if (line.startsWith("file:"))
			{
				try
				{
					files.add(new File(new URI(line)));
				}
				catch (Exception e)
				{
					throw new IOException("Bad file URI: " + line, e);
				}
			}
		}
		return files.isEmpty() ? null : files;
	}
}
