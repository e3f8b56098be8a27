/*
 * Passive-aggressive update: the step size tau is the loss minus the current score of
 * gold-minus-response, divided by that difference's squared L2 norm and capped at 1000. Each
 * feature in the difference then moves by its value times tau.
 */
package ca.selmetor.iit.cherryc.Common.Learn;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;

public class PassAggressWV extends PerceptronWV
{

	private static final long serialVersionUID = 1L;

	@Override
	public void update(IFeatureVector fvGold, IFeatureVector fvResp)
	{
		update(fvGold, fvResp, 1.0);
	}

	public void update(IFeatureVector fvGold, IFeatureVector fvResp,
			double dLoss)
	{
		HashRealFV fvDiff = (HashRealFV) fvGold.sub(fvResp);
		double dTau =
				Math.min(1000.0,
						(dLoss + -score(fvDiff)) / Math.pow(fvDiff.l2(), 2));
		// Incremented before the loop, so every change from this call is recorded under the same
		// iteration number.
		iNumIt++;
		for (Pair<Feature, Double> pdf : fvDiff.vals())
		{
			double dUpdate = pdf.snd * dTau;
			WeightInfo winfo = getOrMakeWeightInfo(pdf.fst);
			winfo.update(iNumIt, dUpdate);
		}
	}

	@Override
	public double obj(int iRight, double iTried, double dLoss)
	{
		// Just report the average loss
		return dLoss / iTried;
	}
}
