package ca.selmetor.iit.cherryc.Piecewise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Reduction and coverage of a cascade of filters over every (modifier, head) pair of the trees.
 */
public class CascadeJobsTest extends PiecewiseTestBase
{
	@Test
	public void fastLinTestWithGoldLabelsKeepsEveryTrueLink() throws Exception
	{
		// The gold root "Stop" opens the last sentence, so HTOL1 holds for it (ROOT sits just
		// before the sentence) and must not remove its ROOT link.
		String sTree = f("t.tree", TREE);
		// All labels are computed from the gold trees (false flags), so no filter should drop a
		// true link.
		f("NAH.blabel", out(() -> Commands.NAHLabels(sTree, false)));
		f("HTOL.blabel", out(() -> Commands.HtolLabels(sTree, 100, false)));
		f("HTOR.blabel", out(() -> Commands.HtorLabels(sTree, 100, false)));
		f("HTOL1.blabel", out(() -> Commands.HtolLabels(sTree, 1, false)));
		f("HTOR1.blabel", out(() -> Commands.HtorLabels(sTree, 1, false)));
		f("HTOL5.blabel", out(() -> Commands.HtolLabels(sTree, 5, false)));
		f("HTOR5.blabel", out(() -> Commands.HtorLabels(sTree, 5, false)));
		f("ROOT.blabel", out(() -> Commands.RootLabels(sTree, false, false)));
		String sNar = f("nar", out(() -> Commands.SimpleNARTag(sTree)));
		StringBuilder sb = new StringBuilder();
		for (String sFilt : "NAH HTOL HTOR HTOL1 HTOR1 HTOL5 HTOR5 ROOT".split(" "))
			sb.append(sFilt).append('\t').append(path(sFilt + ".txt")).append('\n');
		String sIndex = f("index", sb.toString());
		out(() -> Commands.FastLinTest(sTree, sNar, sIndex));
		// 14 tokens give 14 true links. K and CK both at 14 match the R 100.00 below.
		assertTrue(m_sErr, m_sErr.contains("CF 42  CK 14  K 14 T 58"));
		assertTrue(m_sErr.contains("R 100.00"));
	}

	@Test
	public void makeAllCombosWritesOneIndexPerChoice() throws Exception
	{
		String sOpts = f("opts", "NAH\ta\nNAH\tb\nHTOR\tc\nROOT\td\nROOT\te\n");
		out(() -> Commands.MakeAllCombos(sOpts, path("combo")));
		// The last filter varies fastest, giving 2 x 1 x 2 = 4 indexes, numbered 0 to 3.
		assertEquals("NAH\ta\nHTOR\tc\nROOT\td\n", read(path("combo.0")));
		assertEquals("NAH\ta\nHTOR\tc\nROOT\te\n", read(path("combo.1")));
		assertEquals("NAH\tb\nHTOR\tc\nROOT\te\n", read(path("combo.3")));
		assertTrue(!new java.io.File(path("combo.4")).exists());
	}

	@Test
	public void calcRedCovCountsKeptHeadsInBothLayouts() throws Exception
	{
		String sTree = f("t.tree", TREE);
		// sentence 3 in the k:h layout lists neither "The" (1) nor the last token, whose true
		// links are therefore filtered; the others keep their true heads and a few more
		String sFilt = f("filt", "2,3\t0\t2\n2\t0\n2:3\t3:0\t4:5\t5:3\n0\t1\t1\n");
		out(() -> Commands.CalcRedCov(sTree, sFilt));
		assertTrue(m_sErr, m_sErr.contains("CF 43  CK 12  K 14 T 58"));
	}
}
