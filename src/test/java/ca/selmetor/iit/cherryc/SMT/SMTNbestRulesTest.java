package ca.selmetor.iit.cherryc.SMT;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ca.selmetor.iit.cherryc.JobTestBase;
import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.ArraySimpleWV;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;

import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The rules the n-best jobs rest on: BLEU match counts and the brevity penalty, the gains
 * BundleStream reads, and a Bundle's losses, gold choice and cluster copies.
 */
public class SMTNbestRulesTest extends JobTestBase
{
	/**
	 * HOPE is static. Clearing it here stops a failed assertion in lossesAndGoldChoice from
	 * leaving it set for other tests.
	 */
	@After
	public void clearHope()
	{
		SMTMiraNBestTrain.HOPE = false;
	}

	static String[] toks(String s)
	{
		return s.split(" ");
	}

	@Test
	public void matchesAreClippedAndUseTheClosestReference()
	{
		BleuMatcher m = new BleuMatcher(new String[][] { toks("the cat sat"), toks("the the cat sat down") }, 4);
		// "the" clipped to 2 (second reference), "the the" and "the cat" match, one trigram
		assertArrayEquals(new int[] { 4, 3, 2, 1, 0, 0 }, m.match(new String[0], toks("the the the cat")));
		assertEquals(3, m.shortestLen());
		// 4 tokens lie one away from both 3 and 5, and the tie goes to the shorter reference.
		assertEquals(3, m.closestRefLen(4));
		assertEquals(5, m.closestRefLen(5));
	}

	@Test
	public void brevityPenaltyOnlyForShortOutput()
	{
		BleuScorer sc = new BleuScorer();
		// all precisions 1: a 5-token output against a 10-token reference keeps exp(1 - 10/5)
		sc.foldIn(new int[] { 5, 5, 4, 3, 2, 0 }, 10);
		assertEquals(100 * Math.exp(-1), sc.calcBleu(false), 1e-9);
		BleuScorer scLong = new BleuScorer();
		scLong.foldIn(new int[] { 5, 5, 4, 3, 2, 0 }, 4);
		// Output longer than the reference carries no penalty.
		assertEquals(100.0, scLong.calcBleu(false), 1e-9);
		// BLEU+1 smooths the orders above one, so no trigram match still scores above 0
		double dPlusOne = new BleuScorer().calcBleuPlusOne(new int[] { 3, 3, 1, 0, 0, 0 }, 3, false);
		// Each order is smoothed as (m + 1)/(g + 1): 3/3, 2/3, 1/2 and 1/1 for 3, 2, 1 and 0
		// guesses. The lengths match, so brevity is 1.
		assertEquals(Math.pow(1.0 * (2 / 3.0) * (1 / 2.0) * 1.0, 0.25), dPlusOne, 1e-9);
	}

	@Test
	public void bundleStreamReadsDenseAndSparseFeaturesAndTheChosenGain() throws Exception
	{
		Vocabulary<Feature> voc = new Vocabulary<Feature>();
		FeatureFactory ff = new FeatureFactory();
		for (String s : new String[] { "LM", "TM", "WP" }) { voc.lookupIndex(ff.build(s)); }
		String sFeat = f("feat", "0\t-1\t0\t2\n0\t1:-3 2:1\n");
		// The file has two gain columns, and gain column 2 below picks 7 and 8.
		String sBleu = f("bleu", "0 0.25 7\n0 0.75 8\n");
		String sTgt = f("tgt", "0\tthe cat\n0\tthe dog\n");
		List<BleuMatcher> lsRefs = BleuMatcher.getMatchers(f("ref", "the cat\n"));
		Iterator<SMTMiraNBestTrain.Bundle> it = new BundleStream(sFeat, sBleu, sTgt, lsRefs, voc, 2).iterator();
		SMTMiraNBestTrain.Bundle b = it.next();
		assertFalse(it.hasNext());
		assertEquals(2, b.size());
		// Dense values are stored by position, and the sparse line keeps its own indices.
		assertEquals(new ArrayRealFV("0 -1 1 0 2 2"), new ArrayRealFV(b.getFeatures(0).toString()));
		assertEquals(new ArrayRealFV("1 -3 2 1"), new ArrayRealFV(b.getFeatures(1).toString()));
		// "the dog" against "the cat" gives two tokens with one unigram matched.
		assertArrayEquals(new int[] { 2, 1, 0, 0, 0, 0 }, b.getMatches(1));
		// Cost is the best gain minus the item's gain: 8 - 7 = 1 and 8 - 8 = 0.
		b.makeLosses();
		assertEquals(1.0, b.getCost(0), 0);
		assertEquals(0.0, b.getCost(1), 0);
		// computed BLEU+1: the exact match has gain 1
		SMTMiraNBestTrain.Bundle bDyn = new BundleStream(sFeat, sBleu, sTgt, lsRefs, voc, -2).iterator().next();
		assertEquals(1.0, bDyn.getGain(0), 1e-9);
		// a reference past the last n-best index ends the stream after the last bundle
		Iterator<SMTMiraNBestTrain.Bundle> itShort = new BundleStream(sFeat, sBleu, sTgt,
				BleuMatcher.getMatchers(f("ref2", "the cat\nthe end\n")), voc, 2).iterator();
		itShort.next();
		assertFalse(itShort.hasNext());
	}

