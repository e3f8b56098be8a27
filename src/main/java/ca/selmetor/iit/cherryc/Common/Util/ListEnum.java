package ca.selmetor.iit.cherryc.Common.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class provides enumeration over multiple iterable lists jointly. 
 * 
 * <b>Note:</b> All underlying lists should have the same length.
 */
public class ListEnum<T> implements Iterable<List<T>>
{
	
	/**
	 * Constructor. 
	 * @param toIterate
	 */
	public ListEnum(List<? extends Iterable<T>> toIterate)
	{
		// Only the outer list is copied, so later changes to it do not affect enumeration; the
		// inner iterables are shared.
		m_listToIterate = new ArrayList<Iterable<T>>(toIterate);
	}
	
	@Override
	public Iterator<List<T>> iterator()
	{
		return new Iterator<List<T>>() {
			List<Iterator<T>> m_it = new ArrayList<Iterator<T>>();
			{
				// Each call to iterator() starts fresh iterators, so the enumeration can be
				// repeated.
				for (Iterable<T> it : m_listToIterate)
					m_it.add(it.iterator());
			}
			
			@Override
			public boolean hasNext()
			{
				boolean hasNext = true;
				// Iteration ends as soon as any list runs out. With no lists at all this stays
				// true, so next() keeps returning empty lists.
				for (Iterator<T> it : m_it)
					hasNext = hasNext && it.hasNext();
				return hasNext;
			}

			@Override
			public List<T> next()
			{
				List<T> toRet = new ArrayList<T>();
				// next() does not check hasNext(). Past the end, the first exhausted iterator
				// throws after the earlier ones have already advanced.
				for (Iterator<T> it : m_it)
					toRet.add(it.next());
				return toRet;
			}

			@Override
			public void remove()
			{
				throw new UnsupportedOperationException();
			}
			
		};
	}
	
	List<Iterable<T>> m_listToIterate;

	/**
	 * Static constructor (useful for type unification).
	 * @param toIterate List of {@link Iterable} to enumerate
	 * @return {@link ListEnum}
	 */
	public static <T> ListEnum<T> of(List<? extends Iterable<T>> toIterate)
	{
		return new ListEnum<T>(toIterate);
	}

}
