package ca.selmetor.iit.cherryc.Common.Collections;

import java.util.Comparator;

/**
 * Orders pairs by their first value, then by their second, both ascending.
 */
public class PairBothComparer<A extends Comparable<? super A>, B extends Comparable<? super B>>
		implements Comparator<Pair<A, B>>
//*********************************************************************************************
{
	@Override
	public int compare(Pair<A, B> p1, Pair<A, B> p2)
	{
		// Both parts must be non-null, or compareTo throws NullPointerException.
		int iCmp = p1.fst.compareTo(p2.fst);
		return iCmp != 0 ? iCmp : p1.snd.compareTo(p2.snd);
	}
}
