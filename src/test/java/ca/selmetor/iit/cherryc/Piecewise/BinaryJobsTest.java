/*
 * Trains and tests per-token binary classifiers on NAH labels taken from the shared TREE and TOK
 * data. nah writes the NAHLabels output to a file that every trainer reads as its labels. right
 * loads a saved ArraySimpleWV, scores each token line and counts how often the sign matches a
 * fixed list of the 14 labels. The trainer tests check the logged objective or score and expect 13
 * of 14 right; TestBinary and BuildBLabels get a hand-written model with a bias of 1 and a verb
 * weight of -2.
 */
package ca.selmetor.iit.cherryc.Piecewise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.ArraySimpleWV;

/**
 * Per-filter binary classifiers, trained on the three-column NAH labels of the trees.
 */
public class BinaryJobsTest extends PiecewiseTestBase
{
	/** NAH labels: verbs and "man" head something, every other token heads nothing. */
	String nah() throws Exception
	{
		String sTree = f("t.tree", TREE);
		return f("nah.bin", out(() -> Commands.NAHLabels(sTree, false)));
	}

	/** How many of the 14 NAH labels the sign of the model's score gets right. */
	static int right(String sModel) throws Exception
	{
		ArraySimpleWV wv = new ArraySimpleWV(sModel);
		String[] rgsTok = TOK.split("\n");
		// These are the same signs that NAHLabels prints, in token order.
		String[] rgsNah = "1 -1 1 1 -1 1 -1 -1 1 -1 1 -1 1 1".split(" ");
		int iRight = 0;
		for (int i = 0; i < rgsTok.length; ++i) {
			String[] rgsF = rgsTok[i].split(" ");
			int[] rgi = new int[rgsF.length];
			double[] rgd = new double[rgsF.length];
			// Slot 0 keeps index 0 with value 1, so it acts as a bias feature and replaces the
			// line's first field.
			rgd[0] = 1;
			for (int k = 1; k < rgsF.length; ++k) {
				rgi[k] = Integer.parseInt(rgsF[k].split(":")[0]);
				// The "id:value" fields keep their id, but every value is read as 1.
				rgd[k] = 1;
			}
			// A positive product means the sign agrees; a score of exactly zero counts as wrong.
			if (wv.score(new ArrayRealFV(rgi, rgd, rgi.length)) * Integer.parseInt(rgsNah[i]) > 0)
				++iRight;
		}
		return iRight;
	}

	@Test
	public void trainBinarySavesTheBestAveragedModel() throws Exception
	{
		String sTok = f("t.tok", TOK), sNah = nah(), sModel = path("nah.bm");
		out(() -> Commands.TrainBinary(sTok, sNah, 20, 0.1, 1, 1, 1, sModel));
		assertTrue(m_sErr.contains("Best score (1.0000)"));
		assertEquals(13, right(sModel));
	}

	@Test
	public void trainEGBinaryDualFallsAndReachesTheSvmOptimum() throws Exception
	{
		String sTok = f("t.tok", TOK), sNah = nah(), sModel = path("nah.eg");
		out(() -> Commands.TrainEGBinary(sTok, sNah, 200, 0.5, 1, 1, sModel));
		List<Double> ld = values(m_sErr, "d-obj:");
		// The last dual value must end more than 1 below the first.
		assertTrue(ld.get(ld.size() - 1) < ld.get(0) - 1);
		assertEquals(-3.5, ld.get(ld.size() - 1), 0.05);
		assertEquals(13, right(sModel));
		// one iteration leaves the gap open, and the model is still saved
		String sModelOne = path("nah.eg1");
		// With a single iteration, the model file is still written.
		out(() -> Commands.TrainEGBinary(sTok, sNah, 1, 0.5, 1, 1, sModelOne));
		assertTrue(new File(sModelOne).exists());
	}

	@Test
	public void trainDaleBinaryDualFallsToTheSameOptimum() throws Exception
	{
		String sTok = f("t.tok", TOK), sNah = nah(), sModel = path("nah.dale");
		out(() -> Commands.TrainDaleBinary(sTok, sNah, 1, 1, sModel));
		List<Double> ld = values(m_sErr, "d-obj:");
		assertTrue(ld.get(ld.size() - 1) < ld.get(0));
		assertEquals(-3.5, ld.get(ld.size() - 1), 1e-3);
		ArraySimpleWV wv = new ArraySimpleWV(sModel);
		// After training, the weight at index 1 is -4/3.
		assertEquals(-4. / 3, wv.weight(1), 1e-3);
		assertEquals(13, right(sModel));
	}

	@Test
	public void crossfoldPredictsEveryTokenOnceAndWritesTenModels() throws Exception
	{
		String sTok = f("t.tok", TOK), sNah = nah(), sModel = path("cf");
		String[] rgsOut = out(() -> Commands.CrossfoldTrainBinary(sTok, sNah, 20, 0.1, 1, sModel)).split("\n");
		// There is one output line per token across all 14 tokens.
		assertEquals(14, rgsOut.length);
		for (int i = 0; i < 14; ++i)
			assertTrue(rgsOut[i].matches(i + "\t-?1"));
		assertTrue(new File(sModel + ".9").exists());
		assertTrue(m_sErr.contains("Accuracy: "));
	}

	@Test
	public void testBinaryWritesSignsAndReportsAccuracy() throws Exception
	{
		// bias 1, verb -2: every non-verb is said to head nothing, wrong only for "man" (6)
		String sTok = f("t.tok", TOK), sNah = nah(), sModel = f("m", "0\t1\n1\t-2\n"), sEmpty = f("e", "");
		String sRes = path("res");
		out(() -> Commands.TestBinary(sTok, sNah, sModel, sEmpty, 0, sRes));
		// Verbs score 1 - 2 = -1; every other token scores 1, so "man" at index 6 is wrongly given
		// 1.
		assertTrue(read(sRes).startsWith("0\t1\n1\t-1\n2\t1\n3\t1\n4\t-1\n5\t1\n6\t1\n"));
		// 13 of 14 are right (0.9286); 8 of the 9 predicted positives are true (0.8889); all 8
		// true positives are found (1.0000).
		assertTrue(m_sErr.contains("Accuracy: 0.9286 Precision: 0.8889 Recall: 1.0000"));
	}

	@Test
	public void buildBLabelsTestsEachListedModelFromTheWorkingDirectory() throws Exception
	{
		f("data/dev.lin.fvs", TOK);
		f("NAH/dev.bin.txt", read(nah()));
		f("empty.model", "");
		f("nah.bm", "0\t1\n1\t-2\n");
		f("list", "NAH\tnah.txt\n");
		runInTmp("BuildBLabels", "list");
		// The model matches the TestBinary case, so the same signs appear in nah.blabel, which is
		// written to the temporary folder.
		assertTrue(read(path("nah.blabel")).startsWith("0\t1\n1\t-1\n"));
	}
}
