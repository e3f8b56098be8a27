/*
 * Runs the DocCoder training, testing and scoring commands, and Program's -f batch mode, on six
 * documents. FEATS gives each candidate code of a document on its own line, and LABELS gives each
 * document's gold codes. Only the candidates marked 1 carry the feature hit, and they are exactly
 * the gold codes, so a model keyed on hit codes every document right. assertAllRight checks that
 * line by line on the gold-TAB-response output.
 */
package ca.selmetor.iit.cherryc.DocCoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.selmetor.iit.cherryc.JobTestBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * DocCoder jobs run through Commands (and Program for -f) on a few documents whose gold codes are
 * the candidates carrying the feature "hit".
 */
public class DocCoderJobsTest extends JobTestBase
{
	/**
	 * Each line is a 1/0 mark, a tab, document:code, a tab and the candidate's space-separated
	 * features.
	 */
	static final String FEATS = "1\t101:786.2\tSYMPTOM hit\n0\t101:493.90\tmiss\n1\t101:V72.5\thit x\n"
			+ "0\t102:786.2\tSYMPTOM miss\n1\t102:493.90\thit\n"
			+ "1\t103:599.0\thit\n0\t103:V72.5\tmiss x\n"
			+ "0\t104:599.0\tmiss\n1\t104:786.2\tSYMPTOM hit\n0\t104:V72.5\tmiss x\n"
			+ "1\t105:493.90\thit\n0\t105:599.0\tmiss\n"
			+ "0\t106:786.2\tSYMPTOM miss\n1\t106:V72.5\thit x\n";
	/**
	 * One line per document: its id, a tab and its space-separated gold codes; 101 has two.
	 */
	static final String LABELS = "101\t786.2 V72.5\n102\t493.90\n103\t599.0\n104\t786.2\n105\t493.90\n"
			+ "106\tV72.5\n";

	static Set<String> codes(String sCol)
	{
		// Compares codes as a set, so their order in a column does not matter. An empty column
		// gives a set holding just the empty string.
		return new HashSet<String>(Arrays.asList(sCol.trim().split(" ")));
	}

	/** Each output line is gold TAB response; every document must be coded exactly right. */
	static int assertAllRight(String sOut)
	{
		// Trimming first stops a trailing newline from making an empty last line, and the pattern
		// also accepts \r\n endings.
		String[] rgsLines = sOut.trim().split("\r?\n");
		for (String sLine : rgsLines) {
			String[] rgsToks = sLine.split("\t");
			// String.split drops a trailing empty field, so a line with an empty response column
			// fails this length check.
			assertEquals(sOut, 2, rgsToks.length);
			assertEquals(sOut, codes(rgsToks[0]), codes(rgsToks[1]));
		}
		return rgsLines.length;
	}

	@Test
	public void trainCoderLearnsTheFoldAndWritesTheModel() throws Exception
	{
		String sFeats = f("feats", FEATS);
		String sLabels = f("labels", LABELS);
		// Fold 0 of 2 prints three documents, each coded right.
		String sOut = out(() -> Commands.TrainCoder(sFeats, sLabels, 0, 2, path("model")));
		assertEquals(3, assertAllRight(sOut));
		assertTrue(m_sErr, m_sErr.contains("P 100.00\tR 100.00\tF 100.00"));
		String sModel = new String(Files.readAllBytes(new File(path("model")).toPath()), StandardCharsets.UTF_8);
		// Model weights are keyed as feature~YES or feature~NO.
		assertTrue(sModel, sModel.contains("hit~YES\t"));
		// a document with features but no label line is tested with no gold codes in its fold
		String sFeatsMore = f("featsMore", FEATS + "0\t107:599.0\tmiss\n");
		for (int iFold = 0; iFold < 2; iFold++) {
			// Copied into an effectively final local so the lambda can use the loop index.
			int iTestFold = iFold;
			out(() -> Commands.TrainCoder(sFeatsMore, sLabels, iTestFold, 2, path("modelMore")));
			assertTrue(m_sErr, m_sErr.contains("\tF "));
		}
	}

