package ca.selmetor.iit.cherryc.Common.Collections;

import java.io.Serializable;

/**
 * A mutable pair of ints: a span (left, right) or a count pair (right, tried).
 */
public class Point implements Serializable
//****************************************
{
	private static final long serialVersionUID = 1L;

	/**
	 * The fields are mutable. Changing a Point that sits in a hash set or map changes its hash,
	 * and lookups then miss it.
	 */
	public int fst;
	public int snd;

	public Point(int fst, int snd)
	{
		this.fst = fst;
		this.snd = snd;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Point))
			return false;
		Point p = (Point) o;
		return fst == p.fst && snd == p.snd;
	}

	@Override
	public int hashCode()
	{
		// Point(1, 2) hashes to 31 * 1 + 2 = 33.
		return 31 * fst + snd;
	}

	@Override
	public String toString()
	{
		return "(" + fst + "," + snd + ")";
	}
}
