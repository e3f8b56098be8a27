/*
 * Exercises the dependency-parsing grammar commands on small MST-format tree files. The tests save
 * flat grammars of order 1 and 2 from trees and check that those grammars parse the same trees
 * back. They also check that trees survive a round trip through a split-head CFG hypergraph, and
 * that coverage is measured against a grammar trained on a prefix of the trees. The last test
 * checks that split-merge EM grammars produce latent tags that can be read, converted and written
 * back into trees.
 */
package ca.selmetor.iit.cherryc.DepParse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import ca.selmetor.iit.cherryc.Common.Parser.DepTree;
import ca.selmetor.iit.cherryc.Common.Parser.ProjDepParser;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.iit.cherryc.Common.Parser.SHCFG.HGConverter;

/** Jobs 6 and 7: the flat split-head grammar, and split-merge EM latent tags. */
public class GrammarJobsTest extends DepParseTestBase
{
	/**
	 * Holds the part of MST before the first "Dogs", so a grammar saved from it lacks the
	 * productions of the later tree.
	 */
	static final String TWO = MST.substring(0, MST.indexOf("Dogs"));

	@Test
	public void flatGrammarsOfBothOrdersParseTheirTrainingTrees() throws Exception
	{
		String sMst = f("t.mst", MST);
		for (int iOrder = 1; iOrder <= 2; iOrder++) {
			String sGram = path("g" + iOrder);
			Commands.SaveFlatGrammar(sMst, iOrder, sGram);
			// The loop variable changes on each pass, so the lambda needs this final copy.
			final int iO = iOrder;
			out(() -> Commands.TestLevel0InOut(sGram, iO, sMst));
			// The full 13 of 13 shows that a grammar trained on these trees reproduces them
			// exactly.
			assertTrue(m_sErr, m_sErr.contains("Accuracy 13 / 13 = 100.0000\n"));
		}
		out(() -> Commands.TestFlatExtraction(sMst, sMst));
		assertEquals("...\nAccuracy is 1.0000\n", m_sErr);
		// Reads the order-1 grammar that the loop saved, so it relies on the loop having run
		// first.
		String sPrint = out(() -> Commands.PrintGrammar(path("g1")));
		assertTrue(sPrint, sPrint.contains("DT~RT~ A\n1 1 1\n\t0 0 0\t-0.6931\nDT~RT~ The\n1 1 1\n\t0 0 0\t-0.6931\n"));
	}

	@Test
	public void splitHeadRoundTripsOfBothOrdersGiveTheTreesBack() throws Exception
	{
		String sMst = f("t.mst", MST);
		// The order-2 conversion check prints nothing when every tree converts back correctly.
		assertEquals("", out(() -> Commands.TestSecondOrderConversion(sMst)));
		// The parser is built with nulls and used here only for conversion: each tree goes to a
		// split-head CFG, then a hypergraph, then back to a tree, which must equal the original.
		ProjDepParser dparser = new ProjDepParser(null, null);
		for (DepTree dt : DepTree.ReadFromMST(sMst))
			assertEquals(dt, HGConverter.ShHgToDepTree(HyperGraph.from(dparser.convertDepTreeToSplitHeadCFG(dt, false))));
	}

	@Test
	public void coverageKeepsTreesAndFilterLinesInStep() throws Exception
	{
		String sGram = path("g2");
		Commands.SaveFlatGrammar(f("two.mst", TWO), 2, sGram);
		String sMst = f("t.mst", MST);
		// Only the normalized trees before "Dogs" are echoed, which are the ones the grammar
		// trained on TWO covers.
		assertEquals(MST_NORM.substring(0, MST_NORM.indexOf("Dogs")), out(() -> Commands.CountMissingProds(sMst, sGram)));
		// Filter lines stay in step with the kept trees: two trees are covered, so only the first
		// two of the three filter lines survive, and the error log reports 2.
		assertEquals("a\nb\n", out(() -> Commands.CleanFilters(sMst, f("filt.txt", "a\nb\nc\n"), sGram)));
		assertEquals("Loaded grammar\n2\n", m_sErr);
		// A grammar path with no file behind it raises a RuntimeException.
		assertThrows(RuntimeException.class, () -> Commands.CountMissingProds(sMst, path("none")));
	}

	@Test
	public void unsplitGrammarGivesSplitZeroForRealTags() throws Exception
	{
		String sMst = f("t.mst", MST.replace("NNS", "NNP"));
		String sGram = path("g1");
		Commands.SaveFlatGrammar(sMst, 1, sGram);
		// With no splits, each tag gets the suffix _0, and each tree gives one line.
		assertEquals("DT_0 NN_0 VBZ_0 ._0\nDT_0 NN_0 VBZ_0 ._0\nNNP_0 VBP_0 LRB_0 RB_0 RRB_0\n",
				out(() -> Commands.SimpleSplitTag(sMst, sGram)));
		assertTrue(out(() -> Commands.TestSavedGrammar(sMst, sGram)).startsWith("Loaded grammar\n~LT~NNP -> ~LT~NNP Dogs : 0.00 \n"));
	}

	@Test
	public void splitMergeEmGrammarsTagAndAugmentTrees() throws Exception
	{
		// A single tree with one token, "dog", tagged NN and attached to the root.
		String sMst = f("t.mst", "dog\nNN\n0\n\n");
		String sPref = path("sm");
		String sLog = out(() -> Commands.SplitMergeEM(sMst, sMst, sPref));
		assertTrue(sLog.startsWith("~LT~X -> (~LT~X "));
		// The run logs reaching split 6 and saves grammars named noSplit, 0 and 6 under the
		// prefix.
		assertTrue(sLog.contains("Split 6\n"));
		for (String sName : new String[] { "noSplit", "0", "6" })
			assertTrue(sName, new File(sPref + "_" + sName + ".gram").exists());
		String sGram = sPref + "_6.gram";
		String sSplit = out(() -> Commands.SplitTagTrainingData(sMst, sGram));
		// Each token line gives word_X, a latent tag X_n, then one or more pairs of an integer and
		// a decimal.
		assertTrue(sSplit, sSplit.matches("dog_X\tX_[0-9]+(\t[0-9]+ [0-9.]+)+\n"));
		String sTags = out(() -> Commands.ConvertGoldTags(f("split.txt", sSplit)));
		assertTrue(sTags, sTags.matches("X_[0-9]+\n"));
		String sAug = out(() -> Commands.AugmentFromGrammar(sMst, sGram, false));
		// Augmenting appends the converted tag line to the tree.
		assertTrue(sAug, sAug.equals("dog\nNN\n0\n" + sTags + "\n"));
		out(() -> Commands.TestDetermTagger(f("split.txt", sSplit), sGram));
		// With one token, the accuracy can only be 0 or 1 out of 1.
		assertTrue(m_sErr, m_sErr.matches("(?s).*Accuracy = [01] / 1 = .*"));
	}
}
