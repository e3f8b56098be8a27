/*
 * Drives the phrasal concept tagger through Commands on the four-document set built by hospital(),
 * then checks logs in m_sErr, written .con files and saved models. The helper train runs
 * cross-validated training on fold 0 of 2 for a named learner. Later tests reuse the model it
 * writes, loading the .obj file beside it to tag or n-best tag the corpus. The evaluation tests
 * write gold and response .con files directly and compare the printed precision, recall, F and
 * accuracy. The helper sorted makes concept files compare equal regardless of line order.
 */
package ca.selmetor.iit.cherryc.Clinical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The phrasal (semi-Markov) concept tagger jobs on a four-document hospital: cross-validated
 * training with each learner, folds, applying a saved tagger, and the evaluations of its output.
 */
public class PhrasalJobsTest extends ClinicalTestBase
{
	/**
	 * Serves as the expected tagger output for document a and as the gold file for a in the
	 * evaluation tests.
	 */
	static final String GOLD_A = DOCS[0][1];

	/** Trains on fold 0 of 2 (test documents a and b) and gives the model's path. */
	String train(String sList, String sOp, int iOutK) throws Exception
	{
		String sModel = new File(dir("m"), sOp + ".txt").getPath();
		String sOut = dir("out" + sOp);
		// Output goes to a directory named after the learner so each learner's .con files stay
		// apart. The printed output is discarded, and callers read m_sErr instead.
		out(() -> Commands.TrainTestPhrasalTagger(sList, 0, 2, sModel, sOut, 1, 3, 255, sOp, 0.1, 2, iOutK));
		return sModel;
	}

	@Test
	public void trainTestPhrasalTaggerWithPA() throws Exception
	{
		train(hospital(), "PA", 1);
		// Expects the fold split logged as 4 train, 2 dev and 3 test, and a final line with full
		// precision and recall.
		assertTrue(m_sErr, m_sErr.contains("Loaded 4 train, 2 dev and 3 test"));
		assertTrue(m_sErr, m_sErr.contains("Final\t255\tP 100.00\tR 100.00"));
		assertEquals(sorted(GOLD_A), sorted(text("outPA/a.con")));
		// The serialized model sits next to the text model with .obj appended, and c.con must be
		// absent because only the fold's test documents a and b are tagged.
		assertTrue(new File(m_tmp.getRoot(), "m/PA.txt.obj").exists());
		assertTrue(!new File(m_tmp.getRoot(), "outPA/c.con").exists());
	}

	@Test
	public void trainTestPhrasalTaggerWithEachOtherLearner() throws Exception
	{
		String sList = hospital();
		for (String sOp : new String[] { "PA-dev", "MIRA", "Pegasos", "Percep", "CRF" }) {
			train(sList, sOp, 1);
			assertTrue(sOp + m_sErr, m_sErr.contains("Final\t255\tP "));
			assertTrue(sOp, new File(m_tmp.getRoot(), "m/" + sOp + ".txt").length() > 0);
			// Only checks that every non-empty output line can be turned into a Concept without an
			// exception.
			for (String sLine : text("out" + sOp + "/b.con").split("\n"))
				if (!sLine.isEmpty()) new Concept(sLine);
		}
		assertTrue(m_sErr.contains("CRF training with reg=0.1"));
		assertEquals(sorted(GOLD_A), sorted(text("outCRF/a.con")));
	}

	@Test
	public void makeFoldAndTestFolds() throws Exception
	{
		String sList = hospital();
		String sCon = dir("h/con");
		// Fold 0 of 2 lists a.con and b.con as absolute paths, one per line, and fold 1's training
		// list has two entries.
		assertEquals(new File(sCon, "a.con").getAbsolutePath() + "\n" + new File(sCon, "b.con").getAbsolutePath() + "\n",
				out(() -> Commands.MakeFold(sList, 0, 2, "TEST")).replace("\r", ""));
		assertEquals(2, out(() -> Commands.MakeFold(sList, 1, 2, "TRAIN")).split("\n").length);
		// With 4 folds the expected split is one document per fold.
		assertEquals("[1, 1, 1, 1] = 4", out(() -> Commands.TestFolds(sList, 4)).trim());
	}

	@Test
	public void testPhrasalTaggerAppliesSavedModel() throws Exception
	{
		String sList = hospital();
		String sModel = train(sList, "PA", 1);
		String sOut = dir("tagged");
		String sHtml = out(() -> Commands.TestPhrasalTagger(sList, sModel + ".obj", sOut));
		// Applying a saved model tags all four documents, not just a fold's test pair. The
		// returned HTML must hold a red cell labelled problem.
		assertEquals(4, new File(sOut).list().length);
		assertEquals(sorted(GOLD_A), sorted(text("tagged/a.con")));
		assertTrue(sHtml.contains("<td bgcolor=\"red\" colspan=2>problem"));
		assertTrue(m_sErr.contains("Tested 7 sentences"));
	}

