package ca.selmetor.iit.cherryc.SMT;

import static ca.selmetor.iit.cherryc.Common.Math.MathUtils.almostEqual;

import ca.selmetor.iit.cherryc.Common.BinaryClass.BinaryDaleTrainer;
import ca.selmetor.iit.cherryc.Common.BinaryClass.BinaryInstance;
import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.FlexMulticlass.BundleCoster;
import ca.selmetor.iit.cherryc.Common.FlexMulticlass.FlexMultiBundle;
import ca.selmetor.iit.cherryc.Common.FlexMulticlass.FlexMultiSVM;
import ca.selmetor.iit.cherryc.Common.IO.ItWriter;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayNbestMiraWV;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.ArraySimpleWV;
import ca.selmetor.iit.cherryc.Common.Learn.CostFunc.AlwaysOneCost;
import ca.selmetor.iit.cherryc.Common.Learn.CostFunc.ICostFunc;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.ListExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.PrimalDualWeightVector;

import cc.mallet.optimize.LimitedMemoryBFGS;
import cc.mallet.optimize.Optimizable;
import cc.mallet.optimize.OptimizationException;
import cc.mallet.optimize.Optimizer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The n-best counterpart of SMTMiraLatticeTrain: tunes the weights of a translation model on
 * fixed n-best lists, one Bundle per source sentence, with MIRA, a structured SVM, pairwise
 * ranking (PRO) or expected linear gain.
 */
public class SMTMiraNBestTrain {

	/**
	 * When set, the gold of each bundle is the hope hypothesis (highest model score plus gain)
	 * instead of the pure oracle (highest gain).
	 */
	public static boolean HOPE = false;

	/**
	 * SVM training methods: cutting plane with the oracle or the hope hypothesis as gold, or one
	 * solve with every hypothesis as a constraint.
	 */
	public enum SvmMeth {
		cut,
		hopeCut,
		full
	}

	/**
	 * The binary learner PRO trains on the sampled pairs: a linear SVM or a logistic regression
	 * fitted with L-BFGS. For both, reg weighs the L2 penalty against the summed pair losses
	 * (the SVM's C is 1/reg).
	 */
	public enum ProMeth {
		svm,
		maxent
	}

	/**
	 * One source sentence's n-best list. Each item holds its features, gain (sentence BLEU),
	 * BLEU match statistics and target string; makeLosses turns gains into costs relative to the
	 * best gain. Items can be copied into other feature blocks (clusters) with dupeItems.
	 */
	public static class Bundle {
		private final int m_index;
		private final BleuMatcher m_ref;
		private final List<ArrayRealFV> m_feats = new ArrayList<ArrayRealFV>();
		private final List<Double> m_gains = new ArrayList<Double>();
		private final List<int[]> m_matches = new ArrayList<int[]>();
		private final List<String> m_tgts = new ArrayList<String>();
		private final List<Integer> m_clusters = new ArrayList<Integer>();
		private final List<Double> m_costs = new ArrayList<Double>();
		/**
		 * setMaxGain must precede makeLosses: with this starting value every cost would be
		 * -infinity.
		 */
		private double m_maxGain = Double.NEGATIVE_INFINITY;

		public Bundle(int iIndex, BleuMatcher ref) {
			m_index = iIndex;
			m_ref = ref;
		}

		public void addItem(IFeatureVector fv, double dGain, int[] rgiMatches, String sTgt) {
			m_feats.add((ArrayRealFV) fv);
			m_gains.add(dGain);
			m_matches.add(rgiMatches);
			m_tgts.add(sTgt);
			// New items start in cluster 0, the block that dupeItems copies.
			m_clusters.add(0);
		}

		public void setMaxGain(double dMaxGain) {
			m_maxGain = dMaxGain;
		}

		/**
		 * Sets each item's cost to the max gain minus its gain, so the best item costs 0.
		 */
		public void makeLosses() {
			m_costs.clear();
			for (double dGain : m_gains) {
				m_costs.add(m_maxGain - dGain);
			}
		}

		public int size() { return m_feats.size(); }
		public int index() { return m_index; }
		public int shortestLen() { return m_ref.shortestLen(); }
		public int reflen(int iLen) { return m_ref.closestRefLen(iLen); }

		public IFeatureVector getFeatures(int i) { return m_feats.get(i); }
		public int[] getMatches(int i) { return m_matches.get(i); }
		public String getTarget(int i) { return m_tgts.get(i); }
		public double getGain(int i) { return m_gains.get(i); }
		public int getCluster(int i) { return m_clusters.get(i); }

