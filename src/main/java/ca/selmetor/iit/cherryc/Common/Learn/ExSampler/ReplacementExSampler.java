/*
 * Draws examples with replacement from several lists. Each draw picks a list through a cumulative
 * probability table and then a uniformly random element of that list. An iteration yields as many
 * draws as the lists hold in total, and every call to iterator starts a fresh draw count. The
 * plain constructor weights each list by its size; the factor constructor first runs the plain
 * one, then reweights each list by its size times its factor and prints each list's share to
 * standard error.
 */
package ca.selmetor.iit.cherryc.Common.Learn.ExSampler;

import ca.selmetor.iit.cherryc.Common.Math.MathUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Always returns the same number of examples: the sum of the sizes of the lists.
 */
public class ReplacementExSampler<T> implements IExSampler<T> {

	List<List<T>> m_lists;
	/**
	 * Non-decreasing cumulative probabilities: entry i is the chance that a draw picks list i or a
	 * lower one, so the last entry reaches 1.
	 */
	double[] m_classProbs;
	Random m_rand;
	/**
	 * Number of draws per iteration, which is the total element count; the factor constructor
	 * leaves it unchanged.
	 */
	int m_iToSample;
	
	public ReplacementExSampler(List<List<T>> lists, Random rand) {
		m_lists = lists;
		m_rand = rand;
		int denom = 0;
		for (List<T> l : lists) {
			denom += l.size();
		}
		m_classProbs = new double[m_lists.size()];
		// Cumulative probability of each list, proportional to its size.
		int iTotal = 0;
		int i = 0;
		for (List<T> l : lists) {
			iTotal += l.size();
			// E.g. lists of sizes 2, 3 and 5 give the entries 0.2, 0.5 and 1.0.
			m_classProbs[i] = (double)iTotal / denom;
			i++;
		}
		m_iToSample = denom;
	}
	
	public ReplacementExSampler(List<List<T>> lists, Random rand, double[] factors) {
		this(lists, rand);
		assert lists.size() == factors.length;
		double dNewDenom = 0.0;
		for (int i = 0; i < m_lists.size(); i++)
			dNewDenom += m_lists.get(i).size() * factors[i];
		
		double dTotal = 0.0;
		for (int i = 0; i < m_lists.size(); i++) {
			// A list's share is its cumulative entry minus the previous one; e.g. sizes 2 and 3
			// with factors 3 and 1 give weights 6 and 3, so the entries are 6/9 and 1.0 and the
			// printed shares are 0.6667 and 0.3333.
			double dCulmToNow = dTotal / dNewDenom;
			dTotal += m_lists.get(i).size() * factors[i];
			m_classProbs[i] = dTotal / dNewDenom;
			System.err.printf("Prob of %s : %1.6f%n", 
					i,
					m_classProbs[i] - dCulmToNow);
		}
		assert MathUtils.almostEqual(m_classProbs[m_classProbs.length-1], 1.0);
	}
	@Override
	public Iterator<T> iterator() {
		return new ReplacementIterator();
	}
	
	class ReplacementIterator implements Iterator<T> {
		int iSampled = 0;
		
		@Override
		public boolean hasNext() {
			if (iSampled < m_iToSample)
				return true;
			else
				return false;
		}

		@Override
		public T next() {
			iSampled++;
			double dRand = m_rand.nextDouble();
			// Picks the first list whose cumulative entry is at least the draw; with entries 0.2,
			// 0.5 and 1.0, a draw of 0.35 picks list 1.
			for (int i = 0; i < m_lists.size(); i++) {
				if (dRand <= m_classProbs[i]) {
					List<T> l = m_lists.get(i);
					return l.get(m_rand.nextInt(l.size()));
				}
			}
			assert false;
			// Draws from the final list when the draw exceeds every entry.
			List<T> l = m_lists.get(m_lists.size() -1);
			return l.get(m_rand.nextInt(l.size()));
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	@Override
	public int size() {
		return m_iToSample;
	}
}
