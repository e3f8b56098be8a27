/*
 * Exercises the dual-aware weight vector and the solvers built on it, using tiny hand-made
 * problems. A PrimalDualWeightVector is made in SVM or Maxent mode with a regularizer and size,
 * moved by dual updates, and read through weight, dualObj and squaredNorm. sumSquares recomputes
 * the norm independently of the vector. FlexMultiSVM is judged by its primal-dual gap or by
 * recovering a target distribution. BinaryDaleTrainer and ArrayNbestMiraWV are judged by
 * separating their data and by scoring the same after a save and reload.
 */
package ca.selmetor.iit.cherryc.Common.FlexMulticlass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import ca.selmetor.iit.cherryc.JobTestBase;
import ca.selmetor.iit.cherryc.Common.BinaryClass.BinaryDaleTrainer;
import ca.selmetor.iit.cherryc.Common.BinaryClass.BinaryInstance;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayNbestMiraWV;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayPerceptronAvgWV;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.ArraySimpleWV;
import ca.selmetor.iit.cherryc.Common.Learn.CostFunc.IndexCost;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.ListExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.PrimalDualWeightVector;

/**
 * Issue 3: the dual bookkeeping of PrimalDualWeightVector, FlexMultiSVM in SVM and Maxent mode,
 * BinaryDaleTrainer's saved model and the n-best MIRA update of ArrayNbestMiraWV.
 */
public class DualSolverTest extends JobTestBase
{
	static ArrayRealFV fv(int... feats)
	{
		return new ArrayRealFV(feats, feats.length);
	}

	static double sumSquares(PrimalDualWeightVector w)
	{
		double d = 0.;
		// Summed from the individual weights, so it checks the vector's incrementally kept
		// squaredNorm.
		for (int i = 0; i < w.size(); ++i)
			d += w.weight(i) * w.weight(i);
		return d;
	}

	@Test
	public void updateThenReverseRestoresDualObj()
	{
		for (PrimalDualWeightVector w : Arrays.asList(PrimalDualWeightVector.SVM(2., 4),
				PrimalDualWeightVector.Maxent(2., 4)))
		{
			ArrayRealFV fvA = fv(0, 1), fvB = fv(1, 2, 3);
			// The setup moves each item's dual from its old value (third argument) to its new one
			// (fourth), so the reversal test starts from nonzero weights.
			w.update(1.5, 1., .7, fvA, 0., fvA.sqrNorm(), w.dotProduct(fvA));
			w.update(1.5, 0., .3, fvB, 1., fvB.sqrNorm(), w.dotProduct(fvB));
			double dOld = w.dualObj();
			double[] rgdOld = { w.weight(0), w.weight(1), w.weight(2), w.weight(3) };

			// The EG trainers' step: items sharing a feature, dot products cached before each
			// update, then both reversed in the same order.
			double dDotA = w.dotProduct(fvA);
			w.update(1.5, .7, .4, fvA, 0., fvA.sqrNorm(), dDotA);
			double dDotB = w.dotProduct(fvB);
			w.update(1.5, .3, .6, fvB, 1., fvB.sqrNorm(), dDotB);
			// The step must really change the objective, or restoring it would prove nothing, and
			// the kept norm must still equal the recomputed one.
			assertTrue(Math.abs(w.dualObj() - dOld) > 1e-3);
			assertEquals(sumSquares(w), w.squaredNorm(), 1e-9);
			w.reverse(1.5, .7, .4, fvA, 0., fvA.sqrNorm(), dDotA);
			w.reverse(1.5, .3, .6, fvB, 1., fvB.sqrNorm(), dDotB);

			// Both the objective and all four weights must return to their saved values within
			// rounding.
			assertEquals(dOld, w.dualObj(), 1e-9);
			for (int i = 0; i < 4; ++i)
				assertEquals(rgdOld[i], w.weight(i), 1e-12);
		}
	}

