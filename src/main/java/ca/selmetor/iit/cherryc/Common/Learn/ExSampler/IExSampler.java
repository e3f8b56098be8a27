package ca.selmetor.iit.cherryc.Common.Learn.ExSampler;

/**
 * A re-iterable source of training examples whose count is known up front.
 */
public interface IExSampler<T> extends Iterable<T> {

	/**
	 * The number of examples that will be produced by this iterator.
	 */
	public int size();
}
