// Stand-in for the host client's user dictionary: words the user added, kept one a line in a file of the user's folder.
package qnext.services.api;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UserDictionary
{
	private final File file;
	private final Set<String> words = new HashSet<String>();

	/**
	 * Reads the words already saved in file, if it exists.
	 */
	public UserDictionary(File file)
	{
		this.file = file;
		if (file.isFile())
		{
			try
			{
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
				{
					if (line.trim().length() > 0)
						words.add(line.trim().toLowerCase());
				}
			}
			catch (IOException e)
			{
				System.err.println("UserDictionary: cannot read " + file + ": " + e);
			}
		}
	}

	/**
	 * Adds the word and appends it to the file (created with its folder when missing).
	 */
	public synchronized void add(String word)
	{
		if (word == null || word.trim().length() == 0 || !words.add(word.trim().toLowerCase()))
			return;
		try
		{
			File folder = file.getAbsoluteFile().getParentFile();
			if (folder != null)
				folder.mkdirs();
			Files.write(file.toPath(), Collections.singletonList(word.trim()), StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		catch (IOException e)
		{
			System.err.println("UserDictionary: cannot save to " + file + ": " + e);
		}
	}

	/**
	 * True when the user added this word (ignoring case).
	 */
	public synchronized boolean contains(String word)
	{
		return word != null && words.contains(word.trim().toLowerCase());
	}

	/**
	 * A copy of the added words, in lower case.
	 */
	synchronized Collection<String> words()
	{
		return new ArrayList<String>(words);
	}
}
