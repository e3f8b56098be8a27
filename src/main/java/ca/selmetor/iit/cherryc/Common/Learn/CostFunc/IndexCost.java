/*
 * Looks up each element's cost in a list at the element's own index, and reports the largest entry
 * of that list as the maximum cost.
 */
package ca.selmetor.iit.cherryc.Common.Learn.CostFunc;

import ca.selmetor.iit.cherryc.Common.Math.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class IndexCost<T extends IIndexed> implements ICostFunc<T> {

	// Index => cost
	List<Double> m_costs = new ArrayList<Double>();
	
	public IndexCost(List<Double> costs) {
		m_costs = costs;
	}
	
	@Override
	public double cost(T f) {
		assert f.index() >= 0 && f.index() < m_costs.size();
		// The index must lie inside the cost list; e.g. with costs [0.5, 2.0], an element of index
		// 1 costs 2.0.
		return m_costs.get(f.index());
	}

	@Override
	public double maxCost() {
		return MathUtils.max(m_costs);
	}

}
