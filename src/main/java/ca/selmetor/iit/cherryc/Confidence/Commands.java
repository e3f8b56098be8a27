/*
 * Runs a cross-validated evaluation of a binary classifier over document files whose lines each
 * hold a label, a sentence id and feat:value pairs. TrainTestConfidence lists the doc_train files
 * and splits them into folds by the last character of their path. For each fold it hands the train
 * and test file lists to simpleClassifier, an SVM over independent lines, or to
 * sequenceClassifier, a ConfidenceTagger that tags whole sentences. Each returns one boolean per
 * test line in file order, which is lined up with instances re-read by collectBinaryInstances to
 * score accuracy, a majority baseline and micro precision/recall.
 */
package ca.selmetor.iit.cherryc.Confidence;

import ca.selmetor.iit.cherryc.Common.BinaryClass.BinaryDaleTrainer;
import ca.selmetor.iit.cherryc.Common.BinaryClass.BinaryInstance;
import ca.selmetor.iit.cherryc.Common.Collections.Counter;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.ArraySimpleWV;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.PassAggressWV;
import ca.selmetor.iit.cherryc.Common.Learn.PrimalDualWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.SimpleWV;
import ca.selmetor.iit.cherryc.Common.Math.MakeFolds;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Math.PrecRec;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class Commands {
	public static void TrainTestConfidence(String sType, String sDocDir, int iOrder, double dC, double dPosCost) {
		int iNumFolds = 10;
		// The fixed seed makes the shuffle and the SVM's example sampling repeat from run to run.
		Random r = new Random(3);
		List<String> lsDocs = new ArrayList<String>();
		File fDocDir = new File(sDocDir);
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith("doc_train");
			}
		};
		for (String sDoc : fDocDir.list(filter)) {
			lsDocs.add(new File(sDocDir, sDoc).getAbsolutePath());
		}
		// If the directory holds no doc_train file, get(0) throws here.
		System.err.printf("Training on %s docs, first doc is %s%n", lsDocs.size(), lsDocs.get(0));
		
		int iTotalNumRight = 0;
		int iTotalMajRight = 0;
		int iTotalNumGuessed = 0;
		PrecRec totalPR = new PrecRec();
		List<Double> ldAcc = new ArrayList<Double>();
		List<Double> ldMaj = new ArrayList<Double>();
		List<Double> ldF = new ArrayList<Double>();
		Collections.shuffle(lsDocs, r);
		// A document is tested in the fold whose number its path ends with, e.g. a path ending in
		// doc_train_7 is tested in fold 7 and used for training in every other fold; no dev split
		// is made.
		MakeFolds.ExampleBinner<String> binner = new MakeFolds.ExampleBinner<String>() {
			public boolean isTest(String t, int iCurFold) {
				return t.endsWith(Integer.toString(iCurFold));
			}
			public boolean isDev(String t, int iCurFold) {
				return false;
			}
		};
		
		Counter<Boolean> classCounter = new Counter<Boolean>();
		Set<Integer> allFeats = new HashSet<Integer>();
		// All documents are read here only to find the majority label for the baseline: bMaj is
		// true when more lines carry label "0" (read as true) than not, and a tie gives false.
		List<BinaryInstance> liTrain = collectBinaryInstances(lsDocs, allFeats);
		for (BinaryInstance inst : liTrain) {
			classCounter.increment(inst.y());
		}
		boolean bMaj = (classCounter.count(true) > classCounter.count(false));
		for (BinaryInstance inst : liTrain) {
			if (inst.y()) {
				inst.setCost(1.0);
			} else {
				inst.setCost(dPosCost);
			}
		}
		
		// Folds run from 1 to 9, so a document whose path ends in 0 or a non-digit is only ever
		// used for training.
		for (int iFold = 1; iFold < iNumFolds; ++iFold) {
			MakeFolds.Instance<String> fold = MakeFolds.make(lsDocs, iFold, binner);
			System.err.printf("Fold %d is %d train, %d dev, %d test.%n",
				iFold, fold.lTrain.size(), fold.lDev.size(), fold.lTest.size()
			);
			List<Boolean> lbTestClasses = null;
			if (sType.equals("simple")) {
				lbTestClasses = simpleClassifier(fold.lTrain, fold.lTest, dC, dPosCost, r);
			} else if (sType.equals("seq")) {
				lbTestClasses = sequenceClassifier(fold.lTrain, fold.lTest, dC, dPosCost, iOrder, r);
			} else {
				System.err.println("Didn't recognize type " + sType);
				System.exit(1);
			}
			int iNumRight = 0;
			int iMajRight = 0;
			int iNumGuessed = 0;
			
			PrecRec pr = new PrecRec();
			// Re-reads the test files in the same order the classifiers read them, so prediction i
			// belongs to line i, and test.index() is that line's position within this fold.
			List<BinaryInstance> liTest = collectBinaryInstances(fold.lTest, allFeats);
			Set<Integer> guessSet = new HashSet<Integer>();
			Set<Integer> goldSet = new HashSet<Integer>();
			int iIndex = 0;
			for (BinaryInstance test : liTest) {
				iNumGuessed++;
				boolean bGuess = lbTestClasses.get(iIndex++);
				if (bGuess == test.y()) {
					++iNumRight;
				}
				if (bMaj == test.y()) {
					++iMajRight;
				}
				if (bGuess) {
					guessSet.add(test.index());
				}
				if (test.y()) {
					goldSet.add(test.index());
				}
			}
			pr.addSet(goldSet, guessSet);
			// With an empty test fold iNumGuessed is 0 and these ratios print NaN.
			System.out.printf("Accuracy: %1.4f, MajAcc: %1.4f, Micro PrecRec: %s%n",
				(double)iNumRight / iNumGuessed,
				(double)iMajRight / iNumGuessed,
				pr.microScore()
			);
			ldAcc.add((double)iNumRight / iNumGuessed);
			ldMaj.add((double)iMajRight / iNumGuessed);
			ldF.add(pr.microScore().f1());
			iTotalMajRight += iMajRight;
			iTotalNumRight += iNumRight;
			iTotalNumGuessed += iNumGuessed;
			totalPR.addSet(goldSet, guessSet);
		}
		// Micro figures pool counts over folds, e.g. 90 right of 100 in one fold and 10 of 50 in
		// another give 100/150 = 0.6667, while the averages below weight folds equally, (0.9 +
		// 0.2) / 2 = 0.55.
		System.out.printf("Micro accuracy: %1.4f, MajAcc: %1.4f, PrecRec: %s%n", (double)iTotalNumRight / iTotalNumGuessed, (double)iTotalMajRight / iTotalNumGuessed, totalPR.microScore());
		System.out.printf("Average accuracy: %1.4f (%1.4f), MajAcc: %1.4f (%1.4f), F1: %1.4f (%1.4f)%n", 
			MathUtils.mean(ldAcc), MathUtils.stddev(ldAcc),
			MathUtils.mean(ldMaj), MathUtils.stddev(ldMaj),
			MathUtils.mean(ldF), MathUtils.stddev(ldF));
	}
	
	/**
	 * Trains a linear SVM through BinaryDaleTrainer, using one sampler as both its training and
	 * held-out source, then predicts true for each test line whose score is above zero.
	 */
	private static List<Boolean> simpleClassifier(List<String> lsTrain, List<String> lsTest, double dC, double dPosCost, Random r) {
		Set<Integer> allFeats = new HashSet<Integer>();
		List<BinaryInstance> liTrain = collectBinaryInstances(lsTrain, allFeats);
		List<BinaryInstance> liTest = collectBinaryInstances(lsTest, allFeats);
		// Training instances labelled false take dPosCost, as in TrainTestConfidence.
		for (BinaryInstance inst : liTrain)
			if (!inst.y()) inst.setCost(dPosCost);
		
		System.err.printf("Read in %d training examples with %d total features%n", liTrain.size(), allFeats.size());

		// Test features were collected too, so this covers every id in either split, e.g. ids {3,
		// 17, 40} give 41 slots; Collections.max throws if no feature was read.
		int iNumFeats = Collections.max(allFeats)+1;
		
		IExSampler<BinaryInstance> train = new ShuffleListExSampler<BinaryInstance>(liTrain, r);
		
		IWeightVector wv = null;
		File fTmp = null;
		try {
			// The model goes to a temporary file, is read back, and the file is deleted in finally
			// either way; an IOException ends the process with status 2.
			fTmp = File.createTempFile("binConf", "model");
			BinaryDaleTrainer.train(PrimalDualWeightVector.SVM(dC, iNumFeats), train, train, false, fTmp.getAbsolutePath());
			wv = new ArraySimpleWV(fTmp.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(2);
		} finally {
			if (fTmp != null) {
				fTmp.delete();
			}
		}
		List<Boolean> lbResults = new ArrayList<Boolean>();
		for (BinaryInstance test : liTest) {
			boolean bGuess = wv.score(test.fv()) > 0;
			lbResults.add(bGuess);
		}
		return lbResults;
	}
	
	private static List<Boolean> sequenceClassifier(List<String> lsTrain, List<String> lsTest, double dC, double dPosCost, int order, Random r) {
		IWeightVector wv = null;
		File fTmp = null;
		try {
			fTmp = File.createTempFile("seqConf", "model");
			ConfidenceTagger ctTrain = new ConfidenceTagger(lsTrain, order);
			PassAggressWV pwv = new PassAggressWV();
			ctTrain.trainPA(pwv, fTmp.getAbsolutePath());
			wv = new SimpleWV(fTmp.getAbsolutePath(), new FeatureFactory());
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(2);
		} finally {
			if (fTmp != null) {
				fTmp.delete();
				// PassAggressTrainer also writes the tagger beside the model.
				new File(fTmp.getAbsolutePath() + ".obj").delete();
			}
		}
		ConfidenceTagger ctTest = new ConfidenceTagger(lsTest, order);
		return ctTest.test(wv);
	}
	
	/**
	 * Each line becomes one instance: token 0 is the label, with "0" meaning true, token 1 is
	 * skipped, and the rest are feat:value pairs whose colons become spaces before ArrayRealFV
	 * gets them. The index is the line's position across all of lsDocs, and every feature id lands
	 * in allFeats.
	 */
	private static List<BinaryInstance> collectBinaryInstances(List<String> lsDocs, Set<Integer> allFeats) {
		List<BinaryInstance> lInsts = new ArrayList<BinaryInstance>();
		for (String sFile : lsDocs) {
			for (String sLine : new FileEnum(sFile)) {
				List<String> lsToks = Arrays.asList(sLine.split(" "));
				boolean bClass = lsToks.get(0).equals("0");
				ArrayRealFV vec = new ArrayRealFV(
						TokUtils.appendTokens(lsToks.subList(2, lsToks.size()), " ").replace(':', ' '));
				for (int iFeat : vec.feats()) {
					allFeats.add(iFeat);
				}
				lInsts.add(new BinaryInstance(vec, bClass, 1.0, lInsts.size())); 
			}
		}
		return lInsts;
	}
}
