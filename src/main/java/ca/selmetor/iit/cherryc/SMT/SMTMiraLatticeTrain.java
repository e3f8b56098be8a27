/*
 * Trains weights for a lattice translation model against sentence BLEU with three learners: an
 * ArrayPegasosWV hinge update, a latent structured SVM that grows constraints cutting-plane style,
 * and an n-best MIRA loop. Each training example is a Bundle that returns a CarmelLattice by
 * re-decoding with the current weights, by reading a file, or by handing back a held lattice. Each
 * learner rescores that lattice with updateModelScores before decoding hope (ModelPlusBleu) and
 * fear (ModelMinusBleu) paths, conditioned on a BleuScorer's corpus counts. Hypotheses are also
 * checked against a per-example OptiHyp memory indexed by Bundle.index(), and after each pass the
 * best-scoring weights are saved.
 */
package ca.selmetor.iit.cherryc.SMT;

import static ca.selmetor.iit.cherryc.Common.Math.MathUtils.almostEqual;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.FlexMulticlass.FlexMultiBundle;
import ca.selmetor.iit.cherryc.Common.FlexMulticlass.FlexMultiSVM;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayNbestMiraWV;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayPegasosWV;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayPerceptronAvgWV;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.CostFunc.AlwaysOneCost;
import ca.selmetor.iit.cherryc.Common.Learn.CostFunc.ICostFunc;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.ListExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.PrimalDualWeightVector;
import ca.selmetor.iit.cherryc.SMT.CarmelLattice.MB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class SMTMiraLatticeTrain {
	
	/**
	 * One training sentence: its position in the memory list, its reference matcher, its source
	 * length, the current gold (hope) hypothesis, and a way to obtain its lattice under given
	 * weights.
	 */
	public interface Bundle {
		public int index();
		public BleuMatcher refMatch();
		public int srcLen();
		
		public void setGold(OptiHyp gold, double dBleu);
		public OptiHyp getGoldHyp();
		public double getGoldBleu();
		/**
		 * Implementations may ignore wv; only DecodeBundle uses it, to re-decode with the new
		 * weights.
		 */
		public CarmelLattice getLattice(Vocabulary<Feature> fvoc, Vocabulary<String> svoc, IWeightVector wv);
	}

	/**
	 * Holds the fixed per-example data and the mutable gold, so subclasses only differ in how the
	 * lattice is obtained.
	 */
	private static abstract class BundleSkeleton implements Bundle { 
		private final int m_index;
		private final BleuMatcher m_refMatch;
		private final int m_srcLen;

		/**
		 * Stays null until setGold is called, so svm_train and evaluateSVM rely on updateGold
		 * having run first for every example.
		 */
		private OptiHyp m_gold = null;
		private double m_goldBleu = 0.0;

		public BundleSkeleton(int i, BleuMatcher r, int len) { 
			m_index = i; m_refMatch = r; m_srcLen = len;	
		}

		@Override public int index() { return m_index; }
		@Override public BleuMatcher refMatch() { return m_refMatch; }
		@Override public int srcLen() { return m_srcLen; }
		
		@Override public void setGold(OptiHyp gold, double dBleu) { m_gold = gold; m_goldBleu = dBleu; }
		@Override public OptiHyp getGoldHyp() { return m_gold; }
		@Override public double getGoldBleu() { return m_goldBleu; }
	}

	private static class DecodeBundle extends BundleSkeleton { 
		CanoeCaller m_canoe;
		String m_src;

		public DecodeBundle(int i, BleuMatcher r, int len, CanoeCaller canoe, String sSrc) { 
			super(i, r, len);
			m_canoe = canoe;
			m_src = sSrc;
		}

		public CarmelLattice getLattice(Vocabulary<Feature> fvoc, Vocabulary<String> svoc, IWeightVector wv) { 
			System.err.printf("Decoding. ");
			// Weights are pushed into the decoder before decoding, so the lattice reflects the
			// model being trained.
			m_canoe.replaceWeights(wv);
			String sLatFile = m_canoe.decodeToLattice(m_src);
			
			System.err.printf("Reading. ");
			CarmelLattice lat = new CarmelLattice(sLatFile, fvoc, svoc);
			// numPaths is exponentiated for display, so it is treated as a log path count.
			System.err.printf("%s (%1.0g) -> ", lat.edgeCount(), Math.exp(lat.numPaths()));
			// Pruning uses the decoder's density setting and the shortest reference length, before
			// BLEU annotation, so only surviving edges are annotated.
			lat.densityPrune(m_canoe.density(), refMatch().shortestLen());
			System.err.printf("%s (%1.0g). Annotating. ", lat.edgeCount(), Math.exp(lat.numPaths()));
			lat.bleuAnnotate(refMatch());
			System.err.println("Done");
			return lat;
		}
	}
	
	private static class FileBundle extends BundleSkeleton { 
		String m_latFile;
		
		public FileBundle(int i, BleuMatcher r, int len, String sLatFile) { 
			super(i, r, len);
			m_latFile = sLatFile;
		}
		
		/**
		 * Re-reads and re-parses the file on every call, so each pass gets a fresh lattice object
		 * that is not annotated here.
		 */
		public CarmelLattice getLattice(Vocabulary<Feature> fvoc, Vocabulary<String> svoc, IWeightVector wv) { 
			return new CarmelLattice(m_latFile, fvoc, svoc);
		}
	}
	
	private static class LatticeBundle extends BundleSkeleton { 
		CarmelLattice m_lattice;
		
		public LatticeBundle(int i, BleuMatcher r, int len, CarmelLattice lat) { 
			super(i, r, len);
			m_lattice = lat;
		}
		
		/**
		 * Returns the same lattice object every time, so model scores written by updateModelScores
		 * persist between calls.
		 */
		public CarmelLattice getLattice(Vocabulary<Feature> fvoc, Vocabulary<String> svoc, IWeightVector wv) { 
			return m_lattice;
		}		
	}
	
	/**
	 * Factory methods named like the nested classes, so callers receive the Bundle interface only.
	 */
	public static Bundle DecodeBundle(int iIndex, CanoeCaller canoe, String sSrc, BleuMatcher matcher, int srcLen) { 
		return new DecodeBundle(iIndex, matcher, srcLen, canoe, sSrc);
	}
	
	public static Bundle FileBundle(int iIndex, String sLatFile, BleuMatcher refMatcher, int srcLen) { 
		return new FileBundle(iIndex, refMatcher, srcLen, sLatFile);
	}
	
	public static Bundle LatticeBundle(int iIndex, CarmelLattice carmelLattice, BleuMatcher matcher, int srcLen) { 
		return new LatticeBundle(iIndex, matcher, srcLen, carmelLattice);
	}

	
	
	/**
	 * When set, bleuFactor scales BLEU by shortest reference length plus the scorer's reference
	 * length instead of 1.0.
	 */
	private boolean m_lenFactor = false;
	/**
	 * Selects the hope-decoding branch of updateGold instead of the k-best rescoring branch.
	 */
	private boolean m_hopeFear = false;
	
	/**
	 * Runs up to 100 epochs; each example compares the hope path against the fear path and applies
	 * a Pegasos update when the BLEU-scaled margin is violated. Weights are written to sOutFile
	 * each time training-set BLEU improves.
	 */
	public void pegasosTrain(double dLambda, 
							 ShuffleListExSampler<Bundle> train, 
							 Vocabulary<Feature> voc, 
							 String sOutFile) {
		int iNumIt = 100; double dDecay = 0.999;
		ArrayPegasosWV weights = new ArrayPegasosWV(voc.size(), dLambda);

		{//HACK: seed fixed features for symmetry breaking
			// Every feature gets 0.1 in the fake gold and 0 in the fake response, so the first
			// update pushes all weights in the same direction away from zero before any real
			// example is seen.
			int[] rgiFeats = new int[voc.size()];
			double[] rgdFakeGold = new double[voc.size()];
			double[] rgdFakeResp = new double[voc.size()];
			for (int i = 0; i < voc.size(); i++) { rgiFeats[i] = i; rgdFakeGold[i] = .1; rgdFakeResp[i] = 0.; } 
			ArrayRealFV fakeGold = new ArrayRealFV(rgiFeats, rgdFakeGold, voc.size());
			ArrayRealFV fakeResp = new ArrayRealFV(rgiFeats, rgdFakeResp, voc.size());
			weights.update(fakeGold, fakeResp);
		}
		
		Vocabulary<String> svoc = new Vocabulary<String>();
		
		
		int iBestIt = -1; double dBestBleu = Double.NEGATIVE_INFINITY;
		evaluate(weights, null, train, voc, svoc, -1);
		BleuScorer scorer = new BleuScorer();
		// Training stops once 21 epochs have passed without a new best, since the loop requires i
		// - iBestIt <= 20.
		for (int i = 0; i < iNumIt && i - iBestIt <= 20; i++) {
			System.err.println(scorer.summary());
			long start = System.currentTimeMillis();
			int iNumExamples = 0;
			int iNumErrors = 0;
			double dTotalLoss = 0;
			for (Bundle ex : train) {
				// Decaying by 0.999 per example shrinks the influence of background counts from
				// earlier sentences.
				scorer.scaleCounts(dDecay); // heuristically avoid older training biasing updates
				CarmelLattice lattice = ex.getLattice(voc, svoc, weights);
				double dRatio = (double)ex.refMatch().shortestLen()/ex.srcLen();
				// Scales sentence BLEU by total reference length (background plus this sentence);
				// for a background of 500 words and a 20-word reference, a BLEU gap of 0.01
				// becomes 5.2.
				double dAdjust = scorer.refLen() + ex.refMatch().shortestLen();
				
				lattice.updateModelScores(weights);
				
				// Both paths use the same background counts and scale, differing only in adding or
				// subtracting BLEU from the model score.
				MTHype oracle = lattice.bleuDecode(scorer.matches(), scorer.guesses(), scorer.refLen(), dRatio, MB.ModelPlusBleu, dAdjust);
				MTHype resp = lattice.bleuDecode(scorer.matches(), scorer.guesses(), scorer.refLen(), dRatio, MB.ModelMinusBleu, dAdjust);

				IFeatureVector fvOracle = oracle.feats();
				IFeatureVector fvResp = resp.feats();	
				double bleuOracle = dAdjust*scorer.calcBleu(ex.refMatch().match(rgsEmpty, oracle.toks().toArray(new String[0])), ex.refMatch().shortestLen());
				double bleuResp = dAdjust*scorer.calcBleu(ex.refMatch().match(rgsEmpty, resp.toks().toArray(new String[0])), ex.refMatch().shortestLen());
				
				// Structured hinge loss: e.g. scaled BLEU 8 vs 6, fear score 1.0, hope score 2.5
				// gives 2 + 1.0 - 2.5 = 0.5, a violation.
				double dLoss = (bleuOracle - bleuResp) + weights.score(fvResp) - weights.score(fvOracle); 
				
				if (dLoss > 0) {
					weights.update(fvOracle, fvResp);
					dTotalLoss += dLoss;
					iNumErrors++;
				} else { 
					// Non-violating examples still advance the step counter, so the learning-rate
					// schedule counts every example.
					weights.tick();
				}
				
				//Track training BLEU along the way
				
				int[] foldMatches = ex.refMatch().match(rgsEmpty, oracle.toks().toArray(new String[0]));
				// The oracle's matches, not the model output's, are folded into the background
				// scorer that conditions later decodes.
				scorer.foldIn(foldMatches, ex.refMatch().closestRefLen(foldMatches[0]));
				
				iNumExamples++;
				if (iNumExamples % 100 == 0) { System.err.printf("%s ", iNumExamples / 100); }
			}
			long end = System.currentTimeMillis();
			System.err.printf(": %s updates in %1.1f", iNumErrors, (end-start)/1000.);
			System.err.printf(" (%1.2f avg loss) : ", dTotalLoss/iNumExamples);
			// Evaluation decodes every example again, so with DecodeBundle each epoch decodes the
			// corpus twice.
			double dBleu = evaluate(weights, null, train, voc, svoc, i);
			if (dBleu > dBestBleu) { 
				iBestIt = i; dBestBleu = dBleu;
				weights.saveToFile(sOutFile, voc);
			}
		}
		System.err.printf("Best BLEU found on it# %s, score %1.2f%n", iBestIt, dBestBleu);
	}

	/**
	 * Returns 1.0 unless m_lenFactor is set, so by default costs are unscaled sentence BLEU
	 * differences.
	 */
	private double bleuFactor(Bundle ex, BleuScorer scorer) { 
		if (m_lenFactor) { 
			return ex.refMatch().shortestLen() + scorer.refLen();
		} else { 
			return 1.0;
		}
	}
	
	/**
	 * Empty source-gap array passed to the reference matcher
	 */
	private static final String[] rgsEmpty = new String[0];

	/**
	 * Alternates an outer latent loop, which refreshes gold hypotheses with updateGold, with an
	 * inner cutting-plane loop that adds the most violating hypothesis per example and retrains
	 * FlexMultiSVM from fresh weights. Returns the objective of the best outer iteration, where
	 * best means a higher BLEU and a different objective.
	 */
	public double svm_train(IWeightVector wvInit,
								double dC,
								int iFeatSize,
								ListExSampler<Bundle> train,
								Vocabulary<Feature> voc,
								List<Set<OptiHyp>> memory,
								int iNumOuter,
								double dDecay,
								double dHopeSize,
								String sModelOut) {
		
		// A fixed seed makes the shuffling of SVM training bundles repeatable between runs.
		Random rand = new Random(1);
		Vocabulary<String> svoc = new Vocabulary<String>();
		ICostFunc<FlexMultiBundle> costs = new AlwaysOneCost<FlexMultiBundle>();

		final BleuScorer orange = new BleuScorer(); orange.primeForOrange();
		
		// Because of the max with 1e-3 below, the tolerance used by each trainer is 1e-3.
		double dEps = 1e-3;
		
		IWeightVector weights = wvInit;
		
		{// initialize the oracles before training
			// Every gold must be set before bundles are built, since the inner loop reads
			// getGoldHyp().fv() directly.
			for (Bundle ex : train) { 
				updateGold(ex, weights, orange, dHopeSize, memory, voc, svoc);
			}
		}

		EvalResult best = evaluateSVM(weights, train, memory, orange, voc, svoc, -1);
		weights.saveToFile(sModelOut);

		int iBestIt = -1;
		// Stops after five outer loops in a row with no accepted improvement.
		for (int j = 0; j < iNumOuter && j - iBestIt < 5; j++) { 
			dEps = Math.max(1e-3, dEps*.1);
			FlexMultiSVM trainer = new FlexMultiSVM(dC, dEps, 0, costs);
			System.err.printf("Latent loop %s, eps=%e, best so far is %s%n",j,dEps,best);
			int iMaxIt = 100;

			boolean bAdded = true; 
			// These lists are rebuilt each outer loop, so constraints from earlier golds are
			// discarded when golds change.
			List<FlexMultiBundle> lSvmTrain = new ArrayList<FlexMultiBundle>();
			List<Set<OptiHyp>> lsSeen = new ArrayList<Set<OptiHyp>>();
			int iMaxBundle = 0;

			int iIt = 0; 
			// Ends as soon as a full pass adds no constraint, or after 100 passes.
			for (int i = 0; i < iMaxIt && bAdded; i++) {
				long start = System.currentTimeMillis();
				
				bAdded = false;

				int iEx = 0;
				for (Bundle ex : train) { 
					// Bundles are created lazily on the first pass, relying on the sampler
					// yielding examples in the same order each pass so iEx lines up.
					if (iEx == lSvmTrain.size()) { 
						FlexMultiBundle b = new FlexMultiBundle(ex.index());
						// The gold enters with cost 0, acting as the reference constraint for this
						// example.
						b.addItem(ex.getGoldHyp().fv(), 0);
						Set<OptiHyp> seen = new HashSet<OptiHyp>();
						seen.add(ex.getGoldHyp());
						lsSeen.add(seen);
						lSvmTrain.add(b);
					}
					
					FlexMultiBundle b = lSvmTrain.get(iEx);
					
					CarmelLattice lattice = ex.getLattice(voc, svoc, weights);
					lattice.updateModelScores(weights);
					
					// Fear hypotheses are stored in the shared memory, so later decodes can
					// compare against them.
					OptiHyp maxLoss = latMemDecode(ex, lattice, memory, weights, orange, bleuFactor(ex, orange),
												   MB.ModelMinusBleu, true);
					double dBleuLoss = orange.calcBleu(maxLoss.match(), ex.refMatch().shortestLen());
					// Cost is the BLEU drop from gold to fear; e.g. gold 0.45 and fear 0.30 with
					// factor 1 give 0.15.
					double dCost = bleuFactor(ex, orange) * (ex.getGoldBleu() - dBleuLoss);
					
					boolean bToAdd = true;
					double dModelLoss = weights.score(maxLoss.fv());
					for (int k = 0; k < b.size(); k++) { 
						// The candidate is skipped unless it violates more than every existing
						// constraint; e.g. an existing item with loss 0 and score 3.0 blocks a
						// candidate with cost 0.2 and score 2.5, since 2.7 <= 3.0.
						if (dCost + dModelLoss <= b.getLoss(k) + weights.score(b.getFeatures(k))) { bToAdd = false; break; }
					}
					
					// Zero or negative costs and hypotheses already in this bundle are never
					// added, which keeps the inner loop finite.
					if (bToAdd && !almostEqual(0.0, dCost) && dCost > 0 && !lsSeen.get(iEx).contains(maxLoss)) { 
						b.addItem(maxLoss.fv(), dCost);
						lsSeen.get(iEx).add(maxLoss);
						bAdded = true; // new constraint added, so iterate again
					}

					if (b.size() > iMaxBundle) { iMaxBundle = b.size(); }
					iEx++;
				}
				ShuffleListExSampler<FlexMultiBundle> svmTrain = new ShuffleListExSampler<FlexMultiBundle>(lSvmTrain, rand);
				// Each pass trains from a new PrimalDualWeightVector rather than warm-starting
				// from the previous weights.
				weights = trainer.train(PrimalDualWeightVector.SVM(dC, iFeatSize), svmTrain);
				long end = System.currentTimeMillis();
				System.err.printf("Training with max bundle %s, %s examples, took %1.1f : ", iMaxBundle, svmTrain.size(), (end-start)/1000.);
				evaluateSVM(weights, train, memory, orange, voc, svoc, iIt++);
			}
			
			// Golds are refreshed with the newly trained weights, and the next outer loop builds
			// its bundles around them.
			for (Bundle ex : train) { 
				updateGold(ex, weights, orange, dHopeSize, memory, voc, svoc);
			}
			EvalResult res = evaluateSVM(weights, train, memory, orange, voc, svoc, j);
			// An outer loop counts as better only if its objective differs measurably from the
			// best and its BLEU is higher.
			if (!almostEqual(res.obj, best.obj) && res.bleu() > best.bleu()) { 
				iBestIt = j; best = res;
				weights.saveToFile(sModelOut);
			}
		}
		System.err.printf("Best obj found on it# %s, score %s%n", iBestIt, best);
		return best.obj;
	}

	/**
	 * Sets each example's gold hypothesis and its sentence BLEU, the target for svm_train and
	 * evaluateSVM.
	 */
	private void updateGold(Bundle ex, IWeightVector weights, BleuScorer scorer,
							double dHopeSize, List<Set<OptiHyp>> memory,
							Vocabulary<Feature> fvoc, Vocabulary<String> svoc) {
		// Both branches decode with ModelPlusBleu and store the result in memory; the squared norm
		// test only distinguishes the zero-weight start.
		if (m_hopeFear) { // always update oracle 
			if (almostEqual(weights.squaredNorm(),0.0)) { 
				//force fancy oracle decoding on first step
				CarmelLattice lattice = ex.getLattice(fvoc, svoc, weights);
				lattice.updateModelScores(weights);
				OptiHyp gold = latMemDecode(ex, lattice, memory, weights, scorer, bleuFactor(ex, scorer), MB.ModelPlusBleu, true);
				ex.setGold(gold, scorer.calcBleu(gold.match(), ex.refMatch().shortestLen()));
			} else {
				//get oracle from (possibly) nontrivial model
				CarmelLattice lattice = ex.getLattice(fvoc, svoc, weights);
				lattice.updateModelScores(weights);
				OptiHyp gold = latMemDecode(ex, lattice, memory, weights, scorer, bleuFactor(ex, scorer), MB.ModelPlusBleu, true);
				ex.setGold(gold, scorer.calcBleu(gold.match(), ex.refMatch().shortestLen()));
			}
		} else {
			CarmelLattice lattice = ex.getLattice(fvoc, svoc, weights);
			lattice.updateModelScores(weights);
			lattice.modelEdgeScore();
			// dHopeSize is truncated to an int to choose how many model-best paths to consider.
			List<MTHype> kbest = lattice.extractKBest((int)dHopeSize);	
			
			// Each comparison re-matches both hypotheses against the reference, so cost grows with
			// k-best size times comparisons.
			Comparator<MTHype> comp = new Comparator<MTHype>() { 
				public int compare(MTHype o1, MTHype o2) {
					int[] o1m = ex.refMatch().match(rgsEmpty, o1.toks().toArray(new String[0]));
					int[] o2m = ex.refMatch().match(rgsEmpty, o2.toks().toArray(new String[0]));
					return Double.compare(scorer.calcBleu(o1m, ex.refMatch().shortestLen()),
							              scorer.calcBleu(o2m, ex.refMatch().shortestLen()));
				}
			};
			final MTHype maxHyp = Collections.max(kbest, comp);
			final int[] matches = ex.refMatch().match(rgsEmpty, maxHyp.toks().toArray(new String[0]));
			
			Set<OptiHyp> memset = null;
			if (memory != null) { memset = memory.get(ex.index()); }
		
			Comparator<OptiHyp> compo = OptiHyp.getBleuComparator(scorer, ex.refMatch().shortestLen());
			// The k-best BLEU winner competes with the stored memory entries by BLEU, and the
			// winner is stored.
			OptiHyp gold = OptiHyp.getStoreMaxHyp(maxHyp.feats(), matches, memset, compo);
			ex.setGold(gold, scorer.calcBleu(gold.match(), ex.refMatch().shortestLen()));
		}
	}

	/**
	 * Measures the SVM's hinge loss between the stored gold and a freshly decoded fear path, plus
	 * corpus BLEU of the model-best, gold and fear outputs. With an empty sampler every average is
	 * NaN.
	 */
	private EvalResult evaluateSVM(IWeightVector weights, IExSampler<Bundle> train, List<Set<OptiHyp>> memory, 
							   BleuScorer latBleu, Vocabulary<Feature> voc, Vocabulary<String> svoc, int it) {
		double dTotalLoss = 0;
		double dTotalCost = 0;
		int iNumExamples = 0;
		
		BleuScorer scorer = new BleuScorer();
		BleuScorer hopeSc = new BleuScorer();
		BleuScorer fearSc = new BleuScorer();
		
		int iRight = 0;
		
		for (Bundle ex : train) {
			CarmelLattice lattice = ex.getLattice(voc, svoc, weights);
			lattice.updateModelScores(weights);

			double dFactor = bleuFactor(ex, latBleu);
			// The false flag keeps evaluation from adding hypotheses to memory.
			OptiHyp modelHyp = latMemDecode(ex, lattice, memory, weights, latBleu, dFactor, MB.ModelOnly, false);
			OptiHyp fearHyp = latMemDecode(ex, lattice, memory, weights, latBleu, dFactor, MB.ModelMinusBleu, false);
			OptiHyp hopeHyp = ex.getGoldHyp();
			
			double dHopeBleu = ex.getGoldBleu();
			double dFearBleu = latBleu.calcBleu(fearHyp.match(), ex.refMatch().shortestLen());
			
			double dCost = dFactor * (dHopeBleu - dFearBleu); 
			
			double dLoss = dCost + weights.score(fearHyp.fv()) - weights.score(hopeHyp.fv());
			// Negative margins are clamped to zero, so well-separated examples add no loss and
			// count as right.
			if (dLoss < 0) { dLoss = 0.; }
			dTotalLoss += dLoss;
			if (almostEqual(dLoss,0)) { iRight++; }

			// Only the model-best scorer feeds the result; the hope and fear scorers are printed
			// for monitoring.
			scorer.foldIn(modelHyp.match(), ex.refMatch().closestRefLen(modelHyp.match()[0]));
			hopeSc.foldIn(hopeHyp.match(), ex.refMatch().closestRefLen(hopeHyp.match()[0]));
			fearSc.foldIn(fearHyp.match(), ex.refMatch().closestRefLen(fearHyp.match()[0]));
			
			dTotalCost += dCost;
			iNumExamples++;
		}
		
		// The objective combines accuracy count, total hinge loss and the weights' own regularizer
		// as computed by weights.obj.
		double dObj = weights.obj(iRight, iNumExamples, dTotalLoss);
		EvalResult res = new EvalResult(it, dTotalLoss/iNumExamples, dObj, scorer, 
										dTotalCost/iNumExamples, (double)iRight/iNumExamples,
										weights.squaredNorm());
		System.err.format("iteration %s: %s (HopeBleu: %1.4f, FearBleu: %1.4f)%n", it, res, hopeSc.calcBleu(false), fearSc.calcBleu(false));
		return res;
	}

	/**
	 * Decodes the lattice under objective mb, then lets the hypothesis compete with the example's
	 * memory using the comparator for the same objective, optionally storing the winner.
	 */
	private OptiHyp latMemDecode(Bundle ex, CarmelLattice lattice, List<Set<OptiHyp>> memory, 
								IWeightVector wv, BleuScorer scorer, double dBleuFactor, MB mb,
								boolean bSaveHypToMem) {
		// A source length of zero makes this ratio infinite or NaN.
		double dRefSrcRatio = (double)ex.refMatch().shortestLen()/ex.srcLen();
		MTHype hyp = lattice.bleuDecode(scorer.matches(), scorer.guesses(), scorer.refLen(), dRefSrcRatio, mb, dBleuFactor);
		int[] matches = ex.refMatch().match(rgsEmpty, hyp.toks().toArray(new String[0]));
		
		Set<OptiHyp> memset = null;
		if (memory != null) { memset = memory.get(ex.index()); }
		
		Comparator<OptiHyp> comp = null;
		// Any other MB value throws, but only after the lattice has already been decoded.
		if (mb == MB.ModelOnly) 			{ comp = OptiHyp.getModelComparator(wv); } else 
		if (mb == MB.ModelMinusBleu) { comp = OptiHyp.getLossComparator(wv, scorer, ex.refMatch().shortestLen(), dBleuFactor); } else 
		if (mb == MB.ModelPlusBleu) 	{ comp = OptiHyp.getGainComparator(wv, scorer, ex.refMatch().shortestLen(), dBleuFactor); } else 
		if (mb == MB.BleuOnly) 				{ comp = OptiHyp.getBleuComparator(scorer, ex.refMatch().shortestLen()); } else 
		{ throw new IllegalArgumentException("Unsupported lattice decode target "+mb); }
		
		return bSaveHypToMem ? OptiHyp.getStoreMaxHyp(hyp.feats(), matches, memset, comp)
									: OptiHyp.getMaxHyp(hyp.feats(), matches, memset, comp);
	}
	

	/**
	 * Runs MIRA epochs: per example it collects a hope and a fear candidate, keeps the higher-BLEU
	 * one as gold, and updates against those still violating the margin. The averaged weights are
	 * evaluated and saved when BLEU improves, stopping after six epochs without one.
	 */
	public void train(ArrayNbestMiraWV weights,
					  IExSampler<Bundle> train,
					  Vocabulary<Feature> voc,
					  BleuScorer scorer,
					  List<Set<OptiHyp>> memory,
					  int kBest,
					  int iNumIt,
					  double dDecay,
					  MiraBackground bg,
					  String sOutFile) {
		Vocabulary<String> svoc = new Vocabulary<String>();
		
		int iBestIt = -1; double dBestBleu = Double.NEGATIVE_INFINITY;
		
		// With a single epoch no evaluation is run, and the first epoch's weights are saved with
		// BLEU 0.
		if (iNumIt > 1) { evaluate(weights, null, train, voc, svoc, -1); }
		
		System.err.println(scorer.summary());
		for (int i = 0; i < iNumIt && i - iBestIt <= 5; i++) {
			long start = System.currentTimeMillis();
			
			int iNumExamples = 0;
			int iNumErrors = 0;
			double dTotalLoss = 0;
			
			for (Bundle ex : train) {
				// The Orange background keeps its counts fixed: no decay here and no folding
				// below.
				if (bg != MiraBackground.Orange) { scorer.scaleCounts(dDecay); } // heuristically avoid older training biasing updates
			
			
				CarmelLattice lattice = ex.getLattice(voc, svoc, weights);
				lattice.updateModelScores(weights);
		
			ArrayRealFV fvGold = new ArrayRealFV();
			List<ArrayRealFV> kbestFeats = new ArrayList<ArrayRealFV>();
			List<Double> kbestLosses = new ArrayList<Double>();
			List<Double> kbestModels = new ArrayList<Double>();
	
			double dRatio = (double)ex.refMatch().shortestLen()/ex.srcLen();

			Set<OptiHyp> mem = null;
			if (memory != null) { mem = memory.get(ex.index()); }
			
			// findOracle then findMaxLoss append in parallel, so index 0 holds the hope candidate
			// and index 1 the fear candidate.
			int[] foundMatches = findOracle(lattice, mem, weights, kBest, scorer, ex.refMatch(), dRatio, kbestFeats, kbestLosses, kbestModels);
			findMaxLoss(lattice, mem, weights, kBest, scorer, ex.refMatch(), dRatio, kbestFeats, kbestLosses, kbestModels);
			// On return kbestLosses holds scaled margins and only violating entries remain; the
			// gold's features are copied into fvGold.
			Pair<Double, Double> pdd = adjustToLosses(scorer.refLen()+ex.refMatch().shortestLen(), 
												      fvGold, kbestFeats, kbestLosses, kbestModels);
			
			double dGoldScore = pdd.fst;
			double dMaxLossScore = pdd.snd;
			
			// An empty list means the fear path no longer violates the gold's margin, so only the
			// averaging clock advances.
			if (kbestFeats.isEmpty()) { 
				weights.tick();
			} else {
				dTotalLoss += dMaxLossScore - dGoldScore;
				weights.update(fvGold, kbestFeats, kbestLosses);
				iNumErrors++;
			}
			
			// With the Model background, the model-best path under the updated weights replaces
			// the oracle as what gets folded; the entries it appends to the lists are not used
			// afterwards.
			if (bg == MiraBackground.Model) { 
				lattice.updateModelScores(weights);
				foundMatches = findModelBest(lattice, 1, scorer, ex.refMatch(), kbestFeats, kbestLosses, kbestModels);
			}
			if (bg != MiraBackground.Orange) { 
				scorer.foldIn(foundMatches, ex.refMatch().closestRefLen(foundMatches[0]));
			}
			
			iNumExamples++;
			if (iNumExamples % 100 == 0) { System.err.printf("%s ", iNumExamples / 100); }
			}
			long end = System.currentTimeMillis();
			System.err.printf(": %s updates in %1.1f", iNumErrors, (end-start)/1000.);
			System.err.printf(" (%1.2f avg loss) : ", dTotalLoss/iNumExamples);
			
			// Evaluation and saving use the averaged weights, not the raw ones.
			ArrayPerceptronAvgWV toTest = (ArrayPerceptronAvgWV)weights.average();
			double dBleu = 0;
			if (iNumIt > 1) { dBleu = evaluate(toTest, memory, train, voc, svoc, i); }
			
			if (i == 0 || dBleu > dBestBleu) { 
				iBestIt = i; dBestBleu = dBleu;
				toTest.saveToFile(sOutFile, voc);
			}
			System.err.println(scorer.summary());
		}
		System.err.printf("Best BLEU found on it# %s, score %1.2f%n", iBestIt, dBestBleu);
	}	
	
	//Used for MIRA
	
	private int[] findOracle(CarmelLattice lattice, Set<OptiHyp> memory, 
						   IWeightVector wv, int kBest, BleuScorer scorer, BleuMatcher refMatch, double dRatio,
						   List<ArrayRealFV> kbestFeats,
						   List<Double> kbestLosses,
						   List<Double> kbestModels) {
		// model scores of the lattice must be updated before calling this
		double dBleuFactor = refMatch.shortestLen() + scorer.refLen();
		
		// Decodes the hope path with a length scale of shortest reference plus background
		// reference length, lets it compete with memory by gain, stores the winner, and appends
		// its features, raw sentence BLEU and model score.
		MTHype hyp = lattice. bleuDecode(scorer.matches(), scorer.guesses(), scorer.refLen(), dRatio, MB.ModelPlusBleu, dBleuFactor);
		int[] matches = refMatch.match(rgsEmpty, hyp.toks().toArray(new String[0]));
		OptiHyp maxGain = OptiHyp.getStoreMaxHyp(hyp.feats(), matches, memory, OptiHyp.getGainComparator(wv, scorer, refMatch.shortestLen(), dBleuFactor));
		kbestFeats.add(maxGain.fv());
		// Stores raw BLEU, not a loss; adjustToLosses converts it later.
		kbestLosses.add(scorer.calcBleu(maxGain.match(), refMatch.shortestLen()));
		kbestModels.add(wv.score(maxGain.fv()));
		
		return maxGain.match();
	}
	
	/**
	 * Appends the kBest model-best paths with their BLEU and model scores, and returns the first
	 * path's matches, or null if none were extracted.
	 */
	private int[] findModelBest(CarmelLattice lattice, int kBest, BleuScorer scorer, BleuMatcher refMatch,
							  List<ArrayRealFV> kbestFeats,
							  List<Double> kbestLosses,
							  List<Double> kbestModels) {
		lattice.modelEdgeScore();
		List<MTHype> out = lattice.extractKBest(kBest);
		
		int[] bestMatches = null;
		for (int i = 0; i < out.size(); i++) {
			int[] matches = refMatch.match(rgsEmpty, out.get(i).toks().toArray(new String[0]));
			// The first path extracted is taken as the model-best.
			if (i == 0) { bestMatches = matches; }
			double dBleu = scorer.calcBleu(matches, refMatch.shortestLen());
			kbestFeats.add((ArrayRealFV)out.get(i).feats());
			kbestLosses.add(dBleu); 
			kbestModels.add(out.get(i).modelScore());
		}
		return bestMatches;
	}
	
	/**
	 * Fear counterpart of findOracle: decodes with ModelMinusBleu, picks the memory or lattice
	 * hypothesis with the highest loss, stores it and appends it to the parallel lists.
	 */
	private void findMaxLoss(CarmelLattice lattice, Set<OptiHyp> memory,
							   IWeightVector wv, int kBest, BleuScorer scorer, BleuMatcher refMatch, double dRatio,
							   List<ArrayRealFV> kbestFeats,
							   List<Double> kbestLosses,
							   List<Double> kbestModels) {

		double dBleuScale = refMatch.shortestLen() + scorer.refLen();
		
		MTHype hyp = lattice.bleuDecode(scorer.matches(), scorer.guesses(), scorer.refLen(), dRatio, MB.ModelMinusBleu, dBleuScale);
		int[] matches = refMatch.match(rgsEmpty, hyp.toks().toArray(new String[0]));
		OptiHyp maxLoss = OptiHyp.getStoreMaxHyp(hyp.feats(), matches, memory,
												 OptiHyp.getLossComparator(wv, scorer, refMatch.shortestLen(), dBleuScale));

		kbestFeats.add(maxLoss.fv());
		kbestLosses.add(scorer.calcBleu(maxLoss.match(), refMatch.shortestLen()));
		kbestModels.add(wv.score(maxLoss.fv()));
	}
	
	/**
	 * Requires at least one candidate; otherwise iMaxBleu stays -1 and the get below throws.
	 * Returns the gold's model score and the largest loss plus model score among kept entries.
	 */
	private Pair<Double, Double> adjustToLosses(double dLenAdjust, ArrayRealFV fvGold, List<ArrayRealFV> kbestFeats, List<Double> kbestLosses, List<Double> kbestModels) {
		double dMaxLoss = Double.NEGATIVE_INFINITY;
		int iMaxBleu = -1;
		boolean[] toRemove = new boolean[kbestFeats.size()];
		// Picks the highest scaled BLEU, and when two are almost equal keeps the one with the
		// higher model score.
		for (int i = 0; i < kbestLosses.size(); i++) {
			if (iMaxBleu <= -1) {
				iMaxBleu = i;
			} else if (almostEqual(dLenAdjust*kbestLosses.get(i),dLenAdjust*kbestLosses.get(iMaxBleu))) {
				if (kbestModels.get(i) > kbestModels.get(iMaxBleu)) { iMaxBleu = i; }
			} else if (dLenAdjust*kbestLosses.get(i) > dLenAdjust*kbestLosses.get(iMaxBleu)) {
				iMaxBleu = i;
			}
		}
		double dMaxBleu = kbestLosses.get(iMaxBleu);
		double dGoldScore = kbestModels.get(iMaxBleu);
		fvGold.makeCopyOf(kbestFeats.get(iMaxBleu));
		toRemove[iMaxBleu] = true;
		// e.g. scale 30, gold BLEU 0.5 with score 2.0, other BLEU 0.4 with score 1.5: loss 3.0,
		// and 4.5 > 2.0 keeps it, making dMaxLoss 4.5.
		for (int i = 0; i < kbestLosses.size(); i++) {
			if (i != iMaxBleu) {
				double dLoss = dLenAdjust*(dMaxBleu - kbestLosses.get(i));
				assert dLoss > -1e-12 : "Error: adjusting to sub-zero loss";
				kbestLosses.set(i, dLoss);
				// Entries whose margin-adjusted score does not exceed the gold's are dropped as
				// already satisfied.
				if (dLoss+kbestModels.get(i) <= dGoldScore) {
					toRemove[i] = true;
				} else if (dLoss+kbestModels.get(i) > dMaxLoss) {
					dMaxLoss = dLoss+kbestModels.get(i);
				}
			}
		}
		//drop the gold and all entries without a margin violation
		for (int i = toRemove.length - 1; i >= 0; i--) {
			if (toRemove[i]) { 
				// Removing from the end keeps the indices still to be visited valid across all
				// three parallel lists.
				kbestFeats.remove(i);
				kbestModels.remove(i);
				kbestLosses.remove(i);
			}
		}
		
		assert  !Double.isInfinite(dMaxLoss) || kbestModels.isEmpty() : "Wha? Infinite loss after adjustToLosses";
		
		// dMaxLoss is negative infinity when nothing was kept, and train does not use it in that
		// case.
		return Pair.of(dGoldScore, dMaxLoss);
	}
	
	/**
	 * Scores the model 1-best per example as corpus BLEU; with a memory, stored hypotheses can
	 * replace the lattice output when they score higher under the model.
	 */
	private double evaluate(IWeightVector weights, List<Set<OptiHyp>> memory, IExSampler<Bundle> train, Vocabulary<Feature>voc, Vocabulary<String> svoc, int it) {	
		BleuScorer scorer = new BleuScorer();
		for (Bundle ex : train) {
			CarmelLattice lattice = ex.getLattice(voc, svoc, weights);
			lattice.updateModelScores(weights);
			lattice.modelEdgeScore();
			// Throws if the lattice yields no path.
			MTHype out = lattice.extractKBest(1).get(0);
			int[] toFold = ex.refMatch().match(rgsEmpty, out.toks().toArray(new String[0]));
			if (memory != null) { 
				Set<OptiHyp> mem = memory.get(ex.index());
				// getMaxHyp compares without storing, so evaluation leaves memory unchanged.
				OptiHyp oh = OptiHyp.getMaxHyp(out.feats(), toFold, mem, OptiHyp.getModelComparator(weights));
				toFold = oh.match();
			}
			scorer.foldIn(toFold, ex.refMatch().closestRefLen(toFold[0]));
		}
		// The false argument is passed through to the corpus BLEU computation, whose meaning is
		// defined by BleuScorer.
		double dBleu = scorer.calcBleu(false);
		System.err.format("iteration %s: %1.2f (%1.2f), sqnorm=%1.2g%n", it, dBleu, scorer.brevity(), weights.squaredNorm());
		return dBleu;
	}
}