	@Test
	public void optimalAlphaKeepsRowFeasibleAndLowersDual()
	{
		// PieceDale's row: item 0 is not gold, two latent gold items start at 1.
		PrimalDualWeightVector w = PrimalDualWeightVector.SVM(1., 6);
		ArrayRealFV[] rgFv = { fv(0, 1), fv(2, 3), fv(4, 5) };
		double[] u = { 0., 1., 1. }, losses = { 1., 0., 0. }, gNorms = { 0., 4. / 3, 4. / 3 };
		double dOld = w.dualObj();
		// The returned values are changes to u: each dual moves from u[i] to u[i] + alpha[i] in
		// the loop below.
		double[] alpha = w.calculateOptimalAlpha(1., u, rgFv, gNorms, losses);
		double dSum = 0.;
		for (int i = 0; i < 3; ++i)
		{
			w.update(1., u[i], u[i] + alpha[i], rgFv[i], losses[i], rgFv[i].sqrNorm(), w.dotProduct(rgFv[i]));
			assertTrue(u[i] + alpha[i] >= 0.);
			dSum += alpha[i];
		}
		// The changes sum to zero, so the row's total dual of 2 is kept, no dual goes negative,
		// and the objective must fall.
		assertEquals(0., dSum, 1e-12);
		assertTrue(w.dualObj() < dOld - 1e-3);
	}

	@Test
	public void svmSeparatesAndStopsUnderEps()
	{
		// Three classes; class y conjoins the two input features with offset 4*y. Class follows
		// feature 0, 1 or 2; feature 3 is noise.
		int[][] rgX = { { 0, 3 }, { 1, 3 }, { 2, 3 }, { 0, 1 }, { 1, 2 }, { 2, 0 } };
		int[] rgY = { 0, 1, 2, 0, 1, 2 };
		List<FlexMultiBundle> lsTrain = new ArrayList<FlexMultiBundle>();
		List<Double> costs = new ArrayList<Double>();
		for (int i = 0; i < rgX.length; ++i)
		{
			FlexMultiBundle b = new FlexMultiBundle(i);
			// The gold item gets loss 0 and each other class loss 1, as getLoss reads back below.
			b.addItem(joint(rgX[i], rgY[i]), 0);
			for (int y = 0; y < 3; ++y)
				if (y != rgY[i])
					b.addItem(joint(rgX[i], y), 1);
			lsTrain.add(b);
			// Costs alternate 1 and 2 by bundle index, which IndexCost and the primal check both
			// read through b.index().
			costs.add(1. + i % 2);
		}
		double dC = 10., dEps = 1e-4;
		// A raw IndexCost, as Emot passes it, reads each bundle's index.
		@SuppressWarnings({ "rawtypes", "unchecked" })
		FlexMultiSVM trainer = new FlexMultiSVM(dC, dEps, 0, new IndexCost(costs));
		// 12 weights cover 3 classes times 4 features, matching joint's offset of 4 per class.
		PrimalDualWeightVector w = trainer.train(PrimalDualWeightVector.SVM(dC, 12),
				new ShuffleListExSampler<FlexMultiBundle>(lsTrain, new Random(1)));

		double dLoss = 0.;
		for (FlexMultiBundle b : lsTrain)
		{
			// Starting dMax at 0 floors each bundle's hinge loss at zero before it is weighted by
			// the bundle's cost.
			double dGold = w.score(b.getFeatures(0)), dMax = 0.;
			for (int k = 1; k < b.size(); ++k)
			{
				assertTrue(dGold > w.score(b.getFeatures(k)));
				dMax = Math.max(dMax, b.getLoss(k) + w.score(b.getFeatures(k)) - dGold);
			}
			dLoss += costs.get(b.index()) * dMax;
		}
		double dPrim = dC * dLoss + 0.5 * sumSquares(w);
		// The gap is the sum of primal and dualObj over the primal, so it must be below dEps and
		// not below zero beyond rounding.
		double dGap = (dPrim + w.dualObj()) / dPrim;
		assertTrue("gap " + dGap, dGap < dEps && dGap > -1e-9);
	}

