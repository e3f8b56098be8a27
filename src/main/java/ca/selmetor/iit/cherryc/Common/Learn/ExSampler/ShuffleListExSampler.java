/*
 * Yields the examples in a new random order on each iteration: iterator copies the held list and
 * shuffles the copy with the shared random source, so the held list's order stays unchanged.
 */
package ca.selmetor.iit.cherryc.Common.Learn.ExSampler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ShuffleListExSampler<T> implements IExSampler<T> {

	List<T> m_list;
	Random m_rand;
	
	public ShuffleListExSampler(List<T> l, Random r) {
		// Keeps the caller's list itself rather than a copy, so size and later shuffles reflect
		// any changes the caller makes to it.
		m_list = l;
		m_rand = r;
	}
	
	public ShuffleListExSampler(Iterable<T> iterable, Random rand) {
		m_list = new ArrayList<T>();
		m_rand = rand;
		for (T t : iterable) {
			m_list.add(t);
		}
	}
	
	@Override
	public Iterator<T> iterator() {
		ArrayList<T> shuf = new ArrayList<T>(m_list);
		Collections.shuffle(shuf, m_rand);
		return shuf.iterator();
	}

	@Override
	public int size() {
		return m_list.size();
	}

}