		public double getCost(int i) {
			// Costs count as current only while there is one per item; items added after
			// makeLosses make them stale.
			if (m_costs.size() != m_feats.size()) {
				throw new IllegalStateException("Bundle " + m_index + ": call makeLosses before using costs");
			}
			return m_costs.get(i);
		}

		/** The item with the highest model score. */
		public int maxModel(IWeightVector w) {
			// An empty bundle yields 0. On ties the earliest item wins.
			int iMax = 0;
			double dMax = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < size(); i++) {
				double dScore = w.score(m_feats.get(i));
				if (dScore > dMax) { dMax = dScore; iMax = i; }
			}
			return iMax;
		}

		/**
		 * The gold item: the lowest cost, ties broken by model score; with HOPE, the highest
		 * model score minus cost.
		 */
		public int findGold(IWeightVector w) {
			// An empty bundle yields -1.
			int iGold = -1;
			double dGoldCost = 0, dGoldScore = 0;
			for (int i = 0; i < size(); i++) {
				double dCost = getCost(i);
				double dScore = w.score(m_feats.get(i));
				boolean bBetter;
				if (iGold < 0) {
					bBetter = true;
				} else if (HOPE) {
					bBetter = dScore - dCost > dGoldScore - dGoldCost;
				} else if (almostEqual(dCost, dGoldCost)) {
					bBetter = dScore > dGoldScore;
				} else {
					bBetter = dCost < dGoldCost;
				}
				if (bBetter) { iGold = i; dGoldCost = dCost; dGoldScore = dScore; }
			}
			return iGold;
		}

