// Stand-in for the host client's main dictionary: the system word list /usr/share/dict/words, read once when first asked.
package qnext.services.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class Dictionary
{
	private static final Path WORD_LIST = Paths.get("/usr/share/dict/words");

	private Set<String> words = null;

	public Dictionary()
	{
	}

	/**
	 * Returns word when the word list holds it (ignoring case), "" otherwise. The six flags are
	 * accepted as the plug-in passes them; this dictionary has no options they could select.
	 */
	public String contains(String word, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6)
	{
		if (word == null || word.length() == 0)
			return "";
		return words().contains(word.toLowerCase()) ? word : "";
	}

	/**
	 * The lower-case words of the list, in list order; empty (with a note on stderr) when the
	 * list cannot be read.
	 */
	synchronized Collection<String> words()
	{
		if (words == null)
		{
			words = new LinkedHashSet<String>();
			try
			{
				for (String line : Files.readAllLines(WORD_LIST, StandardCharsets.UTF_8))
				{
					String word = line.trim();
					if (word.length() > 0)
						words.add(word.toLowerCase());
				}
			}
			catch (IOException e)
			{
				System.err.println("Dictionary: cannot read " + WORD_LIST + " (install the wamerican package): " + e);
			}
		}
		return words;
	}
}
