package ca.selmetor.iit.cherryc.DepParse;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.Point;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.PerceptronWV;
import ca.selmetor.iit.cherryc.Common.Parser.DepTree;
import ca.selmetor.iit.cherryc.Common.Parser.IDepParser;
import ca.selmetor.iit.cherryc.Common.Parser.PairFeatureExtractor;
import ca.selmetor.iit.cherryc.Common.Parser.ProjDepParser;
import ca.selmetor.iit.cherryc.Common.Parser.SOProjDepParser;
import ca.selmetor.iit.cherryc.Common.Parser.TripleFeatureExtractor;
import ca.selmetor.iit.cherryc.Common.Util.PairEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A structured perceptron dependency parser.
 * So far projective parsing is the only 
 * thing implemented.
 */
public class DependencyParser 
{
	/**
	 * Trains a parser and saves the weights to sModelOut.
	 * @param trainSet	The set of projective trees to train on
	 * @param trainFilter	The per-tree arc-filter lines ("mod:head,head..." tab-separated,
	 * 		  blank = no filter) for training
	 * @param devSet	The set of projective trees to validate on
	 * @param devFilter	The per-tree arc-filter lines ("mod:head,head..." tab-separated,
	 * 		  blank = no filter) for validation
	 * @param iOrder	1st or 2nd order parser. 2 selects the 
	 * 		  second order parser, anything else the first.
	 * @param sModelOut	Where to save the weights to
	 * @return	Accuracy of the best model found.
	 */
	public double train(Iterable<DepTree> trainSet, 
			Iterable<String> trainFilter,
			Iterable<DepTree> devSet,
			Iterable<String> devFilter,
			int iOrder, String sModelOut)
	{
		final int iPercepIt = 10;
		final int iKeepTopWords = 1800;
		PairFeatureExtractor pfex = 
			new PairFeatureExtractor(
					new FeatureFactory());
		int iDeleted = 
			pfex.buildValidWordlist(
					trainSet, iKeepTopWords);
		System.out.printf(
				"Pruned %s valid words%n", iDeleted);
		IDepParser parser;
		if (iOrder == 2) {
			TripleFeatureExtractor tfex = 
				new TripleFeatureExtractor(pfex, false);
			parser = new SOProjDepParser(
					new PerceptronWV(), tfex);
			System.out.println("Second order run");
		}
		else {
			parser = new ProjDepParser(
					new PerceptronWV(), pfex);
		}
		double dMaxAccuracy = 0;
		int iBestIt = -1;
		List<Pair<DepTree,String>> lTrain = 
			new ArrayList<Pair<DepTree,String>>();
		// Collect every training tree paired with its filter line.
		for (Pair<DepTree,String> ptrGold :
			new PairEnum<DepTree,String>(
					trainSet, trainFilter)) {
			lTrain.add(ptrGold);
		}
		// Fixed seed so the shuffle order, and so the saved model, is the same on every run.
		Random rnd = new Random(0);
		// Stop early once the best iteration is more than two iterations old.
		for (int i = 0; i < iPercepIt && i-iBestIt <= 2; i++) {
			int iNumExamples = 0;
			// Reshuffle each pass so the perceptron sees examples in a different order.
			Collections.shuffle(lTrain, rnd); 
			for (Pair<DepTree,String> ptrGold : lTrain) {
				
				DepTree trGold = ptrGold.fst;
				DepTree trResp = parser.parse(
						trGold.sentence(ptrGold.snd));
				// Only a wrong parse changes the weights; a correct one still ticks so averaging
				// counts every example.
				if (!trGold.equals(trResp)) {
					// Compute the input features for the gold
					// and response trees.
					HashRealFV fvGold = 
						parser.extractFeatures(
								trGold);
					HashRealFV fvResp = 
						parser.extractFeatures(
								trResp);
					// Perceptron step toward the gold features and away from the response
					// features.
					parser.weights().update(fvGold, fvResp);
				}
				else {
					parser.weights().tick();
				}
				++iNumExamples;
				if (iNumExamples%1000 == 0){
					System.out.printf("%s ", 
							iNumExamples/1000);
				}
			}
			System.out.println();	
			// Check the accuracy of the model on one iteration.
			int iTried = 0;
			int iRight = 0;
			// Evaluate with the averaged weights, which are also what gets saved below.
			IDepParser dpAvg = parser.getAverage();
			for (Pair<DepTree,String> ptrGold :
				new PairEnum<DepTree, String>(
						devSet,devFilter)) {

				DepTree trGold = ptrGold.fst;
				DepTree trResp = dpAvg.parse(
						trGold.sentence(ptrGold.snd));
				// fst is matching heads and snd is heads tried, summed over the dev set.
				Point rsp = trGold.countMatchingHeads(trResp, "");
				iRight += rsp.fst;
				iTried += rsp.snd;
			}
			// An empty dev set gives 0/0, which is NaN, and NaN never beats dMaxAccuracy so no
			// model is saved.
			double dAccuracy = ((double)iRight)/iTried;
			System.out.format(
					"Iteration %s: accuracy %1.4f%n", 
					i, dAccuracy);
			System.out.println();
			// Strictly greater, so a tie keeps the earlier model; if accuracy never exceeds 0,
			// nothing is written and iBestIt stays -1.
			if(dAccuracy > dMaxAccuracy) {
				dpAvg.weights().saveToFile(sModelOut);
				dMaxAccuracy = dAccuracy;
				iBestIt = i;
			}
		}
		System.out.format(
				"Best accuracy at iteration %s: %1.4f%n", 
				iBestIt, dMaxAccuracy);
		return dMaxAccuracy;
	}
}
