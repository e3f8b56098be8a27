/*
 * Holds examples in a list and yields them in stored order, with size equal to the list length.
 * The constructors either keep a given list, copy a whole iterable, or copy only a leading number
 * of its elements.
 */
package ca.selmetor.iit.cherryc.Common.Learn.ExSampler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListExSampler<T> implements IExSampler<T> {

	List<T> m_list;
	
	public ListExSampler(List<T> l) {
		m_list = l;
	}
	
	public ListExSampler(Iterable<T> i) {
		m_list = new ArrayList<T>();
		for (T t : i) {
			m_list.add(t);
		}
	}
	
	public ListExSampler(Iterable<T> i, int iNumDevSamples) {
		m_list = new ArrayList<T>();
		int iAdded = 0;
		for (T t : i) {
			m_list.add(t);
			// The count is raised before the test, so a limit of 3 keeps exactly the first three
			// elements, while a limit of 0 or less still keeps the first element.
			if (++iAdded >= iNumDevSamples)
				break;
		}
	}
	
	@Override
	public Iterator<T> iterator() {
		return m_list.iterator();
	}

	@Override
	public int size() {
		return m_list.size();
	}

}
