package ca.selmetor.iit.cherryc.Common.Collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Counts items with integer counts. A key whose count falls to 0 is removed.
 *
 * @param <T> Data type to be counted.
 */
public class Counter<T> implements Serializable
//*********************************************
{
	private static final long serialVersionUID = 1L;

	private Map<T, Integer> m_map = new HashMap<>();

	public int increment(T key)
	{
		return increment(key, 1);
	}

	public int increment(T key, int n)
	{
		// Counts may go below zero. Only an exact 0 removes the key, so a key at -1 stays and
		// shows in keySet and numTypes.
		int iNew = count(key) + n;
		if (iNew == 0)
			m_map.remove(key);
		else
			m_map.put(key, iNew);
		return iNew;
	}

	/**
	 * Subtracts 1; an absent key is left alone.
	 */
	public int decrement(T key)
	{
		// An absent key is not stored as -1; the call returns 0 and leaves the map unchanged.
		if (!m_map.containsKey(key))
			return 0;
		return increment(key, -1);
	}

	public int count(T key)
	{
		Integer i = m_map.get(key);
		return i == null ? 0 : i;
	}

	public int total()
	{
		int iTotal = 0;
		for (int i : m_map.values())
			iTotal += i;
		return iTotal;
	}

	public Set<T> keySet()
	{
		// This is the map's live key view: removing a key through it drops that key's count too.
		return m_map.keySet();
	}

	public Set<T> sortedKeySet()
	{
		// TreeSet orders keys by their natural order, so T must be Comparable here or this throws
		// ClassCastException.
		return new TreeSet<>(m_map.keySet());
	}

	public boolean empty()
	{
		return m_map.isEmpty();
	}

	public boolean hasCountFor(T key)
	{
		return count(key) > 0;
	}

	public int numTypes()
	{
		return m_map.size();
	}

	/**
	 * Removes the keys counted fewer than n times.
	 * @return the number of keys removed
	 */
	public int pruneByFreq(int n)
	{
		int iBefore = m_map.size();
		// Removing through the values view removes whole entries; with n <= 1 no positive count is
		// dropped.
		m_map.values().removeIf(i -> i < n);
		return iBefore - m_map.size();
	}

	/**
	 * Keeps the k keys with the highest counts; ties go to the key met first in count order.
	 * @return the number of keys removed
	 */
	public int pruneToTopK(int k)
	{
		List<T> lKeys = keysByCount();
		int iRemoved = 0;
		for (int i = k; i < lKeys.size(); ++i, ++iRemoved)
			m_map.remove(lKeys.get(i));
		return iRemoved;
	}

	/**
	 * One key<TAB>count line per key, highest count first.
	 */
	public String prettyPrint()
	{
		StringBuilder sb = new StringBuilder();
		for (T key : keysByCount())
			sb.append(key).append('\t').append(m_map.get(key)).append('\n');
		return sb.toString();
	}

	/**
	 * Keys by descending count, equal counts ordered by their printed form.
	 */
	private List<T> keysByCount()
	{
		List<T> lKeys = new ArrayList<>(m_map.keySet());
		lKeys.sort((a, b) -> {
			// b is compared before a, so higher counts come first.
			int iCmp = Integer.compare(m_map.get(b), m_map.get(a));
			return iCmp != 0 ? iCmp : String.valueOf(a).compareTo(String.valueOf(b));
		});
		return lKeys;
	}

	@Override
	public String toString()
	{
		return m_map.toString();
	}
}
