package ca.selmetor.iit.cherryc.Common.Collections;

import java.util.Arrays;

/**
 * Simple boolean array backed bit mask
 */
public class BitMask
{
	private boolean[] m_bools;

    /**
     * Create a new BitMask, given the size of the array.
     * @param iCount Size of the array
     */
    public BitMask(int iCount)
	{
		m_bools = new boolean[iCount];
		// Redundant with Java's default, but keeps every slot explicitly false.
		Arrays.fill(m_bools, false);
	}

    /**
     * Get the value of the ith index in the BitMask
     * @param i Position of the value to get
     * @return The value at position i, false if beyond the end of the mask
     */
	public boolean get(int i)
	{
		// Negative indices are not caught here and throw ArrayIndexOutOfBoundsException.
		if(i < m_bools.length)
			return m_bools[i];
		return false;
	}

    /**
     * Set the value at an index, growing the mask if the index is beyond its end
     * @param i The index to place the value,
     * @param b The value to place in the array
     */
	public void set(int i, boolean b)
	{
		if(i >= m_bools.length)
		{
			// Grows to exactly i + 1 entries, new slots false; e.g. length 4, set(9) gives length
			// 10.
			m_bools = Arrays.copyOf(m_bools, i + 1);
		}
		m_bools[i] = b;
	}

    /**
     * Get the size of the Bitmask.
     * @return The size of the Bitmask
     */
	public int size()
	{
		return m_bools.length;
	}
}
