/*
 * Trains weights one example at a time by solving a small SVM. The gold vector and each k-best
 * candidate are put in a FlexMultiBundle and passed to FlexMultiSVM; the weights it returns are
 * folded in feature by feature through inherited WeightInfo records. averageView reads the
 * accumulated weights through PerceptronAvgWV. The two-vector update throws, so callers must use
 * the list form.
 */
package ca.selmetor.iit.cherryc.Common.Learn;

import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.FlexMulticlass.FlexMultiBundle;
import ca.selmetor.iit.cherryc.Common.FlexMulticlass.FlexMultiSVM;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.ListExSampler;

import java.util.Arrays;
import java.util.List;

public class NbestMiraWV extends PerceptronWV
{

	private static final long serialVersionUID = 1L;

	FlexMultiSVM svm;

	double m_c;

	public NbestMiraWV(double c, double eps)
	{
		super();
		svm = new FlexMultiSVM(c, eps);
		m_c = c;
	}

	@Override
	public void update(IFeatureVector fvGold, IFeatureVector fvResp)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public double obj(int iRight, double iTried, double dLoss)
	{
		// Just report the average loss, defined how we like
		return dLoss / iTried;
	}

	public void update(IFeatureVector fvGold, List<IFeatureVector> kbestFeats,
			List<Double> ldLosses)
	{
		/*
		 * Step 1: build a bundle
		 */

		// Add in the gold score here
		Vocabulary<Feature> voc = new Vocabulary<Feature>();
		// One vocabulary is shared by the gold vector and every candidate, so index i in the SVM
		// weights maps back to the feature voc.lookup(i).
		ArrayRealFV fvaGold = fvGold.arrayify(voc);

		final double goldScore = score(fvGold);

		FlexMultiBundle bundle = new FlexMultiBundle(0);
		bundle.addItem(fvaGold, 0);

		assert kbestFeats.size() == ldLosses.size();

		for (int i = 0; i < kbestFeats.size(); i++)
		{
			IFeatureVector fv = kbestFeats.get(i);
			// Candidate value is its loss plus its score margin over gold: loss 1.0, candidate
			// score 2.5 and gold score 3.0 give 0.5.
			double dHVal = ldLosses.get(i) + score(fv) - goldScore;
			bundle.addItem(fv.arrayify(voc), dHVal);
		}

		/*
		 * Step 2: train an SVM on the bundle and fold its weights in
		 */

		PrimalDualWeightVector w = PrimalDualWeightVector.SVM(m_c, voc.size());

		svm.train(w, new ListExSampler<FlexMultiBundle>(Arrays.asList(bundle)));

		// Counted before the weights are folded in, so every update in this call is recorded under
		// the new iteration number.
		iNumIt++; // record this 'iteration'

		for (int i = 0; i < w.size(); i++)
		{
			Feature f = voc.lookup(i);
			WeightInfo winfo = getOrMakeWeightInfo(f);
			winfo.update(iNumIt, w.weight(i));
		}

	}

	public IWeightVector averageView()
	{
		return new PerceptronAvgWV(this);
	}
}
