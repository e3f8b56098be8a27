/*
 * Checks the jobs that work on tab-separated tag files, where each sentence is a row of words, one
 * or more rows of tags and a blank line. They cover building such files from concept or chunk
 * files, training and testing the BIO tagger and its leave-one-document-out form, adding a tag row
 * from a saved tagger or a second file, and showing pattern-tagger spans as HTML tables.
 */
package ca.selmetor.iit.cherryc.Clinical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The IOB (MST) data jobs and the token-level BIO tagger: conversion from concept files, tag rows
 * added from a tagger or a second file, training and testing, and the pattern tagger check.
 */
public class DerivationJobsTest extends ClinicalTestBase
{
	/**
	 * Document a of the hospital corpus in this form: a mass at tokens 2 and 3 of sentence 2
	 * becomes B_problem I_problem.
	 */
	static final String MST = "he\tgot\taspirin\tfor\tfever\t.\nO\tO\tB_treatment\tO\tB_problem\tO\n\n"
			+ "mri\tshowed\ta\tmass\t.\nB_test\tO\tB_problem\tI_problem\tO\n\n";

	@Test
	public void convertConceptsToIOBSplitsByDocument() throws Exception
	{
		for (String sDoc : new String[] { "a", "b", "c" }) {
			f("ann/" + sDoc + ".txt", "the chest pain began .\n");
			f("ann/" + sDoc + ".txt.ann", "c=\"the chest pain\" 1:0 1:2||t=\"NP\"\nc=\"began\" 1:3 1:3||t=\"PRT\"\n");
		}
		// Document c's chunk file is replaced by a single SBAR chunk, so the .tst output shows
		// that c was the test document.
		f("ann/c.txt.ann", "c=\"chest pain\" 1:1 1:2||t=\"SBAR\"\n");
		String sPrefix = dir("iob") + "/j";
		out(() -> Commands.ConvertConceptsToIOB(dir("ann"), dir("ann"), 1, 1, sPrefix));
		assertTrue(m_sErr.contains("Loaded 1 train, 1 dev and 1 test (3 total)"));
		String sTrain = "the\tchest\tpain\tbegan\t.\nB_NP\tI_NP\tI_NP\tO\tO\n\n";
		assertEquals(sTrain, text("iob/j.trn").replace("\r", ""));
		assertEquals(sTrain, text("iob/j.dev").replace("\r", ""));
		// The PRT chunk on began is not carried over, so began is O in every split.
		assertEquals("the\tchest\tpain\tbegan\t.\nO\tB_SBAR\tI_SBAR\tO\tO\n\n", text("iob/j.tst").replace("\r", ""));
	}

	@Test
	public void conToIOBWritesOneFilePerDocument() throws Exception
	{
		hospital();
		// File a gives a.iob, with its words taken from the matching text file.
		out(() -> Commands.ConToIOB_1FilePerDoc(dir("h/con"), dir("h/txt"), dir("iob")));
		assertEquals(MST, text("iob/a.iob").replace("\r", ""));
		assertEquals("she\tgot\taspirin\tfor\tpain\t.\nO\tO\tB_treatment\tO\tB_problem\tO\n\n",
				text("iob/b.iob").replace("\r", ""));
	}

	@Test
	public void trainTestDerivationTaggerAndAugmentWithPOS() throws Exception
	{
		String sMst = f("a.mst", MST + MST.replace("he\t", "she\t"));
		String sModel = dir("m") + "/bio.txt";
		// The same eight sentences serve as train, dev and test, so perfect scores are expected.
		String sHtml = out(() -> Commands.TrainTestDerivationTagger(sMst, sMst, sMst, 1, sModel));
		assertTrue(m_sErr, m_sErr.contains("Accuracy of test is 1.0000\nP 100.00\tR 100.00\tF 100.00"));
		assertEquals(4, sHtml.split("<table").length - 1);
		// One table per test sentence, four in all, with a mass shown as a single problem cell two
		// columns wide.
		assertTrue(sHtml.contains("<td bgcolor=\"green\" colspan=2>problem"));

		// the saved tagger adds its tags as a third row, read on the cleaned words
		String sIn = f("b.mst", "mri\tshowed\ta\tmass\t&quot;\nX\tX\tX\tX\tX\n\n");
		String sOut = out(() -> Commands.AugmentWithPOS(sModel + ".obj", sIn)).replace("\r", "");
		assertEquals("mri\tshowed\ta\tmass\t&quot;\nX\tX\tX\tX\tX\nB_test\tO\tB_problem\tI_problem\tO\n\n", sOut);
	}

