package ca.selmetor.iit.cherryc.Common.Learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import ca.selmetor.iit.cherryc.JobTestBase;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;

/**
 * The online learners (PerceptronWV, PassAggressWV, ArrayPerceptronWV with its averaged view,
 * ArrayPegasosWV) on a tiny separable two-class problem, and what they save read back through the
 * readers that the programs use.
 */
public class WeightVectorTest extends JobTestBase
{
	/**
	 * Names of feature ids 0 to 3.
	 */
	static final String[] FEATS = { "a", "b", "c", "d" };
	// Each row: feature ids, then the gold class (0 or 1) last. Class follows feature a vs b.
	static final int[][] DATA = { { 0, 2, 0 }, { 1, 2, 1 }, { 0, 3, 0 }, { 1, 3, 1 }, { 1, 0, 1 } };

	static final FeatureFactory FF = new FeatureFactory();

	/** Class-conjoined features of example x for class y, as a hash or an array vector. */
	static IFeatureVector phi(int[] x, int y, boolean bArray)
	{
		if (bArray)
		{
			// Feature f for class y sits at 2f + y, so four features need 8 weights; for example x
			// = {1, 3} with y = 0 gives {2, 6}.
			int[] feats = { Math.min(x[0], x[1]) * 2 + y, Math.max(x[0], x[1]) * 2 + y };
			return new ArrayRealFV(feats, new double[] { 1., 1. }, 2);
		}
		// The hash form builds each feature from its name and the class.
		HashRealFV fv = new HashRealFV();
		fv.append(FF.build(FEATS[x[0]], "" + y));
		fv.append(FF.build(FEATS[x[1]], "" + y));
		return fv;
	}

	/** Updates whenever gold does not beat the other class by dMargin, else ticks. */
	static void train(IWeightVector wv, boolean bArray, double dMargin)
	{
		// Ten passes; ticking on a correct example keeps averaged learners counting every example.
		for (int it = 0; it < 10; ++it)
			for (int[] x : DATA)
			{
				IFeatureVector fvGold = phi(x, x[2], bArray), fvOther = phi(x, 1 - x[2], bArray);
				// Margin 0 is the perceptron condition; Pegasos is run with 1.
				if (wv.score(fvGold) - wv.score(fvOther) <= dMargin)
					wv.update(fvGold, fvOther);
				else
					wv.tick();
			}
	}

	static void assertSeparates(IWeightVector wv, boolean bArray)
	{
		for (int[] x : DATA)
			assertTrue(wv.score(phi(x, x[2], bArray)) > wv.score(phi(x, 1 - x[2], bArray)));
	}

	static void assertSameScores(IWeightVector wvExp, IWeightVector wvGot, boolean bArray)
	{
		for (int[] x : DATA)
			for (int y = 0; y < 2; ++y)
				assertEquals(wvExp.score(phi(x, y, bArray)), wvGot.score(phi(x, y, bArray)), 1e-9);
	}

	@Test
	public void eachLearnerSeparatesTheProblem()
	{
		PerceptronWV pwv = new PerceptronWV();
		train(pwv, false, 0.);
		assertSeparates(pwv, false);
		assertSeparates(pwv.average(), false);

		PassAggressWV pa = new PassAggressWV();
		train(pa, false, 0.);
		// Only the averaged PassAggress vector is checked.
		assertSeparates(pa.average(), false);

		ArrayPerceptronWV apwv = new ArrayPerceptronWV(8);
		train(apwv, true, 0.);
		IWeightVector avg = apwv.average();
		assertSeparates(avg, true);

		ArrayPegasosWV peg = new ArrayPegasosWV(8, 0.1);
		train(peg, true, 1.);
		assertSeparates(peg, true);
		// The norm is kept incrementally; it must match the weights.
		double dNorm = 0.;
		for (int i = 0; i < peg.size(); ++i)
			dNorm += peg.weight(i) * peg.weight(i);
		assertEquals(dNorm, peg.squaredNorm(), 1e-9);
	}

	@Test
	public void perceptronTotalsStayCurrentAcrossTicksAndSaves()
	{
		// Update +1 at iteration 1, three ticks, then -1 at iteration 5: the weight was 1 for four
		// iterations and 0 for one, so the average is 4/5.
		PerceptronWV pwv = new PerceptronWV();
		HashRealFV fv = new HashRealFV();
		fv.append(FF.build("f"));
		pwv.update(fv, HashRealFV.makeEmpty());
		pwv.tick();
		pwv.tick();
		pwv.tick();
		// Three ticks at weight 1 keep the average at 1.
		assertEquals(1., pwv.average().score(fv), 1e-9);
		pwv.update(HashRealFV.makeEmpty(), fv);
		assertEquals(0.8, pwv.average().score(fv), 1e-9);

		String sRaw = path("raw"), sAvg = path("avg");
		pwv.saveToFile(sRaw);
		IWeightVector loaded = WeightVectors.load(sRaw);
		// The current weight is 0 after the -1 update; only the average keeps 0.8.
		assertEquals(0., loaded.score(fv), 1e-9);
		assertEquals(0.8, loaded.average().score(fv), 1e-9);
		// Training goes on from the loaded totals as it would have from the original.
		loaded.tick();
		// One more iteration at weight 0 makes the total 4 over 6.
		assertEquals(4. / 6, loaded.average().score(fv), 1e-9);

		pwv.average().saveToFile(sAvg);
		// An averaged vector saves plain weights, so loading it gives 0.8 directly.
		assertEquals(0.8, WeightVectors.load(sAvg).score(fv), 1e-9);
	}

