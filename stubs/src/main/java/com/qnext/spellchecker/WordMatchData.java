// Stand-in for the host client's spelling suggestion: a word and its edit distance, ordered closest first.
package com.qnext.spellchecker;

public class WordMatchData implements Comparable<WordMatchData>
{
	public String word;
	/**
	 * Edit cost from the misspelt word; smaller is closer.
	 */
	public int distance;

	public WordMatchData()
	{
	}

	public int compareTo(WordMatchData match)
	{
		if (distance != match.distance)
			return distance < match.distance ? -1 : 1;
		if (word == null || match.word == null)
			return word == null ? (match.word == null ? 0 : -1) : 1;
		return word.compareTo(match.word);
	}
}
