/*
 * Holds two values whose references never change and gives them value semantics, so pairs can
 * serve as hash keys or set members; either part may be null.
 */
package ca.selmetor.iit.cherryc.Common.Collections;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values side by side, compared by value on both parts.
 */
public class Pair<A, B> implements Serializable
//*********************************************
{
	private static final long serialVersionUID = 1L;

	public final A fst;
	public final B snd;

	public Pair(A fst, B snd)
	{
		this.fst = fst;
		this.snd = snd;
	}

	public static <A, B> Pair<A, B> of(A a, B b)
	{
		return new Pair<>(a, b);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equals(fst, p.fst) && Objects.equals(snd, p.snd);
	}

	@Override
	public int hashCode()
	{
		// Null parts hash as 0; for example Pair.of(1, 2) hashes to 31 * 1 + 2 = 33, and
		// Pair.of(2, 2) to 64.
		return 31 * Objects.hashCode(fst) + Objects.hashCode(snd);
	}

	@Override
	public String toString()
	{
		return "(" + fst + ", " + snd + ")";
	}
}
