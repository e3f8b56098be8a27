/*
 * Trains and reloads the first- and second-order dependency parser on the shared MST sample and
 * checks head filters, the printed parses and the logged accuracy. The last test also scores
 * system outputs against gold and compares two systems in an error analysis. Training and testing
 * on the same three trees lets a fully correct parse serve as the expected output.
 */
package ca.selmetor.iit.cherryc.DepParse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ca.selmetor.iit.cherryc.Common.Parser.DepTree;
import ca.selmetor.iit.cherryc.Common.Parser.Sentence;

/** Job 5: training and testing the perceptron dependency parser, and evaluating parses. */
public class ParserJobsTest extends DepParseTestBase
{
	@Test
	public void filterLinesRestrictOnlyTheListedModifiers() throws Exception
	{
		Sentence s = DepTree.ReadFromMST(f("t.mst", MST)).iterator().next().sentence("1:2\t3:0,4");
		assertEquals("[2]", java.util.Arrays.toString(s.filteredHeads(1)));
		assertEquals("[0, 1, 2, 3, 4]", java.util.Arrays.toString(s.filteredHeads(2)));
		assertEquals("[0, 4]", java.util.Arrays.toString(s.filteredHeads(3)));
	}

	@Test
	public void firstOrderTrainThenLoadAndTestWithFiltersAndPunctuation() throws Exception
	{
		String sMst = f("t.mst", MST);
		// One empty line per tree, so no tree is filtered.
		String sNoFilt = f("none.txt", "\n\n\n");
		String sModel = path("dep.model");
		String sTrainOut = out(() -> Commands.DepTrainTest(sMst, sNoFilt, sMst, sNoFilt, 1, sModel));
		assertTrue(sTrainOut, sTrainOut.contains("Iteration 0: accuracy") && sTrainOut.endsWith("Best accuracy at iteration 1: 1.0000\n"));
		// Every model line must be a feature, a tab and a numeric weight.
		assertTrue(read(sModel).matches("(?s)([^\t\n]+\t-?[0-9.E-]+\n)+"));
		String sPos = f("pos.txt", "DT NN VBZ .\n\nNNS VBP LRB RB RRB\n");
		assertEquals(MST_NORM, out(() -> Commands.LoadAndTestDep(sModel, sMst, sNoFilt, sPos, 1)));
		// With the POS file the log counts 12 tokens, while the runs below count all 13.
		assertTrue(m_sErr, m_sErr.startsWith("Accuracy = 12 / 12 = 1.0000\n"));
		// The filter makes "dog" the root and so "barks" its dependent.
		String sFilt = f("filt.txt", "1:2\t2:0\n\n\n");
		String sResp = out(() -> Commands.LoadAndTestDep(sModel, sMst, sFilt, sNoFilt, 1));
		assertTrue(sResp, sResp.startsWith("The\tdog\tbarks\t.\nDT\tNN\tVBZ\t.\n2\t0\t2\t3\n\n"));
		// The filter moves two of 13 heads (dog and barks) away from gold, giving 11 / 13 =
		// 0.8462.
		assertTrue(m_sErr, m_sErr.startsWith("Accuracy = 11 / 13 = 0.8462\n"));
	}

	@Test
	public void secondOrderTrainThenLoadAndTest() throws Exception
	{
		String sMst = f("t.mst", MST);
		String sNoFilt = f("none.txt", "\n\n\n");
		String sModel = path("dep2.model");
		assertTrue(out(() -> Commands.DepTrainTest(sMst, sNoFilt, sMst, sNoFilt, 2, sModel)).startsWith("Left "));
		assertEquals(MST_NORM, out(() -> Commands.LoadAndTestDep(sModel, sMst, sNoFilt, sNoFilt, 2)));
		assertTrue(m_sErr, m_sErr.startsWith("Accuracy = 13 / 13 = 1.0000\n"));
	}

	@Test
	public void evaluationAndErrorAnalysisOfTwoSystems() throws Exception
	{
		String sGold = f("g.mst", "The\tdog\tbarks\t.\nDT\tNN\tVBZ\t.\n2\t3\t0\t3\nD\tN\tV\t,_0\n\n");
		String sSys1 = f("s1.mst", "The\tdog\tbarks\t.\nDT\tNN\tVBZ\t.\n2\t3\t0\t3\nD\tN\tV\t,_0\n\n");
		String sSys2 = f("s2.mst", "The\tdog\tbarks\t.\nDT\tNN\tVBZ\t.\n2\t0\t2\t3\nD\tV\tV\t,_0\n\n");
		String sPos = f("pos.txt", "DT NN VBZ .\n");
		// Sys2 gives heads 2 0 2 3 against gold 2 3 0 3. The tree pair prints nothing and logs
		// only 3 counted tokens, one of them right: 33.33.
		assertEquals("", out(() -> Commands.EvaluateTreePair(sSys2, sGold, sPos)));
		assertEquals("Accuracy = 1 / 3 = 33.33\n", m_sErr);
		String sEA = out(() -> Commands.ErrorAnalysis(sGold, sSys1, sSys2));
		// Sys2's extra row tags dog V where gold has N, which shows up as the single (N, V)
		// confusion.
		assertTrue(sEA, sEA.startsWith("0\t5\tS1: 0\tS2: 2\tDf: 2\tS2 tag: 1\tconf: (N, V)\n0 / 1 = 0.0000 perfect tags\n"));
		assertTrue(sEA, sEA.contains("Sys2 accuracy: 0.5000, whole sentence 0.0000\n\n(N, V)\t1\nTotal number of tag confusion: 1\n"));
		assertTrue(sEA, sEA.endsWith("Comma stuff: (,_0, ,_0) - 1, (,_1, ,_1) - 0\n"));
		assertEquals("3 / 4 = 0.7500\n", out(() -> Commands.CheckJKAccuracy(sSys2, sGold)));
	}
}
