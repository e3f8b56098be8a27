/*
 * Runs the corpus-statistics and small utility jobs of Commands on files written by f, comparing
 * what out captures. Word counts come sorted by word. XML entity counts and the random picks are
 * compared as sets, so their order does not matter.
 */
package ca.selmetor.iit.cherryc.Clinical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Corpus statistics and the small utilities.
 */
public class UtilityJobsTest extends ClinicalTestBase
{
	@Test
	public void countCommonWords() throws Exception
	{
		String sTxt = f("t.txt", "no fever .\nno  pain .\n");
		// The double space in the second line adds no empty token. The .mst form, whose blocks
		// hold a word row and a tag row, gives the same counts as the plain text.
		assertEquals(".\t2\nfever\t1\nno\t2\npain\t1\n", out(() -> Commands.CountCommonWords(sTxt)).replace("\r", ""));
		String sMst = f("t.mst", "no\tfever\t.\nO\tB_problem\tO\n\nno\tpain\t.\nO\tB_problem\tO\n\n");
		assertEquals(".\t2\nfever\t1\nno\t2\npain\t1\n", out(() -> Commands.CountCommonWordsDeriv(sMst)).replace("\r", ""));
	}

	@Test
	public void conceptLengthHistogramAndCountDupWords() throws Exception
	{
		String sCon = f("c.con", "c=\"pain pain in chest\" 1:0 1:3||t=\"problem\"\nc=\"fever\" 2:1 2:1||t=\"problem\"\n"
				+ "c=\"ct\" 3:0 3:0||t=\"a.test\"\nc=\"no no\" 4:0 4:1||t=\"problem\"\nc=\"mri\" 5:0 5:0||t=\"test\"\n");
		// Concepts are grouped by type and token count. The type "a.test" is counted as test, so
		// test has two one-token concepts, ct and mri.
		assertEquals("(problem, 1)\t1\n(problem, 2)\t1\n(problem, 4)\t1\n(test, 1)\t2\n",
				out(() -> Commands.ConceptLengthHistogram(sCon)).replace("\r", ""));
		// Only words repeated inside one concept are printed: pain from the first concept, then no
		// from the fourth.
		assertEquals("pain\nno\n", out(() -> Commands.CountDupWords(sCon)).replace("\r", ""));
	}

	@Test
	public void cleanFileCheckForWeirdnessAndCountXML() throws Exception
	{
		String sFile = f("w.txt", "  a   b  \ncaf\u00e9 &amp; x &lt; &amp;\n");
		// Runs of spaces collapse to one and line ends are trimmed; the é and the entities are
		// left as they are.
		assertEquals("a b\ncaf\u00e9 &amp; x &lt; &amp;\n", out(() -> Commands.CleanFile(sFile)).replace("\r", ""));
		// The é is reported with its line number, the file path and the whole line; the entities
		// are not flagged.
		assertEquals("Weird character '\u00e9' in line 2 of " + sFile + ": 'caf\u00e9 &amp; x &lt; &amp;'\n",
				out(() -> Commands.CheckForWeirdness(sFile)).replace("\r", ""));
		Set<String> counts = new HashSet<String>(Arrays.asList(out(() -> Commands.CountXML(sFile)).replace("\r", "").split("\n")));
		// &amp; appears twice and &lt; once.
		assertEquals(new HashSet<String>(Arrays.asList("&amp;\t2", "&lt;\t1")), counts);
	}

	@Test
	public void randomSelectPrintFeatsPrintMaskAndTestXor() throws Exception
	{
		Set<String> picked = new HashSet<String>(Arrays.asList(out(() -> Commands.RandomSelect(4, 4)).trim().split("\\s+")));
		// Selecting 4 of 4 must yield each of 1 to 4, so the numbers start at 1.
		assertEquals(new HashSet<String>(Arrays.asList("1", "2", "3", "4")), picked);
		// 13 = 1 + 4 + 8, printed as its set bit values, and PrintMask turns that list back into
		// 13.
		assertEquals("1 4 8", out(() -> Commands.PrintFeats(13)).trim());
		assertEquals("13", out(() -> Commands.PrintMask("1 4 8")).trim());
		assertTrue(out(() -> Commands.TestXor()).contains(" : Hello"));
	}
}
