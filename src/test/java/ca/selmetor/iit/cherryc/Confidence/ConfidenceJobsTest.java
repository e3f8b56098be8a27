package ca.selmetor.iit.cherryc.Confidence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.selmetor.iit.cherryc.JobTestBase;

import java.io.File;

import org.junit.Test;

/**
 * Cross-validated confidence classification, flat and as a sequence, over nine tiny documents,
 * and the -f batch mode.
 */
public class ConfidenceJobsTest extends JobTestBase
{
	/**
	 * Documents doc_train1 to doc_train9: label 0 (true) goes with feature 1, label 1 with
	 * feature 2, and feature 3 alone is true once and false once.
	 */
	String docs() throws Exception
	{
		// The last two lines of each document share feature 3 with opposite labels, so a flat
		// classifier gets at most 3 of 4 right.
		for (int i = 1; i <= 9; i++)
			f("docs/doc_train" + i, "0 qid:1 1:1 4:0.5\n1 qid:1 2:1\n0 qid:2 3:1\n1 qid:2 3:1\n");
		return path("docs");
	}

	@Test
	public void trainTestConfidenceSimpleWeighsFalseByPosCost() throws Exception
	{
		String sDir = docs();
		String[] rgsLines = out(() -> Commands.TrainTestConfidence("simple", sDir, 1, 1.0, 0.2)).replace("\r", "").split("\n");
		// One line per fold (nine folds, one document each), then the micro line and the average
		// line.
		assertEquals(11, rgsLines.length);
		// The ambiguous line is called true here: P 2/3, R 2/2.
		assertEquals("Accuracy: 0.7500, MajAcc: 0.5000, Micro PrecRec: P 66.67\tR 100.00\tF 80.00", rgsLines[0]);
		assertEquals("Micro accuracy: 0.7500, MajAcc: 0.5000, PrecRec: P 66.67\tR 100.00\tF 80.00", rgsLines[9]);
		assertTrue(m_sErr.contains("Fold 9 is 8 train, 0 dev, 1 test."));
		// false costs more: the ambiguous line goes to false
		rgsLines = out(() -> Commands.TrainTestConfidence("simple", sDir, 1, 1.0, 5.0)).replace("\r", "").split("\n");
		// With the ambiguous line called false: P 1/1, R 1/2.
		assertEquals("Micro accuracy: 0.7500, MajAcc: 0.5000, PrecRec: P 100.00\tR 50.00\tF 66.67", rgsLines[9]);
	}

	@Test
	public void batchModeRunsTheSequenceTagger() throws Exception
	{
		String sDir = docs();
		String sCmds = f("cmds.txt", "% a comment\nTrainTestConfidence seq " + sDir + " 1 1.0 1.0\n");
		File fTmpDir = new File(System.getProperty("java.io.tmpdir"));
		java.io.FilenameFilter seqTmp = (d, sName) -> sName.startsWith("seqConf");
		// Counted before and after, so the run must leave no seqConf temp files behind.
		int iTmpFiles = fTmpDir.list(seqTmp).length;
		String[] rgsLines = out(() -> Program.main(new String[] { "-f", sCmds })).replace("\r", "").split("\n");
		assertEquals(iTmpFiles, fTmpDir.list(seqTmp).length);
		// The % line is skipped, so the first line echoed is the job itself.
		assertTrue(m_sErr.startsWith("Running TrainTestConfidence seq "));
		assertEquals(11, rgsLines.length);
		// the previous tag tells the two ambiguous lines apart
		assertEquals("Average accuracy: 1.0000 (0.0000), MajAcc: 0.5000 (0.0000), F1: 1.0000 (0.0000)", rgsLines[10]);
	}
}
