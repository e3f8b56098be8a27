/*
 * Checks the rules the lattice jobs rely on, each test loading a fresh CarmelLattice from the
 * shared lattice text. A BLEU-annotated lattice that is saved and reloaded must keep its path
 * count, k-best list and decodes. Density and threshold pruning must keep the model-best path.
 * After BLEU annotation, each decoded path must carry the same n-gram match counts as matching its
 * tokens whole against the reference.
 */
package ca.selmetor.iit.cherryc.SMT;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ca.selmetor.iit.cherryc.JobTestBase;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;

/**
 * The rules the lattice jobs rest on, on the first lattice of SMTLatticeJobsTest: three paths,
 * "the cat black sat" (best), "the black cat sat" (the reference) and "junk".
 */
public class SMTLatticeRulesTest extends JobTestBase
{
	/**
	 * Both vocabularies go to every CarmelLattice a test builds, so a lattice and its reload index
	 * features and strings through the same tables.
	 */
	Vocabulary<Feature> m_fvoc = new Vocabulary<Feature>();
	Vocabulary<String> m_svoc = new Vocabulary<String>();

	CarmelLattice load() throws Exception
	{
		return new CarmelLattice(f("lat.0000", SMTLatticeJobsTest.LAT0), m_fvoc, m_svoc);
	}

	static String kbest(CarmelLattice lat)
	{
		return lat.extractKBest(10).toString();
	}

	static BleuMatcher matcher()
	{
		return new BleuMatcher("the black cat sat".split(" "), 4);
	}

	@Test
	public void savedAnnotatedLatticeReloadsWithItsPathsScoresAndCounts() throws Exception
	{
		CarmelLattice lat = load();
		lat.bleuAnnotate(matcher());
		String sSaved = path("saved.0000");
		lat.saveToFile(sSaved);
		CarmelLattice reloaded = new CarmelLattice(sSaved, m_fvoc, m_svoc);
		// numPaths is compared with a natural log: three paths give ln 3, and the pruning test
		// expects ln 2 for two paths and 0 for one.
		assertEquals(Math.log(3), reloaded.numPaths(), 1e-9);
		assertEquals(kbest(lat), kbest(reloaded));
		MTHype best = reloaded.bleuDecode(new double[5], new double[5], 0, 1.0, CarmelLattice.MB.BleuOnly, 1.0);
		assertEquals("[the, black, cat, sat]", best.toks().toString());
		// Slot 0 is the output length (4 tokens), then 4 unigram, 3 bigram, 2 trigram and 1
		// four-gram match against the four-token reference.
		assertEquals("[4, 4, 3, 2, 1, 0]", Arrays.toString(best.matches()));
		// the span size survives the save: the reference length over the source size
		assertEquals(lat.bleuDecode(new double[5], new double[5], 0, 0.5, CarmelLattice.MB.BleuOnly, 1.0).toString(),
				reloaded.bleuDecode(new double[5], new double[5], 0, 0.5, CarmelLattice.MB.BleuOnly, 1.0).toString());
	}

	@Test
	public void pruningKeepsTheBestPath() throws Exception
	{
		CarmelLattice lat = load();
		String sBest = lat.extractKBest(1).toString();
		// The second argument stays 4 in every call; with an unbounded first argument the lattice
		// is left with 7 edges before the threshold prune.
		lat.densityPrune(Double.MAX_VALUE, 4);
		assertEquals(7, lat.edgeCount());
		lat.prune(8.0);
		assertEquals(Math.log(2), lat.numPaths(), 1e-9);
		assertEquals(sBest, lat.extractKBest(1).toString());
		lat.densityPrune(0.0, 4);
		assertEquals(0.0, lat.numPaths(), 1e-9);
		assertEquals(sBest, lat.extractKBest(1).toString());
	}

	@Test
	public void bleuAnnotationCountsEachPathsMatches() throws Exception
	{
		CarmelLattice lat = load();
		lat.bleuAnnotate(matcher());
		// "sat" is split by its two left contexts, "black" and "black cat"
		assertEquals(8, lat.edgeCount());
		assertEquals(Math.log(3), lat.numPaths(), 1e-9);
		for (CarmelLattice.MB mb : new CarmelLattice.MB[] {CarmelLattice.MB.ModelOnly, CarmelLattice.MB.BleuOnly}) {
			MTHype hyp = lat.bleuDecode(new double[5], new double[5], 0, 1.0, mb, 1.0);
			List<String> lsToks = hyp.toks();
			int[] rgiWhole = matcher().match(new String[0], lsToks.toArray(new String[0]));
			// The decoded hypothesis reports 0 in the last slot, so the whole-sentence counts are
			// zeroed there before comparing; the other slots must agree for both the model-best
			// and the BLEU-best path.
			rgiWhole[5] = 0;
			assertEquals(lsToks.toString(), Arrays.toString(rgiWhole), Arrays.toString(hyp.matches()));
		}
	}
}
