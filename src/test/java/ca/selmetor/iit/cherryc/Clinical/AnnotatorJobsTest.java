/*
 * Checks that annotator output becomes concept lines labelled with one chosen field, and per-word
 * feature lines with a prefix given by the caller; each job reads a file in the temporary folder,
 * and its standard output is compared with carriage returns removed.
 */
package ca.selmetor.iit.cherryc.Clinical;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Conversion of concept annotator and chunker output into concept and word-feature lines.
 */
public class AnnotatorJobsTest extends ClinicalTestBase
{
	/**
	 * Four annotator lines: quoted text, start and end positions, then ||-separated fields ending
	 * in an identifier, a comma-separated type list and a category.
	 */
	static final String UML = "c=\"chest pain\" 1:2 1:3||a.Finding\"||C0008031||T184,T033||problem\n"
			+ "c=\"discharge\" 2:0 2:0||a.Finding\"||C0012621||T058||problem\n"
			+ "c=\"fever\" 2:1 2:1||a.Sign\"||C0015967||T184||NONE\n"
			+ "c=\"ct scan\" 3:0 3:1||a.Procedure\"||C0040405||T060||test\n";

	@Test
	public void umlToConKeepsTheLastField() throws Exception
	{
		String sUml = f("r.uml", UML);
		// Only two of the four lines are kept, the NONE line for fever among those dropped, and
		// the category becomes the t= label.
		assertEquals("c=\"chest pain\" 1:2 1:3||t=\"problem\"\nc=\"ct scan\" 3:0 3:1||t=\"test\"\n",
				out(() -> Commands.umlToCon(sUml)).replace("\r", ""));
	}

	@Test
	public void umlToConSemAndSelectKeepSemanticTypes() throws Exception
	{
		String sUml = f("r.uml", UML);
		String sSelect = f("sel.txt", "T184\tSign or Symptom\n");
		assertEquals(4, out(() -> Commands.umlToConSem(sUml)).split("\n").length);
		// Without a selection file all four lines are kept; with one, only lines whose type list
		// contains a selected code (T184) remain, and the whole list becomes the label.
		assertEquals("c=\"chest pain\" 1:2 1:3||t=\"T184,T033\"\nc=\"fever\" 2:1 2:1||t=\"T184\"\n",
				out(() -> Commands.umlToConSemSelect(sUml, sSelect)).replace("\r", ""));
	}

	@Test
	public void ctakesToConKeepsChunks() throws Exception
	{
		String sAnn = f("r.ann", "c=\"chest pain\" 1:2 1:3||t=\"edu.mayo.bmi.uima.chunker.type.NP\"\n"
				+ "c=\"he\" 1:0 1:0||t=\"other.Thing\"\n");
		assertEquals("c=\"chest pain\" 1:2 1:3||t=\"NP\"\n", out(() -> Commands.ctakesToCon(sAnn)).replace("\r", ""));
	}

	@Test
	public void umlsToWordFeaturesListsEachWord() throws Exception
	{
		String sUml = f("r.uml", UML + "c=\"pain\" 1:3 1:3||a.Sign\"||C001||T184||problem\n");
		String[] rgsLines = out(() -> Commands.umlsToWordFeatures(sUml, "MC")).replace("\r", "").split("\n");
		// Six lines, one per token position: 1:2, 1:3, 2:0, 2:1, 3:0, 3:1; substring(4) skips the
		// position and tab, and Set.of throws on repeats, so the features that both concepts give
		// 1:3 must all differ.
		assertEquals(6, rgsLines.length);
		assertEquals("1:2", rgsLines[0].split("\t")[0]);
		assertEquals(java.util.Set.of("MC_Finding", "MC_C0008031", "MC_T184,T033", "MC_problem", "MC_Sign", "MC_C001", "MC_T184"),
				java.util.Set.of(rgsLines[1].substring(4).split("\t")));
		assertEquals("3:1", rgsLines[5].split("\t")[0]);
		rgsLines = out(() -> Commands.umlsToWordFeatures(sUml, "MM")).replace("\r", "").split("\n");
		// With MM the identifier is also listed cut back by one and by two characters, and no
		// Procedure feature is expected.
		assertEquals(java.util.Set.of("MM_C0040405", "MM_C004040", "MM_C00404", "MM_T060", "MM_test"),
				java.util.Set.of(rgsLines[5].substring(4).split("\t")));
	}
}
