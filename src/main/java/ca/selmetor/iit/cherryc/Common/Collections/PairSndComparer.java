/*
 * Ordering that looks only at the second value, so the first value never breaks ties.
 */
package ca.selmetor.iit.cherryc.Common.Collections;

import java.util.Comparator;

/**
 * Orders pairs by their second value, ascending.
 */
public class PairSndComparer<A, B extends Comparable<? super B>> implements Comparator<Pair<A, B>>
//************************************************************************************************
{
	@Override
	public int compare(Pair<A, B> p1, Pair<A, B> p2)
	{
		// A null second value in p1 throws NullPointerException.
		return p1.snd.compareTo(p2.snd);
	}
}
