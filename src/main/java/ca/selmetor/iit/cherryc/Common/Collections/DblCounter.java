package ca.selmetor.iit.cherryc.Common.Collections;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Extension of basic Counter where item counts are double precision values.
 * Optionally allows normalization to be performed which will convert item counts into probabilities.
 * If log normalization is called instead, log probabilities can be represented.
 * 
 * @param <K> Data type to be counted.
 */
public class DblCounter<K> implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Represents the count of a specific item
     */
    private class Count implements Serializable
    {
        private static final long serialVersionUID = 1L;
        double dCount;

        public Count(double dVal)
        {
            this.dCount = dVal;
        }

        public double increment(double Val)
        {
            this.dCount += Val;
            return this.dCount;
        }

        public double decrement(double Val)
        {
        	this.dCount -= Val;
        	return this.dCount;
        }

        public double get() {return this.dCount;};

        public void set(double f) {this.dCount = f;};
    }

    // Map of key, and value count
    private Map<K, Count> m_map = new HashMap<>();

    /**
     * Increment the value at the key position.
     * @param key The key to increment
     * @param Val The increment value asssociated with the key position
     * @return The final count after incrementing the input key.
     */
    public double increment(K key, double Val)
    {
        Count c = null;
        // A missing key starts at Val, not at 0 + Val, which is the same value.
        if((c = m_map.get(key)) != null)
            return c.increment(Val);
        else
        {
            m_map.put(key,  new Count(Val));
            return Val;
        }
    }

    /**
     * Increment the value at the key position, default value of 1.0.
     * @param key The key whose value to increment
     * @return The final count after incrementing the input key.
     */
    public double increment(K key)
    {
    	return increment(key, 1.0);
    }

    /**
     * Decrement the value at the key position, to some value.
     * @param key The key whose value to decrement
     * @param Val The amount to decrement
     * @return The value of the key after decrementing, -1 if not found.
     */
    public double decrement(K key, double Val)
    {
    	Count c = null;
    	// The -1 sentinel is ambiguous: a present key may legitimately decrement to -1.
    	double Count = -1;
    	// Absent keys are never created by decrement, unlike increment.
    	if((c = m_map.get(key)) != null)
    		Count = c.decrement(Val);
    	return Count;
    }

    /**
     * Decrement the value at the key position, default Val of 1.0.
     * @param key Input key to decrement
     * @return The value of the key after decrementing, -1.0 if not found.
     */
    public double decrement(K key)
    {
    	return decrement(key, 1.0);
    }

	/**
	 * Look up value at key position.
	 * @param key Key to lookup
	 * @return The value at the input key, 0.0 if not found
	 */
	public double count(K key)
    {
        Count c = null;
        if((c = m_map.get(key)) != null)
        	return c.get();
        
        // Didn't find key
        return 0.0;
    }

	/**
	 * Get the key set from the map
	 * @return The set of counted keys.
	 */
	public Set<K> keySet() { return m_map.keySet(); }

	/**
	 * Get a sorted copy of the key set from the map, in its current state.
	 * @return A sorted set of keys in the map
	 */
	public Set<K> sortedKeySet() { return new TreeSet<K>(m_map.keySet()); }
	
	/**
	 * Check if the object is empty. 
	 * @return True if the map is empty, False otherwise.
	 */
	public boolean empty() { return m_map.isEmpty(); }

	/**
	 * Utility method to convert data to string.
	 *
	 * @return One "key\tcount" line per entry.
	 */
	@Override
	public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for(Map.Entry<K, Count> ekc : m_map.entrySet())
        {
            sb.append(String.format("%s\t%s%n", ekc.getKey(), ekc.getValue().dCount));
        }
        return sb.toString();
    }

    /**
     * Sum up all counts in this Counter
     * and divide each count into that to convert counts into probabilities.
     */
	public void normalize()
	{
		// Counts {a:1, b:3} give total 4, then a=0.25, b=0.75.
		double dTotal = 0.0;		
		for (Map.Entry<K, Count> msc : m_map.entrySet())
		{
            dTotal += msc.getValue().get();
		}
		
		for (Map.Entry<K, Count> msc : m_map.entrySet())
		{
			Count c = msc.getValue();
			// An empty or zero-sum counter divides by zero, giving NaN or infinite values.
			c.set(c.get() / dTotal);
		}		 
	}

    /**
     * Sum up all counts in this Counter
     * and divide each count into that to convert counts into probabilities.
     * Then take the log of each probability to convert the values to logarithmic probabilities.
     */
	public void log_normalize()
	{
	    // After normalizing, zero counts become log(0), which is negative infinity.
	    normalize();
		for (Map.Entry<K, Count> msc : m_map.entrySet())
		{
			Count c = msc.getValue();
			c.set(Math.log(c.get()));
		}		
	}

    /**
     * Check if a key exists in the map.
     * @param key The key to look for
     * @return True if the key is in the map, false otherwise.
     */
    public boolean contains(K key)
    {
        return m_map.containsKey(key);
    }
    
	/**
     * Just like normalize, but assumes a noninformative Dirichlet prior with parameter 'dDirichlet'
     * distributing probability over all possible types unseen.
     * @param dDirichlet Parameter 'dDirichlet'
     * @param iNumTypes Number of possible types unseen.
     */
	public void dir_normalize(double dDirichlet, int iNumTypes)
	{
		// Only checked with assertions enabled; otherwise fewer types than seen keys skews the
		// result.
		assert (iNumTypes >= m_map.keySet().size());
		// Reserves dDirichlet mass for each of iNumTypes types, seen or not; e.g. d=1, 10 types,
		// counts {a:2} give total 12, a=3/12.
		double dTotal = dDirichlet * iNumTypes;
		for (Map.Entry<K, Count> msc : m_map.entrySet())
		{
            dTotal += msc.getValue().get();
		}
		
		for (Map.Entry<K, Count> msc : m_map.entrySet())
		{
			Count c = msc.getValue();
			// Unseen types are not stored; their probability would be dDirichlet / dTotal.
			c.set((c.get() + dDirichlet) / dTotal);
		}		
	}

	/**
     * Just like normalize, but assumes a noninformative Dirichlet prior with parameter dDirichlet
     * distributing probability over all possible types unseen and the log of the probabilities.
     *
     * @param dDirichlet d dDirichlet
     * @param iNumTypes number of iNumTypes
     */
	public void log_dir_normalize(double dDirichlet, int iNumTypes)
	{
	    // Smoothing keeps each value positive when dDirichlet and counts are positive, so the log
	    // stays finite.
	    dir_normalize(dDirichlet, iNumTypes);
		for (Map.Entry<K, Count> msc : m_map.entrySet())
		{
			Count c = msc.getValue();
			c.set(Math.log(c.get()));
		}		 
	}
}
