/*
 * Runs the treebank, tag-file and MaltParser/CoNLL conversion commands on small inline inputs and
 * compares each command's captured output with exact text. Each test writes its input with f,
 * passes the returned path to a Commands method and checks what it prints. The first test instead
 * writes one command's result to a file and feeds that file to two further commands.
 */
package ca.selmetor.iit.cherryc.DepParse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Jobs 1 and 2: Penn treebank conversion, tag files and MaltParser/CoNLL interchange. */
public class ConversionJobsTest extends DepParseTestBase
{
	/**
	 * A two-line Penn tree with an empty outer bracket and a -NONE- trace. The expected outputs
	 * show the outer bracket named TOP and the tree joined onto one line. The trace stays in the
	 * tree but is left out of the sentence and the tagged line.
	 */
	static final String PENN = "( (S (NP-SBJ (DT The) (NN dog))\n (VP (VBZ barks) (-NONE- *)) (. .)) )\n";

	@Test
	public void treebankToOneLineTreesThenSentencesAndTaggedLines() throws Exception
	{
		String sOne = path("one.txt");
		Commands.Treebank2SingleLine(f("penn.txt", PENN), sOne);
		assertEquals("(TOP (S (NP-SBJ (DT The) (NN dog)) (VP (VBZ barks) (-NONE- *)) (. .)))\n", read(sOne));
		assertEquals("The dog barks .\n", out(() -> Commands.Tree2Snt(sOne)));
		assertEquals("The_DT dog_NN barks_VBZ ._.\n", out(() -> Commands.Tree2PosTrain(sOne)));
	}

	@Test
	public void flattenBllipPrintsTheWordsOfEveryYearFile() throws Exception
	{
		// The 1988 directory stays empty and .hidden holds a tree, yet the expected output holds
		// only the words of the two visible files, in year order.
		for (String sYear : new String[] { "1987/w7_001", "1988", "1989/w9_002" })
			new File(m_tmp.getRoot(), "bllip/" + sYear).mkdirs();
		f("bllip/1987/w7_001/a", PENN);
		f("bllip/1989/w9_002/b", "(S1 (S (NP (NNS Cats)) (VP (VBD slept))))\n");
		f("bllip/1989/w9_002/.hidden", "(S1 (X y))\n");
		try {
			assertEquals("The dog barks .\nCats slept\n", out(() -> Commands.FlattenBllip(path("bllip"))));
		} finally {
			// The finally block deletes tmp.cfg from the working directory even when the assertion
			// fails.
			new File("tmp.cfg").delete();
		}
	}

	@Test
	public void tagFilesAreFixedScoredAndReducedToTags() throws Exception
	{
		String sFix = f("fix.txt", "a\\/b_NN 1\\/2_CD (_-LRB- )_-RCB-\n");
		// The escaped a\/b comes out as three tokens, a, /_CC and b, while 1\/2 tagged CD stays
		// whole. The bracket tags -LRB- and -RCB- become ( and ).
		assertEquals("a_NN /_CC b_NN 1\\/2_CD (_( )_)\n", out(() -> Commands.FixTagFileTokenization(sFix)));
		String sGold = f("gold.txt", "The_DT dog_NN\nA_DT cat_NN\n");
		String sResp = f("resp.txt", "The_DT dog_VB\nA_DT cat_NN\n");
		// The two files differ only at dog (NN against VB), so 3 of the 4 tags match, printed as
		// 3/4=75.0.
		assertEquals("Tagging accuracy 3/4=75.0\n", out(() -> Commands.CheckTaggerAccuracy(sGold, sResp)));
		assertEquals("DT NN\nDT NN\n", out(() -> Commands.ExtractGoldPos(sGold)));
		// 3,000 and CATS come back tagged with their word classes, %%CNUM% and %%CALLCAP%.
		assertEquals("3,000_%%CNUM% CATS_%%CALLCAP%\n",
				out(() -> Commands.TestWordClasses(f("s.txt", "3,000 CATS\n"))));
	}

	@Test
	public void maltInputAndOutputConvertToAndFromMst() throws Exception
	{
		String sTags = f("t.txt", "The_DT dog_NN\n");
		assertEquals("The\tDT\ndog\tNN\n\n", out(() -> Commands.PosToPreMalt(sTags)));
		String sMalt = f("malt.txt", "The\tDT\t2\ndog\tNN\t0\n\nA\tDT\t2\ncat\tNN\t0\n\n");
		// Each sentence's word, tag and head columns are turned into three rows (words, tags,
		// heads), and sentences keep their blank-line separators.
		assertEquals("The\tdog\nDT\tNN\n2\t0\n\nA\tcat\nDT\tNN\n2\t0\n\n", out(() -> Commands.Malt2MST(sMalt)));
	}

	@Test
	public void replaceDepTagsPutsTaggerTagsInConllColumnFour() throws Exception
	{
		String sConll = f("c.txt", "1\tThe\t_\tDT\tDT\t_\t2\tNMOD\t_\t_\n2\tdog\t_\tNN\tNN\t_\t0\tROOT\t_\t_\n\n"
				+ "1\tIt\t_\tPRP\tPRP\t_\t0\tROOT\t_\t_\n\n");
		String sTags = f("t.txt", "The_DT dog_VB\nIt_PRP\n");
		assertEquals("1\tThe\t_\tDT\tDT\t_\t2\tNMOD\t_\t_\n2\tdog\t_\tVB\tNN\t_\t0\tROOT\t_\t_\n\n"
				+ "1\tIt\t_\tPRP\tPRP\t_\t0\tROOT\t_\t_\n", out(() -> Commands.ReplaceDepTags(sConll, sTags)));
		// Column four takes the tagger's VB and column five keeps NN. Of the 3 tokens only dog
		// differs, so the log reports NN vs VB and then 2/3; the check is a prefix because only
		// the leading digits 66.6 are fixed.
		assertTrue(m_sErr, m_sErr.startsWith("NN vs VB\nTagging accuracy 2/3=66.6"));
	}
}
