/*
 * Exercises the MST readers and printer and the commands that select, reshape, augment and split
 * MST files. Each tree in this layout is a block of rows (words, POS tags, heads, then any extra
 * rows), and blocks are separated by blank lines. The expected outputs mostly use MST_NORM, the
 * form the printer writes back, with bracket words and tags normalised. Some tests read trees
 * straight through DepTree or Derivation to inspect their fields.
 */
package ca.selmetor.iit.cherryc.DepParse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Parser.DepTree;
import ca.selmetor.iit.cherryc.Common.Tagger.Derivation;

/** Job 3: editing and augmenting MST tree files, and the MST readers and printer they rest on. */
public class MstFileJobsTest extends DepParseTestBase
{
	/**
	 * One four-token tree without a trailing blank line, so tests can append extra rows or a
	 * separator after it.
	 */
	static final String TREE1 = "The\tdog\tbarks\t.\nDT\tNN\tVBZ\t.\n2\t3\t0\t3\n";

	@Test
	public void mstReaderSkipsExtraBlankLinesKeepsAuxRowsAndPrinterNormalises() throws Exception
	{
		// Two leading blank lines, two blank lines between trees and one more at the end. Both
		// readers must still return exactly the three trees in normal form.
		String sMst = f("t.mst", "\n\n" + MST.replace("\n\n", "\n\n\n") + "\n");
		assertEquals(MST_NORM, out(() -> Commands.ReprintTrees(sMst)));
		assertEquals(MST_NORM, out(() -> Commands.TestNewMSTRead(sMst)));
		List<DepTree> ldt = new ArrayList<>();
		for (DepTree dt : DepTree.ReadFromMST(f("a.mst", TREE1 + "x\ty\tz\tw\n\n")))
			ldt.add(dt);
		assertEquals(1, ldt.size());
		// The extra row is kept as aux row 0 with ROOT at index 0, so it holds one more entry than
		// the sentence has tokens.
		assertEquals(Arrays.asList("ROOT", "x", "y", "z", "w"), ldt.get(0).sentence().auxTags().get(0));
		assertEquals(TREE1 + "x\ty\tz\tw", ldt.get(0).printMST());
		// Tokens count from 1: token 4 is the full stop, whose head is 3 (barks).
		assertEquals(3, ldt.get(0).head(4));
	}

	@Test
	public void derivationReaderDropsHeadsRowButKeepsBitStringClusterRows() throws Exception
	{
		// The bit-string row and the N/N/V/P row become the input's two aux rows, the POS row
		// becomes the output, and the head row does not appear in either.
		String sMst = f("k.mst", TREE1 + "0110\t0111\t1011\t10\nN\tN\tV\tP\n\n");
		List<Derivation> ld = new ArrayList<>();
		for (Derivation d : Derivation.ReadFromMST(new FileEnum(sMst), "%EOS%"))
			ld.add(d);
		assertEquals(1, ld.size());
		assertEquals(Arrays.asList("DT", "NN", "VBZ", "."), ld.get(0).output());
		assertEquals(2, ld.get(0).input().numAux());
		assertEquals("0110", ld.get(0).input().getAuxArray(0)[0]);
	}

	@Test
	public void selectOneLineAndRowExtractionJobs() throws Exception
	{
		String sMst = f("t.mst", MST);
		assertEquals(MST_NORM.substring(0, MST_NORM.indexOf("Dogs") - 1),
				out(() -> Commands.SelectTrainingData(sMst, 4)));
		assertEquals("ROOT_ROOT_-1 The_DT_2 dog_NN_3 barks_VBZ_0 ._._3\n",
				out(() -> Commands.MST2Line(f("one.mst", TREE1))));
		assertEquals("DT NN VBZ .\nDT NN VBZ .\nNNS VBP LRB RB RRB\n", out(() -> Commands.ExtratPosString(sMst)));
		// The count of distinct tags, then the tags sorted, each followed by a space.
		assertEquals("9\n. DT LRB NN NNS RB RRB VBP VBZ \n", out(() -> Commands.CountTags(sMst)));
		// Index 1 picks the second extra row (w x), not the first (q r).
		assertEquals("w x\n", out(() -> Commands.GrabAltTags(f("a.mst", "A\tB\nDT\tNN\n2\t0\nq\tr\nw\tx\n\n"), 1)));
	}

