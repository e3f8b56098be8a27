/*
 * Declares what the trainers call: scoring and ranking labels for an instance, building the
 * gold-label vector, averaging the weights into a new decoder, and saving it.
 */
package ca.selmetor.iit.cherryc.Common.Multiclass;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;

import java.util.List;

public interface IMultiDecoder
{

	public IWeightVector weights();

	public AnnotatedMultiInstance decode(BaseMultiInstance inst);

	public List<Pair<AnnotatedMultiInstance, Double>> rank(BaseMultiInstance inst);

	public AnnotatedMultiInstance getFeats(BaseMultiInstance inst);

	public IMultiDecoder getAverage();

	public void save(String sFileOut);
}