	static ArrayRealFV joint(int[] x, int y)
	{
		// The two ids are put in ascending order; for example x = {2, 0} with y = 2 gives ids 8
		// and 10.
		int a = Math.min(x[0], x[1]), b = Math.max(x[0], x[1]);
		return fv(a + 4 * y, b + 4 * y);
	}

	@Test
	public void maxentRecoversSoftTarget()
	{
		// SMT's MaxentProbStub: four classes with one feature each.
		double dC = 1e5;
		double[] ptilde = { .5, .3, .15, .05 };
		ArrayRealFV[] rgFv = { fv(0), fv(1), fv(2), fv(3) };
		FlexMultiBundle bundle = new FlexMultiBundle(0, 1., rgFv, ptilde);
		PrimalDualWeightVector w = PrimalDualWeightVector.Maxent(dC, 4);
		new FlexMultiSVM(dC, 1e-3, 0, new BundleCoster(1e9)).train(w,
				new ListExSampler<FlexMultiBundle>(Collections.singletonList(bundle)));
		double dZ = 0.;
		for (int i = 0; i < 4; ++i)
			dZ += Math.exp(w.weight(i));
		for (int i = 0; i < 4; ++i)
			assertEquals(ptilde[i], Math.exp(w.weight(i)) / dZ, 1e-4);
	}

	@Test
	public void binaryDaleModelReloadsThroughArraySimpleWV() throws Exception
	{
		// Feature 0 is a bias, 1 marks the positives, 2 the negatives, 3 is noise.
		List<BinaryInstance> lTrain = new ArrayList<BinaryInstance>();
		int[][] rgX = { { 0, 1 }, { 0, 1, 3 }, { 0, 2 }, { 0, 2, 3 }, { 0, 1 } };
		boolean[] rgY = { true, true, false, false, true };
		for (int i = 0; i < rgX.length; ++i)
			lTrain.add(new BinaryInstance(fv(rgX[i]), rgY[i], 1. + i, i));
		String sModel = m_tmp.newFile("model").getPath();
		PrimalDualWeightVector w = BinaryDaleTrainer.train(PrimalDualWeightVector.SVM(1., 4),
				new ListExSampler<BinaryInstance>(lTrain), new ListExSampler<BinaryInstance>(lTrain), false, sModel);
		// The file BinaryDaleTrainer wrote is read back by ArraySimpleWV and must give the same
		// scores as the returned vector.
		ArraySimpleWV wvLoaded = new ArraySimpleWV(sModel);
		for (BinaryInstance inst : lTrain)
		{
			// Each instance must fall on its label's side: positive score for true, negative for
			// false.
			assertTrue(w.score(inst.fv()) * (inst.y() ? 1 : -1) > 0);
			assertEquals(w.score(inst.fv()), wvLoaded.score(inst.fv()), 1e-9);
		}
	}

	@Test
	public void nbestMiraUpdateRanksGoldFirst() throws Exception
	{
		ArrayNbestMiraWV wv = new ArrayNbestMiraWV(4, 100., 1e-8);
		wv.initialize(new double[] { 0., .5, 1., 0. });
		ArrayRealFV fvGold = fv(0, 3);
		List<ArrayRealFV> kbest = Arrays.asList(fv(1, 3), fv(2));
		List<Double> losses = Arrays.asList(1., .5);
		wv.update(fvGold, kbest, losses);
		for (int k = 0; k < kbest.size(); ++k)
			assertTrue(wv.score(fvGold) - wv.score(kbest.get(k)) > losses.get(k) - 1e-6);

		// What a MiraLatticeStep saves, the next one loads.
		String sModel = m_tmp.newFile("mira").getPath();
		wv.saveWeightsAndTotalsToFile(sModel);
		ArrayNbestMiraWV wvLoaded = new ArrayNbestMiraWV(sModel, 100., 1e-8);
		assertEquals(wv.score(fvGold), wvLoaded.score(fvGold), 1e-9);
		// The reloaded vector's average view is expected to be an ArrayPerceptronAvgWV.
		assertTrue(wvLoaded.average() instanceof ArrayPerceptronAvgWV);
	}
}
