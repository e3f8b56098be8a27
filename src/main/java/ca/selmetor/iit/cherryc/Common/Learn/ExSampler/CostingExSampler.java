package ca.selmetor.iit.cherryc.Common.Learn.ExSampler;

import ca.selmetor.iit.cherryc.Common.Learn.CostFunc.ICostFunc;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Implements cost-proportionate example sampling.
 */
public class CostingExSampler<T> implements IExSampler<T> {

	ShuffleListExSampler<T> m_list;
	
	/**
	 * Sample the lists such that instances of 'class' {@code i} are kept
	 * with probability {@code factors[i] / Z}, where Z is the maximum of
	 * the entries in the array of {@code factors}.
	 */
	public CostingExSampler(List<List<T>> lists, Random rand, double[] factors) {
		List<T> data = new ArrayList<T>();
		int[] counts = new int[factors.length];
		// Each keep probability is factors[i] / max, so the largest factor keeps its whole list;
		// e.g. factors {1, 4} keep 25% and 100%.
		double dZ = MathUtils.max(factors);
		for (int i = 0; i < lists.size(); i++) {
			for (T t : lists.get(i)) {
				double r = rand.nextDouble();
				// Strict less-than: a factor of zero never keeps anything, and the largest factor
				// always keeps, as nextDouble is below 1.
				if (r < factors[i] / dZ) {
					data.add(t);
					counts[i]++;
				}
			}
		}
		m_list = new ShuffleListExSampler<T>(data, rand);
		System.err.printf("Sampling %s examples.", size());
		for (int i = 0; i < lists.size(); i++) {
			// Prints each list's share of the kept examples; with nothing kept this divides by
			// zero and prints NaN.
			System.err.printf(" %s: %1.4f;", i, (double)counts[i]/size());
		}
		System.err.println();
	}
	
	/**
	 * Sample the input such that each instance {@code t} is kept with
	 * probability {@code cost(t) / max cost}.
	 */
	public CostingExSampler(Iterable<T> examples, ICostFunc<T> cost, Random rand) {
		List<T> data = new ArrayList<T>();
		int iSeen = 0;
		int iCouldReject = 0;
		double dZ = cost.maxCost();
		for (T t : examples) {
			double r = rand.nextDouble();
			// With dZ as the largest cost, an element at the max cost is always kept.
			if (r <= cost.cost(t) / dZ) { // keep it!
				data.add(t);
			}
			
			// Counts only examples whose keep probability is below one, so the reported ratio
			// ignores guaranteed keeps.
			if (cost.cost(t) < dZ)
				iCouldReject++;
			
			iSeen++;
		}
		
		m_list = new ShuffleListExSampler<T>(data, rand);
		
		System.err.printf("Saw %s examples, kept %s, kept 1 in %s%n", 
				iSeen, 
				m_list.size(),
				(int)(1.0 / (1.0 - (double)(iSeen - m_list.size()) 
						/ iCouldReject))); 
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
