package ca.selmetor.iit.cherryc.SMT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ca.selmetor.iit.cherryc.JobTestBase;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;

/**
 * The lattice jobs of the SMT program on two hand-written Carmel lattices. In the first, the
 * lattice's own scores and the start model (LM heavy) prefer "the cat black sat" over the
 * reference "the black cat sat", which only TM favours, and a far worse "junk" edge spans the
 * whole sentence; in the second, they prefer "rains it" over "it rains".
 */
public class SMTLatticeJobsTest extends JobTestBase
{
	/**
	 * The first line is the final node, and each edge reads (from (to "words a=[...] v=[...]"
	 * weight)). v holds WP, LM and TM in MODEL's order, and WP is the edge's word count. Under
	 * MODEL the path sums are 0.4 + 0.8 = 1.2 for "the cat black sat", 0.4 + 0 + 0.1 = 0.5 for the
	 * reference and 0.1 - 3 = -2.9 for "junk".
	 */
	static final String LAT0 = "4\n"
			+ "(0 (1 \"\\\"the\\\" a=[-1;0-0] v=[1;0.5;0]\" 1.6))\n"
			+ "(1 (2 \"\\\"cat\\\" a=[-1;1-1] v=[1;0.2;0]\" 1.2))\n"
			+ "(2 (3 \"\\\"black\\\" a=[-1;2-2] v=[1;0.1;0]\" 1.1))\n"
			+ "(1 (3 \"\\\"black cat\\\" a=[-1;1-2] v=[2;-0.5;1]\" 0.6))\n"
			+ "(3 (4 \"\\\"sat\\\" a=[-1;3-3] v=[1;0;0]\" 1))\n"
			+ "(0 (4 \"\\\"junk\\\" a=[-1;0-3] v=[1;-3;0]\" 0.00001))\n";
	/**
	 * The edge weights give 1.3 × 1.3 = 1.69 for "it rains" against 2.2 for the single "rains it"
	 * edge. WP ties, and LM favours "rains it" 0.8 to 0.6.
	 */
	static final String LAT1 = "2\n"
			+ "(0 (1 \"\\\"it\\\" a=[-1;0-0] v=[1;0.3;0]\" 1.3))\n"
			+ "(1 (2 \"\\\"rains\\\" a=[-1;1-1] v=[1;0.3;0]\" 1.3))\n"
			+ "(0 (2 \"\\\"rains it\\\" a=[-1;0-1] v=[2;0.8;0]\" 2.2))\n";
	static final String REF = "the black cat sat\nit rains\n";
	static final String SRC = "le chat noir assis\nil pleut\n";
	static final String MODEL = "WP 0.1\nLM 1\nTM 0.1\n";
	static final List<String> REFS = Arrays.asList("the black cat sat", "it rains");
	static final List<String> MODEL_BEST = Arrays.asList("the cat black sat", "rains it");

	String m_sLat, m_sRef, m_sSrc, m_sModel;