	@Test
	public void savedModelsLoadBackWithTheSameScores()
	{
		PerceptronWV pwv = new PerceptronWV();
		train(pwv, false, 0.);
		String sP = path("percep"), sS = path("simple");
		pwv.saveToFile(sP);
		assertSameScores(pwv, WeightVectors.load(sP), false);
		assertSameScores(pwv.average(), WeightVectors.load(sP).average(), false);
		pwv.average().saveToFile(sS);
		// SimpleWV reads the averaged file through the same factory, so feature names must
		// round-trip.
		assertSameScores(pwv.average(), new SimpleWV(sS, FF), false);
		SimpleWV swv = new SimpleWV(sS, FF);
		swv.saveToFile(sS + "2");
		assertSameScores(swv, WeightVectors.load(sS + "2"), false);

		ArrayPerceptronWV apwv = new ArrayPerceptronWV(8);
		train(apwv, true, 0.);
		String sA = path("apercep");
		IWeightVector avg = apwv.average();
		avg.saveToFile(sA);
		assertSameScores(avg, WeightVectors.load(sA), true);

		ArrayPegasosWV peg = new ArrayPegasosWV(8, 0.1);
		train(peg, true, 1.);
		String sG = path("pegasos");
		peg.saveToFile(sG);
		// Pegasos saves weights that the plain array reader scores identically.
		assertSameScores(peg, new ArraySimpleWV(sG), true);
		// Piecewise restarts Pegasos from a saved model.
		assertSameScores(peg, new ArrayPegasosWV(8, 0.1, new ArraySimpleWV(sG)), true);

		// With a vocabulary, both array learners write feature names that SimpleWV reads.
		Vocabulary<Feature> voc = new Vocabulary<Feature>();
		for (int i = 0; i < 8; ++i)
			voc.lookupIndex(FF.build("f" + i));
		// Vocabulary index i maps to "f" + i, so array weight i is read back as that feature.
		peg.saveToFile(sG + ".voc", voc);
		((ArrayPerceptronAvgWV) avg).saveToFile(sA + ".voc", voc);
		SimpleWV swvPeg = new SimpleWV(sG + ".voc", FF), swvAvg = new SimpleWV(sA + ".voc", FF);
		for (int i = 0; i < 8; ++i)
		{
			assertEquals(peg.weight(i), swvPeg.weight(FF.build("f" + i)), 1e-9);
			assertEquals(avg.weight(i), swvAvg.weight(FF.build("f" + i)), 1e-9);
		}
	}

	@Test
	public void combinedModelsAverageWeightsAndTotals()
	{
		HashRealFV fvF = new HashRealFV(), fvG = new HashRealFV();
		fvF.append(FF.build("f"));
		fvG.append(FF.build("g"));
		PerceptronWV p1 = new PerceptronWV(), p2 = new PerceptronWV();
		p1.update(fvF, HashRealFV.makeEmpty()); // f = 1 for 2 iterations: total 2
		p1.tick();
		p2.update(fvG, fvF); // g = 1, f = -1 for 2 iterations: totals 2 and -2
		p2.tick();
		p1.saveToFile(path("m.shard.0"));
		p2.saveToFile(path("m.shard.1"));
		IWeightVector comb = WeightVectors.combineModels(
				Arrays.asList(path("m.shard.0"), path("m.shard.1")));
		// Current weights are averaged across shards: f is (1 - 1)/2 = 0 and g is (0 + 1)/2 = 0.5.
		assertEquals(0., comb.score(fvF), 1e-9);
		assertEquals(0.5, comb.score(fvG), 1e-9);
		// numIt is 1 + 1; totals are 0 for f and 1 for g.
		assertEquals(0., comb.average().score(fvF), 1e-9);
		assertEquals(0.5, comb.average().score(fvG), 1e-9);

		p1.average().saveToFile(path("s.shard.0"));
		p2.average().saveToFile(path("s.shard.1"));
		IWeightVector combS = WeightVectors.combineModels(
				Arrays.asList(path("s.shard.0"), path("s.shard.1")));
		// Averaged shards combine the same way: f is (1 - 1)/2 = 0 and g is 0.5.
		assertEquals(0., combS.score(fvF), 1e-9);
		assertEquals(0.5, combS.score(fvG), 1e-9);
	}
}
