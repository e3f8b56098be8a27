/*
 * Gives each example the cost stored at its index in the list, so index 2 in [1.0, 0.5, 3.0] costs
 * 3.0, and maxCost is the largest entry. An out-of-range index fails the assertion or, with
 * assertions off, List.get.
 */
package ca.selmetor.iit.cherryc.Piecewise;

import ca.selmetor.iit.cherryc.Common.Learn.CostFunc.ICostFunc;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class PieceIndexCost implements ICostFunc<PieceExample> {
	List<Double> m_costs = new ArrayList<Double>();
	
	public PieceIndexCost(List<Double> costs) {
		m_costs = costs;
	}

	@Override
	public double cost(PieceExample f) {
		assert(f.index() >= 0 && f.index() < m_costs.size());
		return m_costs.get(f.index());
	}

	@Override
	public double maxCost() {
		return MathUtils.max(m_costs);
	}
}
