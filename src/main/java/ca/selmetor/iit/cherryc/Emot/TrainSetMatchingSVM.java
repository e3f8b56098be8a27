/*
 * Trains tagger weights with a cost-augmented perceptron-style update. For each gold derivation,
 * it tags the input and updates the weights toward gold when the gold score does not beat the
 * response score plus its loss. After each pass, the averaged tagger is evaluated on the same
 * examples, and the weights with the lowest objective so far are saved to sModelOut.
 */
package ca.selmetor.iit.cherryc.Emot;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Tagger.DPTagger;
import ca.selmetor.iit.cherryc.Common.Tagger.Derivation;

public class TrainSetMatchingSVM {

/**
 * Returns the best iteration and its objective, or -1 and Double.MAX_VALUE if no pass improved on
 * the initial value.
 */
public static Pair<Integer,Double> train( 
			DPTagger tagger,
			EmotTagFeatureExtractor tfex,
			IExSampler<Derivation> lTrainShuf, 
			int iPercepIt,
			String sModelOut) {
	final IWeightVector weights = tagger.weights();
	double dBestObj = Double.MAX_VALUE;
	int iBestIt = -1;
	DPTagger dptAvg = null;
	
	// Baseline evaluation before any update, logged as iteration -1.
	evaluate(-1, tagger, lTrainShuf, weights, tfex);
	// Stops early once ten passes in a row fail to improve. For example, if the best pass was 2,
	// training ends after pass 12.
	for (int i=0; i < iPercepIt && i - iBestIt <= 10; i++)
	{
		long start = System.currentTimeMillis();
		int iNumExamples=0;
		int iNumErrors = 0;
		double dTotalLoss = 0;
		
		for (final Derivation dGold : lTrainShuf)
		{
			final IFeatureVector fvGold   = tagger.extractFeatures(dGold);
			final double dGoldScore = weights.score(fvGold);
			// The gold derivation must be set before calcLoss, so the loss is per-token against
			// dGold.
			tfex.setGoldDerivation(dGold);
			final Derivation dResp = tagger.tag(dGold.input());
			final double dScore  = weights.score(tagger.extractFeatures(dResp));
			final double dCost = tfex.calcLoss(dResp);
			
			// The margin holds when the gold score is at least the response score plus the cost.
			// For example, gold 5, response 4 and cost 0.5 only tick the weights.
			if (dGoldScore >= (dScore + dCost))
			{
				weights.tick();
			}
			else
			{
				IFeatureVector fvResp = tagger.extractFeatures(dResp);
				// Adds this example's hinge amount, the cost plus the response's score margin over
				// gold.
				dTotalLoss += dCost + weights.score(fvResp.sub(fvGold));
				weights.update(fvGold, fvResp);
				iNumErrors++;
			}
			iNumExamples++;
			if (iNumExamples % 1000 == 0)
				System.err.printf("%s ", iNumExamples/1000);
		}
		long end = System.currentTimeMillis();
		double dObj = weights.obj(iNumExamples-iNumErrors, iNumExamples,dTotalLoss); 
		System.err.printf(": %s updates in %1.1f (%1.1f avg loss, obj: %1.4f objective) : ",
				iNumErrors, (end-start)/1000.0, dTotalLoss/iNumExamples, dObj);
		
	
		// The averaged weights are evaluated and saved, not the raw weights being updated.
		dptAvg = tagger.getAverage();
		dObj = evaluate(i, dptAvg, lTrainShuf, dptAvg.weights(), tfex);
		if (dObj < dBestObj)
		{
			dBestObj = dObj;
			iBestIt = i;
			dptAvg.weights().saveToFile(sModelOut);
		}
	}
	System.err.format("Best iteration %s: obj: %1.4f%n", iBestIt, dBestObj);
	return Pair.of(iBestIt, dBestObj);
}

private static double evaluate(int it, DPTagger tagger, IExSampler<Derivation> lTrainShuf,  
		final IWeightVector weights, EmotTagFeatureExtractor tfex) {
	int iNumExamples=0;
	int iNumErrors = 0;
	double dTotalLoss = 0;
	
	for (final Derivation dGold : lTrainShuf)
	{
		final IFeatureVector fvGold   = tagger.extractFeatures(dGold);
		final double dGoldScore = weights.score(fvGold);
		tfex.setGoldDerivation(dGold);
		final Derivation dResp = tagger.tag(dGold.input());
		final double dScore  = weights.score(tagger.extractFeatures(dResp));
		final double dCost = tfex.calcLoss(dResp);
		
		if (dGoldScore >= (dScore + dCost))
		{
		}
		else
		{
			// Only margin violations add loss, clamped at zero.
			dTotalLoss += Math.max(0,dCost + dScore-dGoldScore);
			iNumErrors++;
		}
		iNumExamples++;
		if (iNumExamples % 1000 == 0)
			System.err.printf("%s ", iNumExamples/1000);
	}
	double dObj = weights.obj(iNumExamples-iNumErrors, iNumExamples,dTotalLoss); 
	System.err.format("iteration %s: %1.2f avg loss, %1.2f norm, obj: %1.4f%n", it, dTotalLoss/iNumExamples, weights.squaredNorm(), dObj);
	return dObj;
}

}