	List<String> lines(String sName) throws Exception
	{
		return Files.readAllLines(new File(path(sName)).toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * The lattice numbers line up with the lines of REF and SRC, and the jobs are handed the
	 * directory.
	 */
	void lattices() throws Exception
	{
		f("lat/lat.0000", LAT0);
		f("lat/lat.0001", LAT1);
		m_sLat = path("lat");
		m_sRef = f("ref", REF);
		m_sSrc = f("src", SRC);
		m_sModel = f("model", MODEL);
	}

	/** The model-best output of each lattice under the printed weights. */
	List<String> decodeWith(String sWeights) throws Exception
	{
		// Each call overwrites "trained" and "trained.out".
		String sModel = f("trained", sWeights);
		out(() -> Commands.ModelDecodeLattice(sModel, m_sLat, path("trained.out")));
		return lines("trained.out");
	}

	@Test
	public void miraTrainLatticeLearnsTheReferences() throws Exception
	{
		lattices();
		for (MiraBackground bg : MiraBackground.values()) {
			// Only the Oracle run is given a memory path, so the file read after the loop comes
			// from that run.
			String sMem = bg == MiraBackground.Oracle ? path("mem") : "empty";
			String sOut = out(() -> Commands.MiraTrainLattice(m_sModel, m_sLat, m_sRef, m_sSrc, sMem,
					10, 0.999, bg, 10, 4));
			// The trained model is printed as "name weight" lines, with WP first.
			assertTrue(sOut, sOut.startsWith("WP "));
			assertEquals(bg.toString(), REFS, decodeWith(sOut));
		}
		// the memory keeps the hypotheses met, the reference among them
		List<String> lsMem = lines("mem");
		// Sentence 0 holds the reference's counts: 4 tokens, then 4, 3, 2 and 1 matched n-grams,
		// then 0. After them come its features by index: WP 4, LM 0.5 - 0.5 + 0 = 0, TM 1.
		assertTrue(lsMem.toString(), lsMem.contains("0\t4 4 3 2 1 0;0 4.00000 1 0.00000 2 1.00000"));
		// the lattices may also be named by a glob
		String sOut = out(() -> Commands.MiraTrainLattice(m_sModel, m_sLat + "/lat.*", m_sRef, m_sSrc,
				"empty", 10, 0.999, MiraBackground.Oracle, 10, 4));
		assertEquals(REFS, decodeWith(sOut));
	}

	@Test
	public void svmTrainLatticeLearnsTheReferences() throws Exception
	{
		lattices();
		// The start model must give the model-best rather than the references, or the training
		// below proves nothing.
		assertEquals(MODEL_BEST, decodeWith(MODEL));
		String sOut = out(() -> Commands.SvmTrainLattice(m_sModel, m_sLat, m_sRef, m_sSrc, "empty", 1, 10, 5));
		// Training prints one line per feature of MODEL.
		assertEquals(3, sOut.trim().split("\n").length);
		assertEquals(REFS, decodeWith(sOut));
	}

	@Test
	public void svmTrainLatticeKeepsBestStartWeights() throws Exception
	{
		lattices();
		// The start weights already give the references, so no latent round beats them.
		String sStart = f("start", "WP 0.1\nLM -0.1\nTM 1\n");
		// The weight is printed back as a double, so "TM 1" returns as "TM 1.0".
		assertEquals("WP 0.1\nLM -0.1\nTM 1.0\n",
				out(() -> Commands.SvmTrainLattice(sStart, m_sLat, m_sRef, m_sSrc, "empty", 1, 10, 5)));
	}

	@Test
	public void latticePreparationAndInspection() throws Exception
	{
		lattices();
		// Pruning drops the junk edge; the k-best list is otherwise unchanged.
		out(() -> Commands.PruneLattice(path("lat/lat.0000"), path("pruned.0000")));
		out(() -> Commands.CalcKBest(path("pruned.0000"), 5, path("kbest")));
		List<String> lsKBest = lines("kbest");
		// Five paths were asked for, but with junk gone only two remain.
		assertEquals(2, lsKBest.size());
		// The score is the log of the product of the edge weights. That is ln(1.6 × 1.2 × 1.1 × 1)
		// = ln 2.112 = 0.7476 here, and ln(1.6 × 0.6 × 1) = ln 0.96 = -0.041 for the reference.
		assertTrue(lsKBest.get(0), lsKBest.get(0).matches("the cat black sat \\|\\|\\| 0\\.7476\\d+"));
		assertTrue(lsKBest.get(1), lsKBest.get(1).startsWith("the black cat sat ||| -0.04"));

		out(() -> Commands.PruneAnnotateDir(m_sLat, m_sRef, path("pa")));
		out(() -> Commands.DensityPruneAnnotateDir(m_sLat, m_sRef, 1.0, path("dpa")));
		new File(path("ba")).mkdirs();
		out(() -> Commands.BleuAnnotateLattices(m_sModel, m_sLat, m_sRef, path("ba")));
		for (String sDir : new String[] {"pa", "dpa", "ba"}) {
			CarmelLattice lat = new CarmelLattice(path(sDir + "/lat.0000"), new Vocabulary<Feature>(),
					new Vocabulary<String>());
			// Two paths survive pruning, and the BLEU-split copies of the nodes stay apart.
			assertEquals(sDir, Math.log(sDir.equals("ba") ? 3 : 2), lat.numPaths(), 1e-9);
			MTHype best = lat.bleuDecode(new double[5], new double[5], 0, 1.0, CarmelLattice.MB.BleuOnly, 1.0);
			assertEquals(sDir, "the black cat sat", String.join(" ", best.toks()));
			assertEquals(sDir, "[4, 4, 3, 2, 1, 0]", Arrays.toString(best.matches()));
		}

		// The last column is the log path count, ln 3 and ln 2. 8 is the edge count of the
		// annotated first lattice, which SMTLatticeRulesTest also checks.
		assertEquals("0 lat.0000 8 2.0 1.09861\n1 lat.0001 4 2.0 0.693147\n",
				out(() -> Commands.CalcLatticeDensity(path("ba"), m_sRef)));
		// The raw lattices give the same path counts as the annotated copies.
		assertEquals("0 lat.0000 1.09861\n1 lat.0001 0.693147\n", out(() -> Commands.CalcNumPaths(m_sLat)));
		assertTrue(out(() -> Commands.LatticeSpeedTest(path("pa"))).contains("Read 2 files, 11 lines"));
		out(() -> Commands.LatticeTrainReadTest(path("pa")));
		assertTrue(m_sErr, m_sErr.contains("Loading lat.0001"));
		f("sub", "it rains\n");
		out(() -> Commands.LatticeSubset(m_sLat, m_sRef, path("sub"), path("list")));
		// Only lattice 1 has its reference line in "sub".
		assertEquals(Arrays.asList("lat.0001"), lines("list"));
		// TestList expands the glob into full paths.
		assertEquals(path("lat/lat.0001") + "\n", out(() -> Commands.TestList(m_sLat + "/*.0001")));
	}

	@Test
	public void latticeDecoding() throws Exception
	{
		lattices();
		new File(path("ba")).mkdirs();
		out(() -> Commands.BleuAnnotateLattices(m_sModel, m_sLat, m_sRef, path("ba")));
		String sLat = path("ba");

		// names only: the lattice's own scores
		String sNames = f("names", "WP\nLM\nTM\n");
		// With a file of names alone, the decoder uses the edge weights: 2.112 beats 0.96, and 2.2
		// beats 1.69.
		assertTrue(out(() -> Commands.ModelDecodeLattice(sNames, sLat, path("md"))).contains("edge weights"));
		assertEquals(MODEL_BEST, lines("md"));
		// a model that favours TM and penalises LM
		String sTuned = f("tuned", "WP 0.1\nLM -0.1\nTM 1\n");
		out(() -> Commands.ModelDecodeLattice(sTuned, sLat, path("md")));
		assertEquals(REFS, lines("md"));

		// The linear-BLEU oracle finds the references.
		assertTrue(out(() -> Commands.DecodeLattice(m_sModel, sLat, m_sRef, BleuScorer.LB.LinBrev, 0.1,
				path("dl"))).startsWith("100.00 : "));
		assertEquals(REFS, lines("dl"));

		// MaxBleu: with BLEU alone the references, with the model alone the model-best.
		assertTrue(out(() -> Commands.MaxBleuDecodeLattice(m_sModel, sLat, m_sRef, m_sSrc,
				CarmelLattice.MB.BleuOnly, 10, false, path("mb"))).contains("100.00 : "));
		assertEquals(REFS, lines("mb"));
		out(() -> Commands.MaxBleuDecodeLattice(m_sModel, sLat, m_sRef, m_sSrc, CarmelLattice.MB.ModelOnly,
				10, true, path("mb")));
		assertEquals(MODEL_BEST, lines("mb"));

		// HopeSet keeps the highest-BLEU paths and picks the model-best among them.
		assertTrue(out(() -> Commands.HopeSetDecodeLattice(m_sModel, sLat, m_sRef, m_sSrc, path("hs")))
				.contains("100.00 : "));
		assertEquals(REFS, lines("hs"));

		String sOut = out(() -> Commands.ShouldHaveSaid(m_sLat, m_sRef, m_sSrc, path("shs"), path("ds")));
		// Neither model-best output shares a 4-gram with its reference, which is why 0.00 is
		// expected for them.
		assertTrue(sOut, sOut.contains("RES: 0.00 : ") && sOut.contains("SHS: 100.00 : "));
		assertEquals(REFS, lines("shs"));
		assertEquals(MODEL_BEST, lines("ds"));
		assertFalse(lines("ds").equals(lines("shs")));
	}

	@Test
	public void decodeLatticeAfterAShortSentence() throws Exception
	{
		// A two-word first output has no 3- or 4-grams; the second lattice must still find its
		// reference rather than an arbitrary path.
		f("short/lat.0000", "1\n(0 (1 \"\\\"hi there\\\" a=[-1;0-1] v=[2;0;0]\" 1))\n");
		f("short/lat.0001", "4\n"
				+ "(0 (1 \"\\\"the cat\\\" a=[-1;0-1] v=[2;0;0]\" 1))\n"
				+ "(1 (2 \"\\\"sat\\\" a=[-1;2-2] v=[1;0;0]\" 1))\n"
				+ "(1 (3 \"\\\"zzz qqq on the\\\" a=[-1;2-4] v=[4;0;0]\" 1))\n"
				+ "(2 (3 \"\\\"on the\\\" a=[-1;3-4] v=[2;0;0]\" 1))\n"
				+ "(3 (4 \"\\\"mat\\\" a=[-1;5-5] v=[1;0;0]\" 1))\n");
		String sRef = f("short.ref", "hi there\nthe cat sat on the mat\n");
		String sModel = f("model", MODEL);
		assertTrue(out(() -> Commands.DecodeLattice(sModel, path("short"), sRef, BleuScorer.LB.Lin, 0,
				path("dl"))).startsWith("100.00 : "));
		assertEquals(Arrays.asList("hi there", "the cat sat on the mat"), lines("dl"));
	}
}
