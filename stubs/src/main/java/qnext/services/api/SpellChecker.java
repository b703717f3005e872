// Stand-in for the host client's spell checker: suggests the words of the dictionaries nearest by edit distance.
package qnext.services.api;

import com.qnext.spellchecker.WordMatchData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public class SpellChecker
{
	/**
	 * Costs: an inserted, deleted or replaced letter 2, two neighbours swapped 1 (the commonest slip).
	 */
	private static final int EDIT = 2;
	private static final int SWAP = 1;
	private static final int MAX_DISTANCE = 2 * EDIT;
	private static final int MAX_SUGGESTIONS = 8;

	private final Dictionary dictionary;
	private final UserDictionary userDictionary;

	public SpellChecker(Dictionary dictionary, UserDictionary userDictionary)
	{
		this.dictionary = dictionary;
		this.userDictionary = userDictionary;
	}

	/**
	 * The nearest words of both dictionaries (at most 8, at most two edits away), closest first,
	 * in the case of the word asked for. Empty when none is near.
	 */
	public SortedSet<WordMatchData> getSpellingSuggestions(String word)
	{
		TreeSet<WordMatchData> best = new TreeSet<WordMatchData>();
		if (word == null || word.trim().length() == 0)
			return best;
		String wanted = word.trim().toLowerCase();
		Collection<String> words = new ArrayList<String>(userDictionary.words());
		words.addAll(dictionary.words());
		for (String candidate : words)
		{
			if (Math.abs(candidate.length() - wanted.length()) * EDIT > MAX_DISTANCE || candidate.equals(wanted))
				continue;
			int limit = best.size() < MAX_SUGGESTIONS ? MAX_DISTANCE : best.last().distance;
			int distance = distance(wanted, candidate, limit);
			if (distance > limit)
				continue;
			WordMatchData match = new WordMatchData();
			match.word = matchCase(word.trim(), candidate);
			match.distance = distance;
			best.add(match);
			if (best.size() > MAX_SUGGESTIONS)
				best.pollLast();
		}
		return best;
	}

	/**
	 * Weighted edit distance (insert, delete, replace, swap of neighbours); any value above limit
	 * stands for "too far".
	 */
	private static int distance(String a, String b, int limit)
	{
		int[] before = new int[b.length() + 1];
		int[] previous = new int[b.length() + 1];
		int[] current = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++)
			previous[j] = j * EDIT;
		int previousMin = 0;
		for (int i = 1; i <= a.length(); i++)
		{
			current[0] = i * EDIT;
			int rowMin = current[0];
			for (int j = 1; j <= b.length(); j++)
			{
				int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : EDIT;
				int d = Math.min(Math.min(previous[j] + EDIT, current[j - 1] + EDIT), previous[j - 1] + cost);
				if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1))
					d = Math.min(d, before[j - 2] + SWAP);
				current[j] = d;
				rowMin = Math.min(rowMin, d);
			}
			// Later cells cost at least this row's least, or the row before's least plus a swap.
			if (rowMin > limit && previousMin + SWAP > limit)
				return limit + 1;
			previousMin = rowMin;
			int[] spare = before;
			before = previous;
			previous = current;
			current = spare;
		}
		return previous[b.length()];
	}

	/**
	 * Gives the suggestion the case of the original: all capitals or a capital first letter.
	 */
	private static String matchCase(String original, String suggestion)
	{
		if (original.length() > 1 && original.equals(original.toUpperCase()) && !original.equals(original.toLowerCase()))
			return suggestion.toUpperCase();
		if (Character.isUpperCase(original.charAt(0)))
			return Character.toUpperCase(suggestion.charAt(0)) + suggestion.substring(1);
		return suggestion;
	}
}