		/** The most violating item: the highest cost plus model score. */
		public int findMaxLoss(IWeightVector w) {
			int iMax = 0;
			double dMax = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < size(); i++) {
				double dVal = getCost(i) + w.score(m_feats.get(i));
				if (dVal > dMax) { dMax = dVal; iMax = i; }
			}
			return iMax;
		}

		/**
		 * Structured hinge loss against the gold: the largest cost (relative to the gold's)
		 * plus model score, minus the gold's model score. Never negative.
		 */
		public double calcLoss(IWeightVector w) {
			int iGold = findGold(w);
			int iMax = findMaxLoss(w);
			double dLoss = getCost(iMax) - getCost(iGold) + w.score(m_feats.get(iMax)) - w.score(m_feats.get(iGold));
			return Math.max(0.0, dLoss);
		}

		/** Adds the source features to every item. */
		public void addSourceFeats(ArrayRealFV fvSrc) {
			for (int i = 0; i < size(); i++) {
				m_feats.set(i, m_feats.get(i).add(fvSrc));
			}
		}

		/**
		 * Appends a copy of every cluster-0 item with its features shifted by iCluster*iWidth,
		 * so that it fires the weights of cluster iCluster's block.
		 */
		public void dupeItems(int iCluster, int iWidth) {
			int iSize = size();
			// Costs are copied only if they are current; otherwise makeLosses must rebuild them.
			boolean bCosts = m_costs.size() == iSize;
			for (int i = 0; i < iSize; i++) {
				// Only cluster-0 items are copied, so later calls do not copy earlier copies: 10
				// items, then clusters 1 and 2, give 30.
				if (m_clusters.get(i) != 0) continue;
				// For example, a width of 20 and cluster 2 move feature 3 to 43.
				m_feats.add(new ArrayRealFV(m_feats.get(i), iCluster * iWidth));
				m_gains.add(m_gains.get(i));
				m_matches.add(m_matches.get(i));
				m_tgts.add(m_tgts.get(i));
				m_clusters.add(iCluster);
				if (bCosts) { m_costs.add(m_costs.get(i)); }
			}
		}

		/**
		 * The model-best item, paired with how far its cluster's best score is above the best
		 * score of any other cluster.
		 */
		public Pair<Integer, Double> findBestCluster(IWeightVector w, int iNumClusters) {
			double[] rgdBest = new double[iNumClusters];
			// Clusters without items stay at -infinity. With a single cluster the returned margin
			// is +infinity.
			Arrays.fill(rgdBest, Double.NEGATIVE_INFINITY);
			for (int i = 0; i < size(); i++) {
				int iCluster = m_clusters.get(i);
				rgdBest[iCluster] = Math.max(rgdBest[iCluster], w.score(m_feats.get(i)));
			}
			int iBest = maxModel(w);
			double dOther = Double.NEGATIVE_INFINITY;
			for (int c = 0; c < iNumClusters; c++) {
				if (c != m_clusters.get(iBest)) { dOther = Math.max(dOther, rgdBest[c]); }
			}
			return Pair.of(iBest, rgdBest[m_clusters.get(iBest)] - dOther);
		}
	}

	/** Reads every bundle of the n-best files into memory. */
	public static List<Bundle> getBundles(String sFeatFile, String sBleuFile, String sTgtFile,
										  List<BleuMatcher> lsRefs, Vocabulary<Feature> voc, int iBleuCol) {
		List<Bundle> lBundles = new ArrayList<Bundle>();
		for (Bundle b : new BundleStream(sFeatFile, sBleuFile, sTgtFile, lsRefs, voc, iBleuCol)) {
			lBundles.add(b);
		}
		return lBundles;
	}

	/**
	 * N-best MIRA, as SMTMiraLatticeTrain.train does on lattices. Costs are the bundles' static
	 * costs, or with bDynBleu the drop in BLEU against a decayed background of earlier
	 * sentences, scaled to corpus size. Each example updates towards its gold against its kBest
	 * most violating items. The averaged weights of the epoch with the best training BLEU are
	 * written to sOutFile as index/weight lines.
	 */
	public static void train(ArrayNbestMiraWV weights,
							 IExSampler<Bundle> train,
							 int kBest,
							 int iNumIt,
							 boolean bDynBleu,
							 MiraBackground bg,
							 double dDecay,
							 String sOutFile) {
		BleuScorer scorer = new BleuScorer();
		if (bg == MiraBackground.Orange) { scorer.primeForOrange(); }
		ICostFunc<Bundle> one = new AlwaysOneCost<Bundle>();

		int iBestIt = -1; double dBestBleu = Double.NEGATIVE_INFINITY;
		System.err.println(evaluate(weights, train, one, -1));
		// Runs at most iNumIt epochs, stopping after 5 epochs in a row without a better BLEU.
		for (int i = 0; i < iNumIt && i - iBestIt <= 5; i++) {
			long start = System.currentTimeMillis();
			int iNumExamples = 0;
			int iNumErrors = 0;
			double dTotalLoss = 0;
			for (Bundle ex : train) {
				// An Orange background is primed once and never decayed or extended; other
				// backgrounds decay before each example.
				if (bg != MiraBackground.Orange) { scorer.scaleCounts(dDecay); }
				double[] rgdCosts = new double[ex.size()];
				double[] rgdScores = new double[ex.size()];
				if (bDynBleu) {
					// Scales sentence BLEU to document size: the background's reference length
					// plus this sentence's shortest reference.
					double dAdjust = scorer.refLen() + ex.shortestLen();
					double dMaxBleu = Double.NEGATIVE_INFINITY;
					for (int j = 0; j < ex.size(); j++) {
						int[] rgiMatch = ex.getMatches(j);
						// The first match statistic serves as the hypothesis length passed to
						// reflen.
						rgdCosts[j] = dAdjust * scorer.calcBleu(rgiMatch, ex.reflen(rgiMatch[0]));
						dMaxBleu = Math.max(dMaxBleu, rgdCosts[j]);
					}
					// Costs are relative to the best item, so that item costs 0.
					for (int j = 0; j < ex.size(); j++) { rgdCosts[j] = dMaxBleu - rgdCosts[j]; }
				} else {
					for (int j = 0; j < ex.size(); j++) { rgdCosts[j] = ex.getCost(j); }
				}
				int iGold = -1;
				for (int j = 0; j < ex.size(); j++) {
					rgdScores[j] = weights.score(ex.getFeatures(j));
					// Same rule as findGold, applied to the costs of this pass.
					if (iGold < 0 || isBetterGold(rgdCosts[j], rgdScores[j], rgdCosts[iGold], rgdScores[iGold])) { iGold = j; }
				}
				// The kBest items with the largest cost plus model score that break the margin
				// against the gold become the constraints of the update.
				final double[] rgdViol = new double[ex.size()];
				List<Integer> lCands = new ArrayList<Integer>();
				for (int j = 0; j < ex.size(); j++) {
					rgdViol[j] = rgdCosts[j] - rgdCosts[iGold] + rgdScores[j] - rgdScores[iGold];
					// Items no costlier than the gold never become constraints, even when they
					// outscore it.
					if (j != iGold && rgdViol[j] > 0 && rgdCosts[j] > rgdCosts[iGold]) { lCands.add(j); }
				}
				Collections.sort(lCands, new Comparator<Integer>() {
					public int compare(Integer o1, Integer o2) { return Double.compare(rgdViol[o2], rgdViol[o1]); }
				});
				List<ArrayRealFV> kbestFeats = new ArrayList<ArrayRealFV>();
				List<Double> kbestLosses = new ArrayList<Double>();
				for (int j : lCands.subList(0, Math.min(kBest, lCands.size()))) {
					kbestFeats.add((ArrayRealFV) ex.getFeatures(j));
					kbestLosses.add(rgdCosts[j] - rgdCosts[iGold]);
				}
				if (kbestFeats.isEmpty()) {
					weights.tick();
				} else {
					// Only the largest violation is added to the logged loss.
					dTotalLoss += rgdViol[lCands.get(0)];
					weights.update((ArrayRealFV) ex.getFeatures(iGold), kbestFeats, kbestLosses);
					iNumErrors++;
				}
				// The background takes the model's 1-best under the updated weights for a Model
				// background, else the gold; an Orange background stays as primed.
				int iFold = (bg == MiraBackground.Model) ? ex.maxModel(weights) : iGold;
				if (bg != MiraBackground.Orange) {
					scorer.foldIn(ex.getMatches(iFold), ex.reflen(ex.getMatches(iFold)[0]));
				}
				iNumExamples++;
				if (iNumExamples % 100 == 0) { System.err.printf("%s ", iNumExamples / 100); }
			}
			long end = System.currentTimeMillis();
			System.err.printf(": %s updates in %1.1f", iNumErrors, (end - start) / 1000.);
			System.err.printf(" (%1.2f avg loss) : ", dTotalLoss / iNumExamples);

			// The averaged weights, not the running ones, are evaluated and saved.
			IWeightVector toTest = weights.average();
			EvalResult res = evaluate(toTest, train, one, i);
			System.err.println(res);
			// The first epoch is always written, so sOutFile exists after any run with iNumIt
			// above 0.
			if (i == 0 || res.bleu() > dBestBleu) {
				iBestIt = i; dBestBleu = res.bleu();
				toTest.saveToFile(sOutFile);
			}
		}
		System.err.printf("Best BLEU found on it# %s, score %1.2f%n", iBestIt, dBestBleu);
	}

	private static boolean isBetterGold(double dCost, double dScore, double dGoldCost, double dGoldScore) {
		if (HOPE) { return dScore - dCost > dGoldScore - dGoldCost; }
		if (almostEqual(dCost, dGoldCost)) { return dScore > dGoldScore; }
		return dCost < dGoldCost;
	}

	/**
	 * Cutting-plane training of a structured SVM with example weights: each round adds, for
	 * every bundle, its most violated item if it breaks the margin by more than eps beyond the
	 * items already held, then retrains FlexMultiSVM from scratch on all held items. Stops when a
	 * round adds nothing or after iMaxIt rounds; the final weights go to sOutFile.
	 */
	public static void svmCuttingPlane(double dC, double dEps, int iFeatSize, int iMaxIt,
									   IWeightVector w0, ListExSampler<Bundle> train,
									   List<Double> ldExWeights, Random rand, String sOutFile) {
		// Collections.max throws on an empty list, so ldExWeights needs one entry per bundle.
		ICostFunc<FlexMultiBundle> costs = new BundleCoster(Collections.max(ldExWeights));
		FlexMultiSVM trainer = new FlexMultiSVM(dC, dEps, 0, costs);
		IWeightVector w = w0;
		List<Set<Integer>> lsHeld = new ArrayList<Set<Integer>>();
		// Held sets are matched to bundles by position, so train must yield the bundles in the
		// same order every round.
		for (int i = 0; i < train.size(); i++) { lsHeld.add(new HashSet<Integer>()); }
		System.err.println(evaluate(w, train, new AlwaysOneCost<Bundle>(), -1));

		boolean bAdded = true;
		for (int it = 0; it < iMaxIt && bAdded; it++) {
			bAdded = false;
			int iNumHeld = 0;
			List<FlexMultiBundle> lSvmTrain = new ArrayList<FlexMultiBundle>();
			int iEx = 0;
			for (Bundle b : train) {
				int iGold = b.findGold(w);
				int iMaxLoss = b.findMaxLoss(w);
				Set<Integer> held = lsHeld.get(iEx);
				double dGoldScore = w.score(b.getFeatures(iGold));
				double dSlack = 0;
				for (int j : held) {
					// Slack is the largest violation among the held items, never below 0.
					dSlack = Math.max(dSlack, b.getCost(j) - b.getCost(iGold) + w.score(b.getFeatures(j)) - dGoldScore);
				}
				double dViol = b.getCost(iMaxLoss) - b.getCost(iGold) + w.score(b.getFeatures(iMaxLoss)) - dGoldScore;
				// add returns false for an item already held, so finding it again adds nothing and
				// can end training.
				if (iMaxLoss != iGold && dViol > dSlack + dEps && held.add(iMaxLoss)) {
					bAdded = true;
				}
				// The gold may move between rounds (HOPE), so the SVM bundle is rebuilt around
				// the current gold with the held items' costs relative to it.
				FlexMultiBundle fb = new FlexMultiBundle(iEx, ldExWeights.get(iEx));
				fb.addItem((ArrayRealFV) b.getFeatures(iGold), 0);
				for (int j : held) {
					double dLoss = b.getCost(j) - b.getCost(iGold);
					// Items no costlier than the gold give no constraint and are left out.
					if (j != iGold && dLoss > 0) { fb.addItem((ArrayRealFV) b.getFeatures(j), dLoss); }
				}
				iNumHeld += fb.size() - 1;
				lSvmTrain.add(fb);
				iEx++;
			}
			// With nothing added, the weights of the previous round are kept. If no round
			// retrains, w0 itself is saved.
			if (!bAdded) { break; }
			// Each round retrains from a fresh zero vector on every held constraint.
			w = trainer.train(PrimalDualWeightVector.SVM(dC, iFeatSize),
							  new ShuffleListExSampler<FlexMultiBundle>(lSvmTrain, rand));
			System.err.printf("Round %s, %s constraints: ", it, iNumHeld);
			System.err.println(evaluate(w, train, new AlwaysOneCost<Bundle>(), it));
		}
		w.saveToFile(sOutFile);
	}

	/**
	 * Trains a structured SVM in one solve, with every item that costs more than the oracle as
	 * a constraint; writes the weights to sOutFile.
	 */
	public static void svmFull(double dC, double dEps, int iFeatSize, ListExSampler<Bundle> train,
							   Random rand, String sOutFile) {
		// Under zero weights all scores tie, so the gold is the lowest-cost item, the earliest
		// among equals.
		IWeightVector wZero = new ArraySimpleWV(new double[iFeatSize]);
		List<FlexMultiBundle> lSvmTrain = new ArrayList<FlexMultiBundle>();
		int iEx = 0;
		for (Bundle b : train) {
			int iGold = b.findGold(wZero);
			FlexMultiBundle fb = new FlexMultiBundle(iEx++);
			fb.addItem((ArrayRealFV) b.getFeatures(iGold), 0);
			for (int j = 0; j < b.size(); j++) {
				double dLoss = b.getCost(j) - b.getCost(iGold);
				if (j != iGold && dLoss > 0) { fb.addItem((ArrayRealFV) b.getFeatures(j), dLoss); }
			}
			lSvmTrain.add(fb);
		}
		FlexMultiSVM trainer = new FlexMultiSVM(dC, dEps, 0, new AlwaysOneCost<FlexMultiBundle>());
		IWeightVector w = trainer.train(PrimalDualWeightVector.SVM(dC, iFeatSize),
										new ShuffleListExSampler<FlexMultiBundle>(lSvmTrain, rand));
		System.err.println(evaluate(w, train, new AlwaysOneCost<Bundle>(), 0));
		w.saveToFile(sOutFile);
	}

	/**
	 * Corpus BLEU of the model-best items, with the average cost-weighted hinge loss, the
	 * average cost of the model-best items, the fraction of bundles without loss, the objective
	 * of w and its squared norm. Needs the bundles' costs (makeLosses).
	 */
	public static EvalResult evaluate(IWeightVector w, IExSampler<Bundle> data, ICostFunc<Bundle> cost, int it) {
		BleuScorer scorer = new BleuScorer();
		double dTotalLoss = 0;
		double dTotalCost = 0;
		int iRight = 0;
		int iNumExamples = 0;
		for (Bundle b : data) {
			int iMax = b.maxModel(w);
			int[] rgiMatch = b.getMatches(iMax);
			scorer.foldIn(rgiMatch, b.reflen(rgiMatch[0]));
			// The bundle's cost scales its hinge loss; near-zero losses count as right.
			double dLoss = cost.cost(b) * b.calcLoss(w);
			if (almostEqual(dLoss, 0)) { iRight++; }
			dTotalLoss += dLoss;
			dTotalCost += b.getCost(iMax);
			iNumExamples++;
		}
		// With no examples the averages are NaN.
		return new EvalResult(it, dTotalLoss / iNumExamples, w.obj(iRight, iNumExamples, dTotalLoss), scorer,
							  dTotalCost / iNumExamples, (double) iRight / iNumExamples, w.squaredNorm());
	}

	/**
	 * A differentiable objective over dense weights, for mallet's L-BFGS or plain gradient
	 * ascent. Values and gradients are cached until the weights change.
	 */
	private static abstract class DenseObjective implements Optimizable.ByGradientValue {
		final double[] m_weights;
		final double[] m_grad;
		/**
		 * Starts stale so that the first read computes.
		 */
		boolean m_bFresh = false;
		double m_val;

		DenseObjective(double[] weights) {
			m_weights = weights;
			m_grad = new double[weights.length];
		}

		/** Fills grad (zeroed) and returns the value at the current weights. */
		abstract double compute(double[] grad);

		public int getNumParameters() { return m_weights.length; }
		public double getParameter(int i) { return m_weights[i]; }
		public void getParameters(double[] buffer) { System.arraycopy(m_weights, 0, buffer, 0, m_weights.length); }
		public void setParameter(int i, double d) { m_bFresh = false; m_weights[i] = d; }
		public void setParameters(double[] params) { m_bFresh = false; System.arraycopy(params, 0, m_weights, 0, m_weights.length); }
		public double getValue() { refresh(); return m_val; }
		public void getValueGradient(double[] buffer) { refresh(); System.arraycopy(m_grad, 0, buffer, 0, m_grad.length); }

		private void refresh() {
			if (m_bFresh) return;
			// compute adds into grad, so it must start from zero.
			Arrays.fill(m_grad, 0.0);
			m_val = compute(m_grad);
			m_bFresh = true;
		}
	}

	/**
	 * Maximizes the objective with mallet's L-BFGS, or else by gradient ascent whose step grows
	 * after an improvement and halves (undoing the step) after a loss, for at most iMaxIt steps.
	 */
	private static void maximize(DenseObjective func, boolean bMallet, int iMaxIt) {
		if (bMallet) {
			Optimizer opt = new LimitedMemoryBFGS(func);
			try {
				opt.optimize(iMaxIt);
			} catch (OptimizationException | IllegalArgumentException e) {
				// The line search gave up; the weights reached so far are kept.
				System.err.println("L-BFGS stopped: " + e.getMessage());
			}
			return;
		}
		int n = func.getNumParameters();
		double[] rgdOld = new double[n];
		double[] rgdGrad = new double[n];
		double dStep = 1.0;
		double dVal = func.getValue();
		// Stops after iMaxIt steps or once the step falls below 1e-12.
		for (int it = 0; it < iMaxIt && dStep > 1e-12; it++) {
			func.getParameters(rgdOld);
			func.getValueGradient(rgdGrad);
			double[] rgdNew = new double[n];
			for (int i = 0; i < n; i++) { rgdNew[i] = rgdOld[i] + dStep * rgdGrad[i]; }
			func.setParameters(rgdNew);
			double dNewVal = func.getValue();
			if (dNewVal > dVal) {
				// Stops when the gain is below 1e-10 relative to the value, with a floor of 1.
				if (dNewVal - dVal < 1e-10 * Math.max(1.0, Math.abs(dVal))) { break; }
				dVal = dNewVal;
				dStep *= 1.2;
			} else {
				// The failed step is undone before the step size is halved.
				func.setParameters(rgdOld);
				dStep *= 0.5;
			}
		}
		// Recomputes the cache at the weights that are finally kept.
		func.getValue();
	}

	/**
	 * Expected linear gain: maximizes the sum over bundles of the expected linear corpus BLEU
	 * gain (BleuScorer.GoogLinBleu of each item's matches) under the model's softmax over the
	 * bundle, minus lambda/2 times the squared norm. Starts from w0; writes the weights to
	 * sOutFile as index/weight lines and returns their evaluation.
	 */
	public static EvalResult expectedLinGain(ArraySimpleWV w0, final double dLambda, int iFeatSize,
											 final IExSampler<Bundle> train, int iMaxIt, Random rand,
											 boolean bMallet, String sOutFile) {
		double[] rgdWeights = new double[iFeatSize];
		for (int i = 0; i < iFeatSize; i++) { rgdWeights[i] = w0.weight(i); }
		DenseObjective func = new DenseObjective(rgdWeights) {
			double compute(double[] grad) {
				ArraySimpleWV w = new ArraySimpleWV(m_weights);
				double dVal = 0;
				for (Bundle b : train) {
					double[] rgdProbs = softmax(b, w);
					double dExpGain = 0;
					for (int j = 0; j < b.size(); j++) {
						dExpGain += rgdProbs[j] * BleuScorer.GoogLinBleu(b.getMatches(j));
					}
					dVal += dExpGain;
					for (int j = 0; j < b.size(); j++) {
						// The derivative of the softmax expectation: p_j (g_j - E[g]) fv_j.
						double dCoef = rgdProbs[j] * (BleuScorer.GoogLinBleu(b.getMatches(j)) - dExpGain);
						ArrayRealFV fv = (ArrayRealFV) b.getFeatures(j);
						for (int k = 0; k < fv.size(); k++) { grad[fv.feats()[k]] += dCoef * fv.values()[k]; }
					}
				}
				for (int i = 0; i < m_weights.length; i++) {
					// The L2 penalty covers every weight, including ones that no feature fires.
					dVal -= dLambda / 2 * m_weights[i] * m_weights[i];
					grad[i] -= dLambda * m_weights[i];
				}
				return dVal;
			}
		};
		System.err.printf("Initial expected gain %1.4f%n", func.getValue());
		maximize(func, bMallet, iMaxIt);
		System.err.printf("Final expected gain %1.4f%n", func.getValue());
		ArraySimpleWV w = new ArraySimpleWV(dLambda, ArrayToList(rgdWeights));
		w.saveToFile(sOutFile);
		// The objective does not use costs, but evaluate needs them.
		for (Bundle b : train) { b.makeLosses(); }
		return evaluate(w, train, new AlwaysOneCost<Bundle>(), iMaxIt);
	}

	private static List<Double> ArrayToList(double[] rgd) {
		List<Double> ld = new ArrayList<Double>();
		for (double d : rgd) { ld.add(d); }
		return ld;
	}

	private static double[] softmax(Bundle b, IWeightVector w) {
		double[] rgdProbs = new double[b.size()];
		// The largest score is subtracted so that exp cannot overflow. Scores 1000 and 999 give
		// 0.73 and 0.27.
		double dMax = Double.NEGATIVE_INFINITY;
		for (int j = 0; j < b.size(); j++) {
			rgdProbs[j] = w.score(b.getFeatures(j));
			dMax = Math.max(dMax, rgdProbs[j]);
		}
		double dZ = 0;
		for (int j = 0; j < b.size(); j++) { rgdProbs[j] = Math.exp(rgdProbs[j] - dMax); dZ += rgdProbs[j]; }
		for (int j = 0; j < b.size(); j++) { rgdProbs[j] /= dZ; }
		return rgdProbs;
	}

	/**
	 * Pairwise ranking optimization. Per bundle, pairs of items whose gains differ are sampled:
	 * with bOriginal as Hopkins and May do (5000 random pairs, gain difference above 0.05, the
	 * 50 largest differences kept), otherwise every item against the best-gain item. A binary
	 * learner separates the better-minus-worse feature differences from zero; the result is
	 * interpolated with w0 (dInterp of the new weights) and written to sOutFile as
	 * "name weight" lines.
	 */
	public static void trainPro(ProMeth meth, double dReg, ArraySimpleWV w0, double dInterp, boolean bOriginal,
								Iterable<Bundle> data, Vocabulary<Feature> voc, int iSeed, String sOutFile) {
		final int iGamma = 5000, iXi = 50;
		final double dThresh = 0.05;
		Random rand = new Random(iSeed);
		final List<ArrayRealFV> lDiffs = new ArrayList<ArrayRealFV>();
		for (Bundle b : data) {
			List<int[]> lPairs = new ArrayList<int[]>();
			if (bOriginal) {
				// Guards nextInt on an empty bundle. Draws may repeat or pair an item with itself;
				// a self-pair has no gain gap and fails the threshold.
				for (int s = 0; s < iGamma && b.size() > 1; s++) {
					int i = rand.nextInt(b.size()), j = rand.nextInt(b.size());
					if (Math.abs(b.getGain(i) - b.getGain(j)) > dThresh) { lPairs.add(new int[] { i, j }); }
				}
				final Bundle fb = b;
				Collections.sort(lPairs, new Comparator<int[]>() {
					public int compare(int[] p1, int[] p2) {
						return Double.compare(Math.abs(fb.getGain(p2[0]) - fb.getGain(p2[1])),
											  Math.abs(fb.getGain(p1[0]) - fb.getGain(p1[1])));
					}
				});
				// Keeps the 50 pairs with the largest gain gaps.
				lPairs = lPairs.subList(0, Math.min(iXi, lPairs.size()));
			} else {
				int iBest = 0;
				for (int i = 1; i < b.size(); i++) { if (b.getGain(i) > b.getGain(iBest)) { iBest = i; } }
				for (int i = 0; i < b.size(); i++) {
					// Items tied with the best gain form no pair; among equal best gains the
					// earliest is used.
					if (b.getGain(i) < b.getGain(iBest)) { lPairs.add(new int[] { iBest, i }); }
				}
			}
			for (int[] p : lPairs) {
				boolean bFirstBetter = b.getGain(p[0]) > b.getGain(p[1]);
				ArrayRealFV fvBetter = (ArrayRealFV) b.getFeatures(bFirstBetter ? p[0] : p[1]);
				ArrayRealFV fvWorse = (ArrayRealFV) b.getFeatures(bFirstBetter ? p[1] : p[0]);
				// Every difference is better minus worse, so a single target side suffices.
				lDiffs.add(fvBetter.sub(fvWorse));
			}
		}
		System.err.printf("PRO sampled %s pairs%n", lDiffs.size());

		int n = voc.size();
		double[] rgdNew = new double[n];
		if (meth == ProMeth.svm) {
			List<BinaryInstance> lInst = new ArrayList<BinaryInstance>();
			// Every instance is positive with weight 1; its id is its position.
			for (ArrayRealFV fv : lDiffs) { lInst.add(new BinaryInstance(fv, true, 1.0, lInst.size())); }
			ListExSampler<BinaryInstance> insts = new ListExSampler<BinaryInstance>(lInst);
			File tmp = null;
			try {
				tmp = File.createTempFile("proTrain.", ".model");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			// C is 1/reg; for example, reg 0.01 gives C 100.
			PrimalDualWeightVector w = BinaryDaleTrainer.train(PrimalDualWeightVector.SVM(1.0 / dReg, n), insts, insts,
															   false, tmp.getAbsolutePath());
			// The temporary file is removed once training returns.
			tmp.delete();
			for (int i = 0; i < n; i++) { rgdNew[i] = w.weight(i); }
		} else {
			final double dL2 = dReg;
			DenseObjective func = new DenseObjective(rgdNew) {
				double compute(double[] grad) {
					// Log-likelihood that each difference vector scores above zero.
					double dVal = 0;
					for (ArrayRealFV fv : lDiffs) {
						double dScore = 0;
						for (int k = 0; k < fv.size(); k++) { dScore += fv.values()[k] * m_weights[fv.feats()[k]]; }
						// A stable form of -ln(1 + e^-s): for s = -800, exp(800) would overflow,
						// but this gives -800.
						dVal -= Math.log1p(Math.exp(-Math.abs(dScore))) + Math.max(0, -dScore);
						// The derivative of -ln(1 + e^-s) with respect to s is 1 / (1 + e^s).
						double dCoef = 1.0 / (1.0 + Math.exp(dScore));
						for (int k = 0; k < fv.size(); k++) { grad[fv.feats()[k]] += dCoef * fv.values()[k]; }
					}
					for (int i = 0; i < m_weights.length; i++) {
						dVal -= dL2 / 2 * m_weights[i] * m_weights[i];
						grad[i] -= dL2 * m_weights[i];
					}
					return dVal;
				}
			};
			// The Maxent learner always uses L-BFGS, for at most 1000 iterations.
			maximize(func, true, 1000);
		}
		PrintWriter out = ItWriter.getStream(sOutFile);
		for (int i = 0; i < n; i++) {
			// For example, dInterp 0.1 with a new weight of 2.0 and an old one of 1.0 writes 1.1.
			out.println(voc.lookup(i) + " " + (dInterp * rgdNew[i] + (1 - dInterp) * w0.weight(i)));
		}
		out.close();
	}
}
