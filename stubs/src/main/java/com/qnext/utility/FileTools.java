// Stand-in for the host client's file helpers: the extension of a file name.
package com.qnext.utility;

import java.io.File;

public class FileTools
{
	/**
	 * The text after the last dot of the file's name, without the dot; "" when there is none.
	 */
	public static String getExtension(File file)
	{
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}
