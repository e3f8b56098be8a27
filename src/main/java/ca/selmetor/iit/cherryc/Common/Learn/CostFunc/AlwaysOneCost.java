/*
 * Cost function that gives every element a cost of 1.0, so its maximum cost is also 1.0.
 */
package ca.selmetor.iit.cherryc.Common.Learn.CostFunc;

import java.io.Serializable;

public class AlwaysOneCost<T> implements ICostFunc<T>, Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public double cost(T l) {
		return 1.0;
	}
	@Override
	public double maxCost() {
		return 1.0;
	}
}
