/*
 * Runs the dictionary jobs of Commands on a two-sentence text and compares their printed output
 * with exact expected lines. Each test writes its inputs as temporary files through f and captures
 * standard output through out. Carriage returns are stripped so the expectations hold with either
 * line ending. Dictionaries come in two shapes: tab-separated phrase and tag, or bare phrases that
 * all get the tag passed to the job. The Brown test also reads the error stream gathered in
 * m_sErr.
 */
package ca.selmetor.iit.cherryc.Clinical;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Dictionary phrase tagging with the trie, and Brown-cluster annotation.
 */
public class DictionaryJobsTest extends ClinicalTestBase
{
	/**
	 * Tokens are separated by spaces and spans count them from 0, so "chest pain" in sentence 1 is
	 * 5 6 and "aspirin" in sentence 2 is 6 6.
	 */
	static final String TEXT = "There was no sign of chest pain .\nHe denies fever and was given aspirin .\n";

	@Test
	public void dictionaryTagFileReadsEachDictionaryForm() throws Exception
	{
		String sTxt = f("t.txt", TEXT);
		String sNegex = f("negex.txt", "no sign of\t\t[PREN]\ndenies\t\t[PREN]\nno\t\t[PREN]\n");
		// Only the longer entry is reported: "no sign of" at tokens 2 to 4 hides the bare "no"
		// that starts at the same token. Each line gives the sentence number, the token span and
		// the tag.
		assertEquals("1 : c=\"no sign of\" 2 4||t=\"[PREN]\"\n2 : c=\"denies\" 1 1||t=\"[PREN]\"\n",
				out(() -> Commands.DictionaryTagFile(sNegex, sTxt, "NEGEX")).replace("\r", ""));
		String sUmls = f("umls.txt", "chest pain\tproblem\nchest\tbody\naspirin\ttreatment\n");
		// Here "chest pain" likewise hides the shorter entry "chest", and DictionaryTagUMLS is
		// expected to print the same lines as the UMLS form.
		assertEquals("1 : c=\"chest pain\" 5 6||t=\"problem\"\n2 : c=\"aspirin\" 6 6||t=\"treatment\"\n",
				out(() -> Commands.DictionaryTagFile(sUmls, sTxt, "UMLS")).replace("\r", ""));
		assertEquals("1 : c=\"chest pain\" 5 6||t=\"problem\"\n2 : c=\"aspirin\" 6 6||t=\"treatment\"\n",
				out(() -> Commands.DictionaryTagUMLS(sUmls, sTxt)).replace("\r", ""));
		String sPlain = f("plain.txt", "Aspirin\nfever\n");
		// The plain list matches regardless of case, so "Aspirin" finds "aspirin", and every hit
		// gets the tag DRUG; both hits are in sentence 2, in text order.
		assertEquals("2 : c=\"fever\" 2 2||t=\"DRUG\"\n2 : c=\"aspirin\" 6 6||t=\"DRUG\"\n",
				out(() -> Commands.DictionaryTagFile(sPlain, sTxt, "DRUG")).replace("\r", ""));
	}

	@Test
	public void testTrieAndTestTrieFile() throws Exception
	{
		String sOut = out(() -> Commands.TestTrie()).replace("\r", "");
		String[] rgsLines = sOut.split("\n");
		// The first output line reports the word and node counts of the built-in trie, and the
		// lookups of "car" and "br" print -1.
		assertEquals("Added 8 words into 38 nodes", rgsLines[0]);
		assertEquals("car : -1", rgsLines[2]);
		assertEquals("br : -1", rgsLines[3]);
		String sDict = f("negex.txt", "denies\t\t[PREN]\nno sign of\t\t[PREN]\nno\t\t[X]\n");
		// Three entries share the prefix "no", and the only tag printed is [PREN], not the [X]
		// given to the bare "no".
		assertEquals("Inserted 3 strings into 8 nodes\n[PREN]\n", out(() -> Commands.TestTrieFile(sDict)).replace("\r", ""));
	}

	@Test
	public void cleanDrugsStripsDosesAtTheEnd() throws Exception
	{
		String sDrugs = f("drugs.txt", "aspirin 81 mg\nheparin 5000\nvitamin b12\n");
		// Trailing dose tokens such as "81 mg" and "5000" are cut, while "vitamin b12" keeps its
		// last token.
		assertEquals("aspirin\nheparin\nvitamin b12\n", out(() -> Commands.CleanDrugs(sDrugs)).replace("\r", ""));
	}

	@Test
	public void brownAnnotateAndBuildClusterMap() throws Exception
	{
		// with prefix length 2 the six prefixes 0, 1, 00, 01, 10 and 11 outnumber 2^2
		String sPaths = f("paths", "0\ta\t9\n1\tb\t9\n00\tthe\t9\n010\tchest\t5\n011\tpain\t4\n10\tfever\t3\n110\taspirin\t2\n");
		String sTxt = f("t.txt", "the chest pain\nfever aspirin unknown\n");
		// Ids follow the order in which 2-character prefixes first appear: 0→0, 1→1, 00→2, 01→3,
		// 10→4, 11→5. So chest (010) and pain (011) share 3, aspirin (110) gets 5, and the unknown
		// word prints null.
		assertEquals("2 3 3\n4 5 null\n", out(() -> Commands.BrownAnnotate(sTxt, sPaths, 2)).replace("\r", ""));
		assertEquals("0\ta\n1\tb\n2\tthe\n3\tchest\n3\tpain\n4\tfever\n5\taspirin\n",
				out(() -> Commands.BuildClusterMap(sPaths, 2)).replace("\r", ""));
		// The six distinct prefixes are the count the loader writes to the error stream.
		assertEquals("Loaded 6", m_sErr.trim());
	}
}
