package ca.selmetor.iit.cherryc.Common.Learn;

import ca.selmetor.iit.cherryc.Common.FlexMulticlass.FlexMultiBundle;
import ca.selmetor.iit.cherryc.Common.FlexMulticlass.FlexMultiSVM;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.ListExSampler;

import java.util.Arrays;
import java.util.List;

/**
 * The dense twin of NbestMiraWV: each n-best update trains an SVM on a single bundle and folds
 * its weights into the averaged perceptron weights. The two-argument update always throws.
 */
public class ArrayNbestMiraWV extends ArrayPerceptronWV
{
	private static final long serialVersionUID = 1L;

	FlexMultiSVM svm;

	double m_c;

	public ArrayNbestMiraWV(int iSize, double c, double eps) {
		super(iSize);
		svm = new FlexMultiSVM(c, eps);
		m_c = c;
	}

	/**
	 * Loads the "size, numIt, index weight total" file that saveWeightsAndTotalsToFile writes.
	 */
	public ArrayNbestMiraWV(String sModelFile, double c, double eps) {
		super(sModelFile);
		svm = new FlexMultiSVM(c, eps);
		m_c = c;
	}

	@Override
	public void update(IFeatureVector fvGold, IFeatureVector fvResp) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double obj(int iRight, double iTried, double dLoss) {
		// The objective is just the average loss, with no norm term.
		return dLoss / iTried;
	}

	public void update(ArrayRealFV fvGold, List<? extends IFeatureVector> kbestFeats,
			List<Double> ldLosses) {
		assert kbestFeats.size() == ldLosses.size();
		// The gold score uses the weights as they stand before this update.
		final double dGoldScore = score(fvGold);

		// The gold item comes first with value 0; each candidate gets its loss plus how far it
		// outscores the gold.
		FlexMultiBundle bundle = new FlexMultiBundle(0);
		bundle.addItem(fvGold, 0);
		for (int i = 0; i < kbestFeats.size(); i++) {
			// Each candidate must be an ArrayRealFV, or the cast throws ClassCastException.
			ArrayRealFV fv = (ArrayRealFV)kbestFeats.get(i);
			// For example, loss 1 with candidate score 5 and gold score 3 gives 1 + 5 - 3 = 3.
			bundle.addItem(fv, ldLosses.get(i) + score(fv) - dGoldScore);
		}

		// A fresh zero vector each call, as train requires. Its trained weights are the change to
		// fold in.
		PrimalDualWeightVector w = PrimalDualWeightVector.SVM(m_c, size());
		svm.train(w, new ListExSampler<FlexMultiBundle>(Arrays.asList(bundle)));

		// Advanced before folding, so every weight update below is stamped with this iteration.
		m_numIt++;
		for (int i = 0; i < size(); i++) {
			double dDelta = w.weight(i);
			if (dDelta != 0) {
				// Only non-zero changes touch a weight, so untouched weights keep their lazy
				// totals.
				update(i, m_numIt, dDelta);
			}
		}
	}
}
