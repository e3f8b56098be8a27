/*
 * Runs the corpus-statistics commands on the shared three-tree MST sample (4 + 4 + 5 = 13 tokens),
 * together with the arc-length vine filter and a few input-free development checks. Each test
 * checks both the printed table and the figures written to the error log.
 */
package ca.selmetor.iit.cherryc.DepParse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 4: corpus statistics and the arc-length (vine) filter study. */
public class CorpusStatsJobsTest extends DepParseTestBase
{
	/**
	 * Splits on newlines, sorts and rejoins, so outputs whose line order is not fixed can still be
	 * compared with assertEquals.
	 */
	static String sorted(String sLines)
	{
		String[] rgs = sLines.split("\n");
		Arrays.sort(rgs);
		return String.join("\n", rgs);
	}

	@Test
	public void arcLengthPairAndSplitCounts() throws Exception
	{
		String sMst = f("t.mst", MST);
		assertEquals("10\t44\n\n1\t9\t90.00\n2\t1\t100.00\n\n1\t20\t45.45\n2\t14\t77.27\n3\t8\t95.45\n4\t2\t100.00\n",
				out(() -> Commands.TreeCounting(sMst)));
		// The last column is the ratio of the first two: 44 / 32 = 1.375.
		assertEquals("32\t44\t1.375\n", out(() -> Commands.TokenCount(sMst)));
		String sSplit = f("s.mst", "a\tb\tc\td\te\tf\nT\tT\tU\tT\tT\tU\n2\t0\t2\t5\t3\t5\n\n");
		assertEquals("3\n", out(() -> Commands.CountDepSplits(sSplit)));
		assertEquals("U\t1\t1\t1.0000\n1\n1\n3.0000\n", m_sErr);
	}

	@Test
	public void wordShapesFeatureCountsAndLineLengths() throws Exception
	{
		String sMst = f("t.mst", MST);
		assertEquals("-A-\t2\n.\t2\nA\t4\nAa\t2\na\t6\n", out(() -> Commands.TestWordShape(sMst)));
		assertTrue(out(() -> Commands.CountFeatures(sMst)).endsWith("Pruned 0 valid words\n"));
		// 13 is the token count of the three trees.
		assertEquals("892 / 13 = 68.61538461538461", m_sErr);
		// The lines have 5, 9 and 4 characters and 3, 3 and 1 words. So the maximum is 9
		// characters, words run from 3 down to 1, and the histogram shows length 1 once and length
		// 3 twice.
		assertEquals("Char: 9\tWord max: 3 \t Word min: 1\n1\t1\n3\t2\n",
				out(() -> Commands.MaxCharLen(f("l.txt", "a b c\nabc def g\nlong\n"))));
	}

	@Test
	public void vineThresholdsShrinkToTheTargetRecall() throws Exception
	{
		String sMst = f("t.mst", MST);
		assertEquals(sorted("RRB_RB_R\t1\nDT_NN_L\t1\nNN_VBZ_L\t1\n._VBZ_R\t1\nNNS_VBP_L\t1\nLRB_RB_L\t1\nRB_VBP_R\t2"),
				sorted(out(() -> Commands.TestVine(sMst, sMst, 1.0))));
		// At recall 1.0 every arc type seen in the sample is kept; halving the target leaves only
		// two types, and the reported recall then starts 0.538.
		assertEquals("Recall: 1.0\t Filtered: 0.6714285714285714\n", m_sErr);
		assertEquals(sorted("NN_VBZ_L\t1\n._VBZ_R\t1"), sorted(out(() -> Commands.TestVine(sMst, sMst, 0.5))));
		assertTrue(m_sErr, m_sErr.startsWith("Recall: 0.538"));
	}

	@Test
	public void developmentChecksWithoutInput() throws Exception
	{
		// Java's String.hashCode of "abc" is 97·31² + 98·31 + 99 = 96354, and Integer.hashCode of
		// 42 is 42 itself.
		assertTrue(out(() -> Commands.TestRegex()).startsWith("alien-Vs-Predator\nCap matches\nHyp matches\ndoctor-ninja\nHyp matches\nJive5\n"));
		assertEquals("96354\n", out(() -> Commands.PrintJavaHashcode("abc")));
		assertEquals("42\n", out(() -> Commands.PrintIntegerHashcode(42)));
	}
}