	/** Items: (feature 0 value, gain) = (0, 0.9), (1, 0.9), (3, 0.5), (4, 0.0). */
	static SMTMiraNBestTrain.Bundle bundle()
	{
		SMTMiraNBestTrain.Bundle b = new SMTMiraNBestTrain.Bundle(0, new BleuMatcher(toks("a b"), 4));
		// After makeLosses the costs are 0, 0, 0.4 and 0.9.
		double[][] rgdItems = { { 0, 0.9 }, { 1, 0.9 }, { 3, 0.5 }, { 4, 0.0 } };
		for (double[] item : rgdItems) {
			b.addItem(new ArrayRealFV(new int[] { 0 }, new double[] { item[0] }, 1), item[1], new int[6], null);
		}
		b.setMaxGain(0.9);
		b.makeLosses();
		return b;
	}

	@Test
	public void lossesAndGoldChoice()
	{
		SMTMiraNBestTrain.Bundle b = bundle();
		assertEquals(0.4, b.getCost(2), 1e-12);
		// The model scores are 0, 0.25, 0.75 and 1.0.
		ArraySimpleWV w = new ArraySimpleWV(new double[] { 0.25 });
		// two items share the lowest cost: the higher model score wins
		assertEquals(1, b.findGold(w));
		assertEquals(3, b.maxModel(w));
		// cost + score: 0.9+0 and 0.9+1.0 for items 0 and 3 -> item 3
		assertEquals(3, b.findMaxLoss(w));
		// The loss is the top cost plus score minus the gold's score: 0.9 + 1.0 - 0.25.
		assertEquals(0.9 + 1.0 - 0.25, b.calcLoss(w), 1e-12);
		// hope: score - cost is -0.4+0.75 = 0.35 for item 2, the best
		SMTMiraNBestTrain.HOPE = true;
		assertEquals(2, b.findGold(w));
		// Under HOPE the gold's cost counts as well: (0.9 + 1.0) - (0.4 + 0.75) = 0.75.
		assertEquals(0.9 - 0.4 + 1.0 - 0.75, b.calcLoss(w), 1e-12);
		SMTMiraNBestTrain.HOPE = false;
		// a weight vector that ranks the gold first has no loss
		assertEquals(0.0, b.calcLoss(new ArraySimpleWV(new double[] { -1 })), 0);
	}

	@Test
	public void clusterCopiesFireTheirOwnBlock()
	{
		SMTMiraNBestTrain.Bundle b = bundle();
		b.addSourceFeats(new ArrayRealFV(new int[] { 1 }, new double[] { 1 }, 1));
		b.dupeItems(1, 2);
		// Each of the four items is copied for two clusters.
		assertEquals(8, b.size());
		// Copy 6 is item 2 of cluster 1: its feature-0 value 3 moves to index 2, and the source
		// feature moves to 3.
		assertEquals(new ArrayRealFV("2 3 3 1"), b.getFeatures(6));
		assertEquals(1, b.getCluster(6));
		// A copy keeps its item's cost, 0.9 - 0.5.
		assertEquals(0.4, b.getCost(6), 1e-12);
		// cluster 1 weights feature 0 by -1 (its block is features 2 and 3)
		ArraySimpleWV w = new ArraySimpleWV(new double[] { 1, 0, -1, 0 });
		Pair<Integer, Double> best = b.findBestCluster(w, 2);
		// Item 3 in cluster 0 scores 1 × 4 = 4, and no cluster-1 copy scores above 0.
		assertEquals(Integer.valueOf(3), best.fst);
		assertEquals(0, b.getCluster(best.fst));
		assertEquals(4.0 - 0.0, best.snd, 1e-12);
	}
}