	@Test
	public void posRowsAreReplacedOrAppendedAsAuxRows() throws Exception
	{
		String sMst = f("one.mst", TREE1);
		String sTags = f("tags.txt", "DT NN VBZ :\n");
		// The same tag line either overwrites the POS row or is appended after the head row as an
		// extra row.
		assertEquals("The\tdog\tbarks\t.\nDT\tNN\tVBZ\t:\n2\t3\t0\t3\n\n", out(() -> Commands.ReplacePosTags(sMst, sTags)));
		assertEquals(TREE1 + "DT\tNN\tVBZ\t:\n\n", out(() -> Commands.AugmentMSTWithTags(sMst, sTags)));
	}

	@Test
	public void kooClustersAddThreePrefixRowsAndRandomClustersKeepWords() throws Exception
	{
		String sKoo = f("koo.txt", "0110101\tThe\t10\n10\tdog\t5\n0010\t-LRB-\t2\n");
		String sMst = f("t.mst", TREE1 + "\nx\t(\nNN\t-LRB-\n0\t1\n\n");
		// Each word gets three rows of its cluster bit string: prefixes of 4 and 6 bits and the
		// whole string, so 0110101 gives 0110, 011010 and 0110101. dog's 10 is shorter than 4 bits
		// and appears unchanged in all three rows, and words without a cluster get UNK. The word (
		// is written as -LRB- and takes that entry's 0010.
		assertEquals(TREE1 + "0110\t10\tUNK\tUNK\n011010\t10\tUNK\tUNK\n0110101\t10\tUNK\tUNK\n\n"
				+ "x\t-LRB-\nNN\tLRB\n0\t1\nUNK\t0010\nUNK\t0010\nUNK\t0010\n\n",
				out(() -> Commands.AugmentWithKooClusters(sMst, sKoo)));
		String sRand = out(() -> Commands.CreateRandomClusters(sKoo, 5, 7));
		// Repeating the same arguments must repeat the output. Every line keeps its word and count
		// and gets a 5-bit cluster, and changing the last argument from 7 to 8 changes the result.
		assertEquals(sRand, out(() -> Commands.CreateRandomClusters(sKoo, 5, 7)));
		assertEquals(sRand.replaceAll("(?m)^[01]{5}\t", "B\t"), "B\tThe\t10\nB\tdog\t5\nB\t-LRB-\t2\n");
		assertNotEquals(sRand, out(() -> Commands.CreateRandomClusters(sKoo, 5, 8)));
	}

	@Test
	public void foldsOverlapAndDummyFiles() throws Exception
	{
		String sMst = f("t.mst", MST);
		String sPrefix = path("fold");
		// Three trees in two folds: the output file _0 holds the first tree and _1 the other two.
		Commands.PrintFolds(sMst, 2, 0, sPrefix);
		String sFold1 = MST_NORM.substring(MST_NORM.indexOf("A\tcat"));
		assertEquals(MST_NORM.substring(0, MST_NORM.indexOf("A\tcat")), read(sPrefix + "_0.txt"));
		assertEquals(sFold1, read(sPrefix + "_1.txt"));
		assertEquals(MST_NORM, out(() -> Commands.TestFolds(sMst, 2)));
		// The second file holds only the A cat tree, so that is the single overlap printed, led by
		// ROOT.
		assertEquals("ROOT A cat sleeps .\n", out(() -> Commands.CheckTrainTestOverlap(sMst, f("b.mst", MST.substring(MST.indexOf("A\tcat"), MST.indexOf("Dogs"))))));
		// Three empty lines for the argument 3.
		assertEquals("\n\n\n", out(() -> Commands.MakeDummy(3)));
	}
}
