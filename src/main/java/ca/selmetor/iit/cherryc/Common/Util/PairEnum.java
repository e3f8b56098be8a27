package ca.selmetor.iit.cherryc.Common.Util;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;

import java.util.Iterator;

/**
 * This class provides enumeration over two {@link Iterable} jointly. 
 */
public class PairEnum<T, U> implements Iterable<Pair<T, U>>
{

	/**
	 * Constructor.
	 * @param i1 {@link Iterable}
	 * @param i2 {@link Iterable}
	 */
	public PairEnum(Iterable<T> i1, Iterable<U> i2)
	{
		m_i1 = i1;
		m_i2 = i2;
	}
	
	@Override
	public Iterator<Pair<T, U>> iterator()
	{
		return new Iterator<Pair<T, U>>()
				{
					// Fresh iterators are made on every iterator() call, so the pair enumeration
					// can be replayed.
					Iterator<T> m_it1 = m_i1.iterator();
					Iterator<U> m_it2 = m_i2.iterator();

					@Override
					public boolean hasNext()
					{
						// Iteration ends when either side is exhausted, and any remaining items of
						// the longer one are never visited.
						if (m_it1.hasNext() && m_it2.hasNext())
							return true;
						else
							return false;
					}

					@Override
					public Pair<T, U> next()
					{
						// The first side always advances before the second, so if the second
						// throws, the first has already moved on.
						T item1 = m_it1.next();
						U item2 = m_it2.next();
						return new Pair<T, U>(item1, item2);
					}

					@Override
					public void remove()
					{
						throw new UnsupportedOperationException();
					}
				};
	}

	Iterable<T> m_i1;

	Iterable<U> m_i2;

	/**
	 * Static constructor (useful for type unification). 
	 * @param t
	 * @param u
	 * @return {@link PairEnum}
	 */
	public static <T,U> PairEnum<T,U> of(Iterable<T> t, Iterable<U> u)
	{
			return new PairEnum<T,U>(t, u);
	}

}
