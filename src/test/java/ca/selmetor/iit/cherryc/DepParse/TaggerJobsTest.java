/*
 * Trains, tests and applies the beam-search tagger through several commands, on corpora built by
 * repeating small MST trees. A trained tagger is saved as a .obj object that TagNewData reloads to
 * tag new files. Each test checks the printed tag rows and the accuracy line at the end of the
 * error log.
 */
package ca.selmetor.iit.cherryc.DepParse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

/** Job 8: training, testing and applying the beam-search perceptron tagger. */
public class TaggerJobsTest extends DepParseTestBase
{
	/** Two trees with a coarse tag row (aux row 0). */
	static final String COARSE = "The\tdog\tbarks\nDT\tNN\tVBZ\n2\t3\t0\nD\tN\tV\n\n"
			+ "A\tbig\tcat\tsleeps\nDT\tJJ\tNN\tVBZ\n3\t3\t4\t0\nD\tA\tN\tV\n\n";

	/**
	 * Joins n copies of s, used to repeat the sample trees into larger corpora.
	 */
	static String copies(String s, int n)
	{
		return String.join("", Collections.nCopies(n, s));
	}

	@Test
	public void testPosTaggerTrainsEachLearnerAndTagsTheTestFold() throws Exception
	{
		// Three copies make six trees. Each learner run prints the test fold's three tag rows and
		// writes its model object next to sModel.
		String sMst = f("t.mst", copies(COARSE, 3));
		for (String sLearner : new String[] { "Percep", "PA", "APercep" }) {
			String sModel = path(sLearner);
			// The tagger is trained and tested once for each learner named in the array.
			String sOut = out(() -> Commands.TestPosTagger(sMst, "empty", sModel, 1, 3, sLearner, 0, 2));
			assertEquals(sLearner, "DT NN VBZ\nDT JJ NN VBZ\nDT NN VBZ\n", sOut);
			assertTrue(sLearner + m_sErr, m_sErr.contains("Fold 0: Test accuracy is 1.0000"));
			assertTrue(new File(sModel + ".obj").exists());
		}
		// The saved tagger object tags new trees; without aux rows the POS row is the gold.
		String sPlain = f("p.mst", COARSE.replace("D\tN\tV\n", "").replace("D\tA\tN\tV\n", ""));
		assertEquals("DT NN VBZ\nDT JJ NN VBZ\n", out(() -> Commands.TagNewData(path("Percep") + ".obj", sPlain)));
		// Two trees of 3 and 4 tokens: 7 / 7.
		assertTrue(m_sErr, m_sErr.endsWith("7 / 7 = 1.0000\n"));
	}

	@Test
	public void trainTestTaggerLearnsAuxRowZero() throws Exception
	{
		// Only the POS row (an input row) tells the two readings of "x" apart.
		String sMst = f("x.mst", copies("x\nNN\n0\nN\n\nx\nVB\n0\nV\n\n", 5));
		out(() -> Commands.TrainTestTagger(sMst, sMst, path("aux"), 1));
		// The first iteration at which dev accuracy reaches 1.0000 is reported as iteration 3.
		assertTrue(m_sErr, m_sErr.endsWith("Best dev accuracy at iteration 3: 1.0000\n"));
	}

	@Test
	public void tagNewDataTagsThePosRowAndReadsAuxRowsAsInputs() throws Exception
	{
		// Only the aux row (an input row) tells the two readings of "x" apart.
		String sMst = f("x.mst", copies("x\nNN\n0\nN\n\nx\nVB\n0\nV\n\n", 5));
		String sModel = path("pos");
		out(() -> Commands.TestPosTagger(sMst, sMst, sModel, 1, 3, "Percep", 0, 0));
		// Program.main given the job name TagNewData as its first argument runs the same job. Ten
		// one-token trees give 10 / 10.
		assertEquals(copies("NN\nVB\n", 5), out(() -> Program.main(new String[] { "TagNewData", sModel + ".obj", sMst })));
		assertTrue(m_sErr, m_sErr.endsWith("10 / 10 = 1.0000\n"));
	}

	@Test
	public void trainFromSingleSetLearnsAuxRowZeroFromWords() throws Exception
	{
		// 25 copies of two trees make 50 trees, which the job splits into 49 for training and 1
		// for dev.
		String sMst = f("c.mst", copies(COARSE, 25));
		String sModel = path("single");
		out(() -> Commands.TrainFromSingleSet(sMst, sModel, 1));
		assertTrue(m_sErr, m_sErr.startsWith("Divided 50 train into 49 train and 1 dev\n"));
		// TagNewData scores the POS row, so the coarse tags stand there.
		String sCoarse = f("one.mst", "The\tdog\tbarks\nD\tN\tV\n2\t3\t0\n\nA\tbig\tcat\tsleeps\nD\tA\tN\tV\n3\t3\t4\t0\n\n");
		assertEquals("D N V\nD A N V\n", out(() -> Commands.TagNewData(sModel + ".obj", sCoarse)));
		assertTrue(m_sErr, m_sErr.endsWith("7 / 7 = 1.0000\n"));
	}

	@Test
	public void tenFoldTaggingOfThePosRowPerceptronAndBaseline() throws Exception
	{
		String sMst = f("c.mst", copies(COARSE, 25));
		for (boolean bBase : new boolean[] { false, true }) {
			// Each pair of trees has 3 + 4 = 7 tokens, so 25 copies give 175. Both the perceptron
			// and the baseline must tag them all right.
			assertEquals(copies("DT NN VBZ\nDT JJ NN VBZ\n", 25), out(() -> Commands.TenFoldTagAux(sMst, path("tf"), bBase, 1)));
			assertTrue(m_sErr, m_sErr.endsWith("Accuracy is 175 / 175 = 1.0000\n"));
		}
	}

	@Test
	public void mostFrequentTagBaselinesFromMstAndFromPennTrees() throws Exception
	{
		String sMst = f("c.mst", COARSE);
		String sModel = path("base");
		out(() -> Commands.TrainTestTagBaseline(sMst, sMst, sModel));
		assertEquals("Test accuracy is 1.0000\n", m_sErr.substring(m_sErr.indexOf("Test")));
		// The baseline model stores word~tag lines under the Wi~ prefix, here big as JJ with
		// weight 1.0.
		assertTrue(read(sModel).contains("Wi~big~JJ\t1.0\n"));
		// The same baseline, read from bracketed constituency trees instead of MST rows.
		String sPenn = f("p.txt", "(TOP (S (NP (DT The) (NN dog)) (VP (VBZ barks))))\n(TOP (S (NP (NNS Dogs)) (VP (VBP bark))))\n");
		out(() -> Commands.TrainTestTagBaselineFromCFT(sPenn, sPenn, sModel));
		assertEquals("Test accuracy is 1.0000\n", m_sErr.substring(m_sErr.indexOf("Test")));
		assertTrue(read(sModel).contains("Wi~Dogs~NNS\t1.0\n"));
	}
}
