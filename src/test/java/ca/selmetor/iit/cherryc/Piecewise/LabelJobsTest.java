/*
 * Checks each label and statistics job against the shared TREE, TOK and FEATS data by comparing
 * the captured stdout. The label jobs print one line per token, with indices counted across
 * sentences, and the label after a tab. Several tests strip the lines of one sign with a regex, so
 * that only the minority tokens are compared. The last test checks the sentence-length feature
 * that is appended to each token's feature line.
 */
package ca.selmetor.iit.cherryc.Piecewise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Per-token labels and statistics from the dependency trees, and the sentence-length feature.
 */
public class LabelJobsTest extends PiecewiseTestBase
{
	@Test
	public void nahLabelsMarksTokensThatHeadNothingAndRuleDropsNotAHeadTags() throws Exception
	{
		String sTree = f("t.tree", TREE);
		// Each line is the index, the label and the tag; 1 marks a token that heads nothing, and
		// -1 marks the verbs and the NN at index 6.
		assertEquals("0\t1\tNNP\n1\t-1\tVBZ\n2\t1\t.\n3\t1\tNNS\n4\t-1\tVBP\n5\t1\tDT\n6\t-1\tNN\n"
				+ "7\t-1\tVBD\n8\t1\tPRP\n9\t-1\tVBZ\n10\t1\t.\n11\t-1\tVBP\n12\t1\tPRP\n13\t1\t.\n",
				out(() -> Commands.NAHLabels(sTree, false)));
		String sRule = out(() -> Commands.NAHLabels(sTree, true));
		// The rule drops 5 of the 14 tokens, which leaves 9 lines.
		assertEquals(9, sRule.split("\n").length);
		assertTrue(m_sErr.contains("Prec 1.0000, Rec 0.6250"));
	}

	@Test
	public void rootLabelsMarksTheRootAmongPossibleRootTags() throws Exception
	{
		String sTree = f("t.tree", TREE);
		// Only the verb-tagged tokens 1, 4, 7, 9 and 11 are listed, and the VBZ at index 9 is the
		// only one that is not a root.
		assertEquals("1\t1\n4\t1\n7\t1\n9\t-1\n11\t1\n", out(() -> Commands.RootLabels(sTree, false, false)));
		// 4 + 10 = 14, so the counts cover every token, not just the five lines printed.
		assertTrue(m_sErr.contains("Found 4 positives and 10 negatives"));
		// not-a-root labels, '.' and PRP dropped by the rule
		assertEquals("0\t1\n1\t-1\n3\t1\n4\t-1\n5\t1\n6\t1\n7\t-1\n9\t1\n11\t-1\n",
				out(() -> Commands.RootLabels(sTree, true, true)));
	}

	@Test
	public void htolLabelsCountsRootAsJustLeftOfTheFirstToken() throws Exception
	{
		String sTree = f("t.tree", TREE);
		String sOut = out(() -> Commands.HtolLabels(sTree, 1, false));
		// Token 11 is its sentence's root and opens that sentence, so ROOT counts as its neighbour
		// on the left.
		assertEquals("2\t1\n11\t1\n12\t1\n", sOut.replaceAll("[0-9]+\t-1\n", ""));
	}

	@Test
	public void htorLabelsMarksHeadsOnTheRightWithinTheDistance() throws Exception
	{
		String sTree = f("t.tree", TREE);
		// Tokens 0, 3, 5, 6 and 8 have their head one place to their right.
		assertEquals("0\t1\n3\t1\n5\t1\n6\t1\n8\t1\n",
				out(() -> Commands.HtorLabels(sTree, 1, false)).replaceAll("[0-9]+\t-1\n", ""));
	}

	@Test
	public void simpleNARTagMarksTagsThatCannotBeRoots() throws Exception
	{
		String sTree = f("t.tree", TREE);
		// With the label-1 lines dropped, the -1 tokens left are the same five verb tokens that
		// RootLabels lists.
		assertEquals("1\t-1\n4\t-1\n7\t-1\n9\t-1\n11\t-1\n",
				out(() -> Commands.SimpleNARTag(sTree)).replaceAll("[0-9]+\t1\n", ""));
	}

	@Test
	public void countRootsAndCollectPosSummariseTheTags() throws Exception
	{
		String sTree = f("t.tree", TREE);
		String sRoots = out(() -> Commands.CountRoots(sTree));
		// VBP is the root tag twice and VBD once.
		assertTrue(sRoots.contains("VBP                 2\n"));
		assertTrue(sRoots.contains("VBD                 1\n"));
		// The distinct tags are printed sorted, ROOT included.
		assertEquals("[., DT, NN, NNP, NNS, PRP, ROOT, VBD, VBP, VBZ]\n", out(() -> Commands.CollectPos(sTree)));
	}

	@Test
	public void augmentAddsLogSentLenAsTheNextFeatureId() throws Exception
	{
		String sTree = f("t.tree", TREE), sTok = f("t.tok", TOK), sFeats = f("t.feats", FEATS);
		String[] rgsOut = out(() -> Commands.AugmentTokFeatsWithSentLen(sTree, sTok, sFeats)).split("\n");
		assertEquals(14, rgsOut.length);
		// The appended feature has id 6 and the value ln 3 = 1.0986 for token 0, rounded to four
		// places.
		assertEquals("0 2:1 4:1 6:1.0986", rgsOut[0]);
		// Token 3 gets ln 2 = 0.6931.
		assertEquals("3 2:1 4:1 6:0.6931", rgsOut[3]);
	}
}
