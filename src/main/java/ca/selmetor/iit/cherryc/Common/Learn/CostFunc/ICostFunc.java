/*
 * Contract for a per-element cost plus an upper bound that callers can divide costs by.
 */
package ca.selmetor.iit.cherryc.Common.Learn.CostFunc;

public interface ICostFunc<T> {
	double cost(T elm);
	double maxCost();
}
