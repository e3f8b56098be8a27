/*
 * Contract for objects that report an integer position, which is used to look up per-index values.
 */
package ca.selmetor.iit.cherryc.Common.Learn.CostFunc;

public interface IIndexed {
	int index();
}
