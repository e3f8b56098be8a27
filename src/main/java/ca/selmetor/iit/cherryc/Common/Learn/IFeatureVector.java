/*
 * Operations common to every feature-vector type: iterating its feature/value pairs, combining it
 * with another vector, changing its values in place (log, exp, adding a constant), measuring its
 * size and L2 norm, and turning it into a dense form indexed by a Vocabulary.
 */
package ca.selmetor.iit.cherryc.Common.Learn;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;

/**
 * Interface for collections of features
 * 
 * 
 */

public interface IFeatureVector
{
	public abstract Iterable<Pair<Feature, Double>> vals();

	public abstract IFeatureVector sub(IFeatureVector fvo);

	public abstract double l2();

	/**
	 * Adds each value into the array slot that voc gives its feature.
	 */
	public abstract void appendToArray(double[] mGrad, Vocabulary<Feature> voc);

	public abstract int size();

	public abstract IFeatureVector copy();

	public abstract void scalarAdd(double dWeight);

	public abstract void logAppend(IFeatureVector mFv);

	public abstract FeatureMatrix outerProduct(IFeatureVector fvUnYVec);

	public abstract void exp();

	/**
	 * @return the value associated with feature <var>f</var>
	 */

	public abstract double val(Feature f);

	public abstract void append(IFeatureVector h2);

	public abstract ArrayRealFV arrayify(Vocabulary<Feature> voc);

	public abstract IFeatureVector add(IFeatureVector hrv);

	public abstract void log();

	/**
	 * HashRealFV applies log and then adds dWeight, changing itself and returning itself.
	 */
	public abstract IFeatureVector logAndScale(double dWeight);
}
