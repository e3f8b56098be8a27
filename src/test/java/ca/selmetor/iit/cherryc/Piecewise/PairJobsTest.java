/*
 * TreeToPairs writes one line per modifier and candidate head, CutEmptyEvents filters that output,
 * and CheckExamples reads the result alongside label files made by the per-filter label jobs;
 * pairs() in the base class runs the first two in that order.
 */
package ca.selmetor.iit.cherryc.Piecewise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Latent training pairs built from the trees: the gold-tree oracle of filters, the cut of
 * positives no filter explains, and the check against per-token labels.
 */
public class PairJobsTest extends PiecewiseTestBase
{
	@Test
	public void treeToPairsListsFiltersRootsAndGoldRootPerPair() throws Exception
	{
		String sTree = f("t.tree", TREE), sNar = f("nar", "");
		String sOut = out(() -> Commands.TreeToPairs(sTree, sNar, 1000));
		// The fields are: modifier, head (-1 is ROOT), 1 if the gold tree lacks the link and -1 if
		// it has it, the filters that fire, the candidate roots, and the sentence's gold root;
		// John's gold head 1 therefore reads -1 NONE.
		assertTrue(sOut.startsWith("58\nROOT_ROOT_-1 John_NNP_2 sleeps_VBZ_0 ._._2\n"
				+ "0 -1 1 HTOR,HTOR1,HTOR5,ROOT 1,2 1\n0 1 -1 NONE  1\n0 2 1 NAH,HTOR1,ROOT 1 1\n"
				+ "1 -1 -1 NONE 0,2 1\n1 0 1 NAH  1\n1 2 1 NAH,HTOL,HTOL5  1\n"
				+ "2 -1 1 HTOL1,ROOT 0,1 1\n2 0 1 NAH,HTOL1,ROOT 1 1\n2 1 -1 NONE  1\n"));
		assertTrue(sOut.endsWith("12 -1 1 HTOL1,ROOT 11,13 11\n12 11 -1 NONE  11\n"
				+ "12 13 1 NAH,HTOL,HTOL1,HTOL5  11\n13 -1 1 ROOT 11,12 11\n13 11 -1 NONE 12 11\n13 12 1 NAH  11\n"));
		// 14 is the number of tokens in TREE.
		assertTrue(m_sErr.contains("Caught 14 true links"));
		// a NAR file restricts the roots: only the verbs may be roots
		String sNar2 = f("nar2", out(() -> Commands.SimpleNARTag(sTree)));
		// Only "sleeps" (token 1) remains as a root candidate of John's ROOT pair.
		assertTrue(out(() -> Commands.TreeToPairs(sTree, sNar2, 1000)).contains("\n0 -1 1 HTOR,HTOR1,HTOR5,ROOT 1 1\n"));
	}

	@Test
	public void cutEmptyEventsDropsPositivesWithoutFilters() throws Exception
	{
		String sRaw = f("raw", "58\nROOT_ROOT_-1 Dogs_NNS_2 bark_VBP_0\n3 4 -1 NONE  4\n7 6 1   7\n4 3 1 NAH  4\n");
		// The positive pair 7 6 with an empty filter field is removed, while the header lines, the
		// NONE negative and the NAH positive stay.
		assertEquals("58\nROOT_ROOT_-1 Dogs_NNS_2 bark_VBP_0\n3 4 -1 NONE  4\n4 3 1 NAH  4\n",
				out(() -> Commands.CutEmptyEvents(sRaw)));
	}

	@Test
	public void checkExamplesAgreesWithGoldLabels() throws Exception
	{
		String sPairs = pairs(), sTree = path("t.tree");
		String sHtol1 = f("htol1", out(() -> Commands.HtolLabels(sTree, 1, false)));
		String sHtor5 = f("htor5", out(() -> Commands.HtorLabels(sTree, 5, false)));
		String sNah = f("nah", out(() -> Commands.NAHLabels(sTree, false)));
		String sRoot = f("root", out(() -> Commands.RootLabels(sTree, false, false)));
		assertEquals("", out(() -> Commands.CheckExamples(sPairs, sHtol1, "HTOL1")));
		assertEquals("", out(() -> Commands.CheckExamples(sPairs, sHtor5, "HTOR5")));
		assertEquals("", out(() -> Commands.CheckExamples(sPairs, sNah, "NAH")));
		// no pair speaks for "rains" not being the root
		assertEquals("Mismatch at token 9, examples say 0, bin says -1 \n",
				out(() -> Commands.CheckExamples(sPairs, sRoot, "ROOT")));
		// a wrong label is reported
		String sBad = f("bad", read(sHtol1).replace("12\t1", "12\t-1"));
		assertTrue(out(() -> Commands.CheckExamples(sPairs, sBad, "HTOL1")).contains("Mismatch at token 12, examples say 1, bin says -1"));
	}
}
