/*
 * Trains a multiclass decoder with margin-based updates over shuffled training passes. After each
 * pass it scores the averaged weights on the dev set and saves them when the weight vector's
 * objective reaches a new minimum. It returns the best pass index and that objective.
 */
package ca.selmetor.iit.cherryc.Common.Multiclass;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class MultiPATrainer
{
	public static Pair<Integer, Double> train(IMultiDecoder multiDec, List<BaseMultiInstance> lTrain,
			List<BaseMultiInstance> lDev, int iPercepIt, String sModelOut)
	{
		// A fixed seed gives the same shuffle order on every run.
		Random rnd = new Random(0);
		double dMinSVMObj = Double.MAX_VALUE;
		int iBestIt = -1;
		for (int i = 0; i < iPercepIt; i++)
		{
			// Train:
			List<BaseMultiInstance> lTrainShuf = new ArrayList<BaseMultiInstance>(lTrain);
			Collections.shuffle(lTrainShuf, rnd);
			int iNumExamples = 0;
			int iNumErrors = 0;
			double dTotalLoss = 0;
			// Main training loop:
			for (BaseMultiInstance inst : lTrainShuf)
			{
				List<Pair<AnnotatedMultiInstance, Double>> lpad = multiDec.rank(inst);
				boolean bOneBestMatch = inst.labelEquals(lpad.get(0).fst);
				// A correct top label that beats the runner-up by more than 1 needs no update.
				// Example: 3.5 against 2.0 only ticks; 3.5 against 2.8 updates against the
				// runner-up. At least two labels are needed, since index 1 is read.
				if (bOneBestMatch && (lpad.get(0).snd - lpad.get(1).snd) > 1)
				{
					multiDec.weights().tick();
				} else
				{
					// Update:
					AnnotatedMultiInstance dGold = multiDec.getFeats(inst);
					AnnotatedMultiInstance dResp = lpad.get(0).fst;
					// When gold is on top but the margin is too small, the runner-up becomes the
					// competitor.
					if (bOneBestMatch)
					{
						dResp = lpad.get(1).fst;
					}
					IFeatureVector fvSub = dResp.fv().sub(dGold.fv());
					// Adds 1 plus the score of the competitor-minus-gold vector, not clamped at
					// zero, unlike the dev loss.
					dTotalLoss += 1 + multiDec.weights().score(fvSub);
					multiDec.weights().update(dGold.fv(), dResp.fv());
					iNumErrors++;
				}
				iNumExamples++;
				if ((iNumExamples % 1000) == 0)
				{
					System.err.printf("%s ", iNumExamples / 1000);
				}
			}
			System.err.printf("%s updates for %1.2f avg loss.%n", iNumErrors, dTotalLoss / iNumExamples);

			// Evaluate on dev set:
			int iTried = 0;
			int iRight = 0;
			double dLoss = 0;
			IMultiDecoder decAvg = multiDec.getAverage();
			for (BaseMultiInstance inst : lDev)
			{
				List<Pair<AnnotatedMultiInstance, Double>> lpad = decAvg.rank(inst);
				AnnotatedMultiInstance dResp = lpad.get(0).fst;
				if (dResp.labelEquals(inst))
				{
					iRight++;
					// A correct prediction measures its loss against the runner-up instead.
					dResp = lpad.get(1).fst;
				}

				AnnotatedMultiInstance dGold = decAvg.getFeats(inst);
				// A competitor that scores more than 1 below the gold vector adds 0 to the loss.
				dLoss += Math.max(0, 1 + decAvg.weights().score(dResp.fv().sub(dGold.fv())));
				iTried++;
			}

			double dNorm = decAvg.weights().squaredNorm();
			double dAccuracy = (double) iRight / (double) iTried;
			// Lower is treated as better when the best pass is chosen.
			double dObj = decAvg.weights().obj(iRight, iTried, dLoss);
			System.err.format("Iteration %s: accuracy: %1.4f, avg loss: %1.4f, norm: %1.4f, obj: %1.6f", i, dAccuracy,
					dLoss / (double) iTried, dNorm, dObj);
			System.err.println();
			// Strictly smaller, so the earliest pass wins a tie; only the weights are saved, not
			// the decoder.
			if (dObj < dMinSVMObj)
			{
				decAvg.weights().saveToFile(sModelOut);
				dMinSVMObj = dObj;
				iBestIt = i;
			}
		}
		// iBestIt stays -1 when iPercepIt is 0.
		return Pair.of(iBestIt, dMinSVMObj);
	}
}
