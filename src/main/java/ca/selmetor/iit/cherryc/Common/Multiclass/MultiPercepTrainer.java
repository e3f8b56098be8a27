/*
 * Runs perceptron training. Each pass decodes the shuffled training instances with the current
 * weights and, on a wrong label, updates toward the gold vector and away from the prediction;
 * correct predictions call tick. After each pass the averaged decoder is scored by dev-set
 * accuracy. The best decoder so far is saved as weights plus the serialized decoder, and the best
 * pass and its accuracy are returned.
 */
package ca.selmetor.iit.cherryc.Common.Multiclass;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class MultiPercepTrainer
{
	public static Pair<Integer, Double> train(IMultiDecoder multiDec, List<BaseMultiInstance> lTrain,
			List<BaseMultiInstance> lDev, int iPercepIt, String sModelOut)
	{
		Random rnd = new Random(0);
		double dMaxAccuracy = 0;
		int iBestIt = -1;
		for (int i = 0; i < iPercepIt; i++)
		{
			// Train:
			List<BaseMultiInstance> lTrainShuf = new ArrayList<BaseMultiInstance>(lTrain);
			Collections.shuffle(lTrainShuf, rnd);
			int iNumExamples = 0;
			int iNumErrors = 0;
			// Main training loop:
			for (BaseMultiInstance inst : lTrainShuf)
			{
				AnnotatedMultiInstance dResp = multiDec.decode(inst);
				if (!inst.labelEquals(dResp))
				{
					// Update:
					AnnotatedMultiInstance dGold = multiDec.getFeats(inst);
					multiDec.weights().update(dGold.fv(), dResp.fv());
					iNumErrors++;
				} else
				{
					multiDec.weights().tick();
				}
				iNumExamples++;
				if ((iNumExamples % 1000) == 0)
				{
					System.err.printf("%s ", iNumExamples / 1000);
				}
			}
			// Prints the number of updates made in this pass.
			System.err.println(iNumErrors);

			// Evaluate on dev set:
			int iTried = 0;
			int iRight = 0;
			IMultiDecoder decAvg = multiDec.getAverage();
			for (BaseMultiInstance inst : lDev)
			{
				AnnotatedMultiInstance dResp = decAvg.decode(inst);
				if (dResp.labelEquals(inst))
				{
					iRight++;
				}
				iTried++;
			}
			// An empty dev list gives 0/0, which is NaN and never counts as a new best.
			double dAccuracy = (double) iRight / (double) iTried;
			System.err.format("Iteration %s: accuracy %1.4f", i, dAccuracy);
			System.err.println();
			// The best starts at 0, so a pass with zero dev accuracy is never saved, and iBestIt
			// can stay -1.
			if (dAccuracy > dMaxAccuracy)
			{
				decAvg.weights().saveToFile(sModelOut);
				decAvg.save(sModelOut + ".obj");
				dMaxAccuracy = dAccuracy;
				iBestIt = i;
			}
		}
		return Pair.of(iBestIt, dMaxAccuracy);
	}
}
