package ca.selmetor.iit.cherryc.Common.FlexMulticlass;

import ca.selmetor.iit.cherryc.Common.Learn.CostFunc.ICostFunc;

import java.io.Serializable;

/**
 * Each bundle's own cost; maxCost is the bound given by the caller.
 */
public class BundleCoster implements ICostFunc<FlexMultiBundle>, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only maxCost() reads this. The per-bundle cost never does.
	 */
	double m_maxCost;

	public BundleCoster(double maxCost) {
		m_maxCost = maxCost;
	}

	@Override
	public double cost(FlexMultiBundle b) {
		// The cost is the bundle's own m_cost (1.0 unless given), whatever m_maxCost is.
		return b.cost();
	}

	@Override
	public double maxCost() {
		return m_maxCost;
	}
}