	@Test
	public void testCoderAppliesASavedModel() throws Exception
	{
		String sFeats = f("feats", FEATS);
		String sLabels = f("labels", LABELS);
		// A hand-written model where hit favours YES and miss favours NO.
		String sModel = f("model", "hit~YES\t1\nmiss~NO\t1\nhit~NO\t-1\nmiss~YES\t-1\n");
		String sOut = out(() -> Commands.TestCoder(sFeats, sLabels, sModel));
		assertEquals(6, assertAllRight(sOut));
		assertTrue(m_sErr, m_sErr.contains("P 100.00\tR 100.00\tF 100.00"));
	}

	@Test
	public void scoringCommandsCountCodes() throws Exception
	{
		String sLabels = f("labels", "101\t786.2 V72.5\n102\t493.90\n");
		// gold sets printed in another order than the labels file; one extra response code
		String sOutFile = f("out", "V72.5 786.2\t786.2\n493.90\t493.90 599.0\n");
		out(() -> Commands.ScoreOutput(sOutFile));
		assertTrue(m_sErr, m_sErr.contains("P 66.67\tR 66.67\tF 66.67"));
		out(() -> Commands.ScoreOutputCode(sOutFile, "599.0"));
		// 599.0 is only ever a response, never gold: Right=0 Resp=1 Gold=0.
		assertTrue(m_sErr, m_sErr.contains("Right=0 Resp=1 Gold=0"));
		// documents without gold codes print an empty gold column
		String sOutNoGold = f("outNoGold", "\t\n\t599.0\n786.2\t786.2\n");
		out(() -> Commands.ScoreOutput(sOutNoGold));
		assertTrue(m_sErr, m_sErr.contains("P 50.00\tR 100.00\tF 66.67"));
		out(() -> Commands.ScoreOutputCode(sOutNoGold, "599.0"));
		assertTrue(m_sErr, m_sErr.contains("Right=0 Resp=1 Gold=0"));
		String sLow = f("low", out(() -> Commands.GetLowFreqCodes(sLabels)));
		assertEquals(codes("786.2 V72.5 493.90"), codes(new String(
				Files.readAllBytes(new File(sLow).toPath()), StandardCharsets.UTF_8).replaceAll("\\s+", " ")));
		out(() -> Commands.ScoreOutputLowCodes(sOutFile, sLow));
		// Counting only the low-frequency codes leaves out 599.0. So 786.2 and 493.90 are right,
		// with 2 responses against 3 gold.
		assertTrue(m_sErr, m_sErr.contains("Right=2 Resp=2 Gold=3"));
		// Each gold column matches the labels file as a set, so nothing is printed.
		assertEquals("", out(() -> Commands.ConfirmGoldTags(sLabels, sOutFile)));
		String sOutBad = f("outBad", "786.2\t786.2\n493.90\t493.90\n");
		// Document 101's gold column lacks V72.5. The labels line and the output line are printed
		// joined by |||.
		assertEquals("101\t786.2 V72.5|||786.2\t786.2",
				out(() -> Commands.ConfirmGoldTags(sLabels, sOutBad)).trim());
	}

	@Test
	public void batchFileRunsEachCommandLine() throws Exception
	{
		String sLabels = f("labels", "101\t786.2 V72.5\n");
		String sOutFile = f("out", "786.2 V72.5\t786.2\n");
		// Lines starting with % are not run.
		String sBatch = f("batch", "% scoring\nScoreOutput " + sOutFile + "\nGetLowFreqCodes " + sLabels + "\n");
		String sOut = out(() -> Program.main(new String[] {"-f", sBatch}));
		assertEquals(codes("786.2 V72.5"), codes(sOut.replaceAll("\\s+", " ")));
		assertTrue(m_sErr, m_sErr.contains("Running ScoreOutput " + sOutFile));
		// Gold has 2 codes and the one response is right: P 100, R 50, F 66.67.
		assertTrue(m_sErr, m_sErr.contains("P 100.00\tR 50.00\tF 66.67"));
		assertTrue(m_sErr, !m_sErr.contains("Running % scoring"));
	}
}