	@Test
	public void nBestTestPhrasalTaggerWritesNBestLists() throws Exception
	{
		String sList = hospital();
		String sModel = train(sList, "PA", 1);
		String sOut = dir("nbest");
		out(() -> Commands.NBestTestPhrasalTagger(sList, sModel + ".obj", 3, sOut));
		String[] rgsLines = text("nbest/b.con").split("\n");
		// The n-best file opens with a ###S header for sentence 1 holding 3 options, followed by
		// ###O lines; only their first four fields are fixed here.
		assertEquals("###S\t1\t3", rgsLines[0]);
		assertTrue(rgsLines[1].startsWith("###O\t1\t0\t2\t"));
		// Oracle and 1-best are both expected at 14 right out of 14 responses and 14 gold.
		assertTrue(m_sErr, m_sErr.matches("(?s).*Oracle\nRight=14 Resp=14 Gold=14\n.*1-Best\nRight=14 Resp=14 Gold=14\n.*"));
	}

	@Test
	public void evalOutputPairsFilesByName() throws Exception
	{
		f("gold/a.con", GOLD_A);
		f("gold/b.con", DOCS[1][1]);
		// the response for b misses "pain" and labels aspirin a test
		f("resp/b.con", "c=\"aspirin\" 1:2 1:2||t=\"test\"\n");
		// The upper-case MRI still matches. All four of a's concepts are right, and b's single
		// relabelled one is not, giving Right=4, Resp=5, Gold=6. That is P 4/5 = 80.00 and R 4/6 =
		// 66.67.
		f("resp/a.con", GOLD_A.replace("c=\"mri\"", "c=\"MRI\""));
		out(() -> Commands.EvalOutput(dir("gold"), dir("resp")));
		assertEquals("Right=4 Resp=5 Gold=6\nP 80.00\tR 66.67\tF 72.73\n", m_sErr.replace("\r", ""));
	}

	@Test
	public void evalCrossFoldScoresEachFold() throws Exception
	{
		String sList = hospital();
		for (int i = 0; i < DOCS.length; i++)
			f("resp/" + (char)('a' + i) + ".con", DOCS[i][1]);
		// d gets one concept too short: a span error costs one token of accuracy
		f("resp/d.con", DOCS[3][1].replace("2:2 2:3", "2:3 2:3"));
		String sOut = out(() -> Commands.EvalCrossFold(sList, dir("resp"), 2)).replace("\r", "");
		// Fold 0 (a, b) scores 6 of 6. Fold 1 (c, d) loses d's shortened concept on both sides,
		// giving 7/8 = 87.50 and token accuracy 21/22 = 95.45. The last line pools the folds:
		// 13/14 = 92.86 and 38/39 = 97.44.
		assertEquals("0\tP 100.00\tR 100.00\tF 100.00\tA 100.00\n"
				+ "1\tP 87.50\tR 87.50\tF 87.50\tA 95.45\n\n"
				+ "P 92.86\tR 92.86\tF 92.86\tA 97.44\n", sOut);
	}

	@Test
	public void oracleScorePicksTheBestOption() throws Exception
	{
		f("gold/a.con", "c=\"fever\" 1:4 1:4||t=\"problem\"\nc=\"mri\" 2:0 2:0||t=\"test\"\n");
		f("kbest/a.con", "###S\t1\t2\n###O\t1\t0\t1\t3.0\nc=\"got\" 1:1 1:1||t=\"test\"\n"
				+ "###O\t1\t1\t1\t2.0\nc=\"fever\" 1:4 1:4||t=\"problem\"\n"
				+ "###S\t2\t1\n###O\t2\t0\t0\t1.0\n");
		// Sentence 1 offers a wrong "got" option and the correct fever option, and sentence 2 only
		// an empty one. The oracle takes fever, so 1 right of 1 response against 2 gold gives P
		// 100, R 50, F 66.67.
		assertEquals("P 100.00\tR 50.00\tF 66.67", out(() -> Commands.OracleScore(dir("gold"), dir("kbest"))).trim());
	}

	@Test
	public void compareConceptsShowsBothSets() throws Exception
	{
		hospital();
		f("other/a.con", "c=\"got\" 1:1 1:1||t=\"test\"\n");
		for (char c = 'b'; c <= 'd'; c++)
			f("other/" + c + ".con", "");
		String sHtml = out(() -> Commands.CompareConcepts(dir("h/txt"), dir("h/con"), dir("other")));
		// Expects seven tables in all. The first shows the gold treatment on aspirin and, on a
		// separate row padded with &nbsp;, the other set's test on "got", the second token.
		assertEquals(7, sHtml.split("<table").length - 1);
		assertTrue(sHtml.startsWith("<table BORDER=1 RULES=NONE FRAME=BOX>"));
		String sFirst = sHtml.split("</table>")[0];
		assertTrue(sFirst.contains("<td bgcolor=\"red\" colspan=1>treatment"));
		assertTrue(sFirst.contains("<td>he <td>got <td>aspirin <td>for <td>fever <td>."));
		assertTrue(sFirst.contains("<td>&nbsp;<td bgcolor=\"red\" colspan=1>test"));
	}

	static String sorted(String sLines)
	{
		// Carriage returns are dropped before splitting, so files with either line ending compare
		// equal.
		String[] rgs = sLines.replace("\r", "").split("\n");
		java.util.Arrays.sort(rgs);
		return String.join("\n", rgs);
	}
}