	@Test
	public void augmentWithDerivationAddsSecondFilesTags() throws Exception
	{
		String sPrime = f("a.mst", MST);
		String sAug = f("b.mst", MST.replace("B_", "X_").replace("I_", "Y_"));
		String sOut = out(() -> Commands.AugmentWithDerivation(sPrime, sAug)).replace("\r", "");
		// The second file's tags follow the primary file's two rows as a third row in each
		// sentence.
		assertEquals("he\tgot\taspirin\tfor\tfever\t.\nO\tO\tB_treatment\tO\tB_problem\tO\nO\tO\tX_treatment\tO\tX_problem\tO\n\n"
				+ "mri\tshowed\ta\tmass\t.\nB_test\tO\tB_problem\tI_problem\tO\nX_test\tO\tX_problem\tY_problem\tO\n\n", sOut);
	}

	@Test
	public void leaveOneDocOutUsesTheFourDocumentsBeforeAsDev() throws Exception
	{
		// six documents of 1, 1, 2, 2, 3 and 3 sentences
		String sOne = "mri\tshowed\tfever\t.\nB_test\tO\tB_problem\tO\n\n";
		int[] rgiSizes = { 1, 1, 2, 2, 3, 3 };
		for (int i = 0; i < rgiSizes.length; i++)
			f("iob/d" + i + ".iob", sOne.repeat(rgiSizes[i]));
		String sModel = dir("m") + "/lodo.txt";
		String sHtml = out(() -> Commands.LeaveOneDocOutTrain(dir("iob"), 1, sModel));
		// One section per held-out document.
		assertEquals(6, sHtml.split("<h2>").length - 1);
		// every document is dev in exactly four splits: 4 * 12 sentences
		Matcher m = Pattern.compile("Split \\d: (\\d+) train, (\\d+) dev and (\\d+) test").matcher(m_sErr);
		int iDev = 0, iSplits = 0;
		while (m.find()) {
			iDev += Integer.parseInt(m.group(2));
			assertEquals(12, Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(3)));
			iSplits++;
		}
		assertEquals(6, iSplits);
		assertEquals(48, iDev);
		// Each document is tested once: 12 sentences of 4 tokens give 48.
		assertTrue(m_sErr.contains("Accuracy of test is 48 / 48 = 1.0000"));
	}

	@Test
	public void testPatternTaggerShowsOverlappingPatternSpans() throws Exception
	{
		String sMst = f("p.mst", "take\t2\ttablets\tfor\t3\tdays\t.\nO\tB_treatment\tI_treatment\tO\tO\tO\tO\n\n"
				+ "seen\ton\tJanuary\t5\t,\t2010\t.\nO\tO\tB_date\tI_date\tI_date\tI_date\tO\n\n"
				+ "for\t3\tdays\t.\nO\tO\tO\tO\n\n"
				+ "seen\ton\tJanuary\t3\t.\nO\tO\tB_date\tI_date\tO\n\n");
		String[] rgsTables = out(() -> Commands.TestPatternTagger(sMst)).split("</table>");
		assertEquals(4, rgsTables.length);
		// In the first sentence, 2 tablets and 3 days are each marked as a two-token MEASUR span.
		assertTrue(rgsTables[0].contains("<td>&nbsp;<td bgcolor=\"red\" colspan=2>MEASUR<td>&nbsp;<td bgcolor=\"red\" colspan=2>MEASUR"));
		// The date spans four cells, January 5 , 2010, with the comma included.
		assertTrue(rgsTables[1].contains("<td>&nbsp;<td>&nbsp;<td bgcolor=\"red\" colspan=4>DATE"));
		// a DATE ends at its number, not at the punctuation after it
		assertTrue(rgsTables[2].contains("<td>&nbsp;<td>&nbsp;<td bgcolor=\"red\" colspan=2>DATE<td>&nbsp;"));
	}
}
