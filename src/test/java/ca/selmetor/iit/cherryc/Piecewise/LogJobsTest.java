/*
 * Checks the jobs that rank scores in experiment logs, where each line is a run name followed by
 * key and value pairs, as well as the geometric sampler check and the -f batch mode.
 */
package ca.selmetor.iit.cherryc.Piecewise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Results taken from experiment logs, the geometric sampler check, and the batch mode.
 */
public class LogJobsTest extends PiecewiseTestBase
{
	static final String LOG = "r1/m.0.1 acc 0.80 f 0.5\nr2/m.0.2 acc 0.90 f 0.4\nr3/m.1.2 acc 0.70 f 0.9\nnoise\n";

	@Test
	public void printMaxRanksTheScoresOfAKey() throws Exception
	{
		String sLog = f("log", LOG);
		// For key acc with a top 2, r2 at 0.90 comes before r1 at 0.80; the first column is the
		// name up to the slash.
		assertEquals("r2\tr2/m.0.2\t0.9\nr1\tr1/m.0.1\t0.8\n", out(() -> Commands.PrintMax(sLog, "acc", 2, false)));
	}

	@Test
	public void collectMaxesReadsTheLogOfEachFilter() throws Exception
	{
		for (String sFilt : "NAH HTOL HTOR HTOL1 HTOR1 HTOL5 HTOR5 ROOT".split(" "))
			f(sFilt + ".fin", LOG.replace("r3", sFilt));
		// the logs <FILT>.<suffix> are looked up in the working directory
		String sOut = runInTmp("CollectMaxes", "fin", "f", "1");
		// Key f picks r3's line, renamed after each filter, at 0.9; there are eight lines, one per
		// filter, starting with NAH and then HTOL.
		assertTrue(sOut.startsWith("NAH\tNAH/m.1.2\t0.9\nHTOL\tHTOL/m.1.2\t0.9\n"));
		assertEquals(8, sOut.split("\n").length);
	}

	@Test
	public void plotGridTakesTheAxesFromTheName() throws Exception
	{
		String sLog = f("grid", "g.1.10 acc 0.5\ng.2.20 acc 0.7\n");
		// The name g.1.10 gives x 1 and y 10, printed with eight decimals and followed by the acc
		// value.
		assertEquals("1.00000000 10.00000000 0.5\n2.00000000 20.00000000 0.7\n", out(() -> Commands.PlotGrid(sLog, "acc")));
	}

	@Test
	public void testGeoEstimatesP() throws Exception
	{
		out(() -> Commands.TestGeo());
		assertEquals(0.01, values(m_sErr, "Estimated p:").get(0), 0.0005);
	}

	@Test
	public void batchModeRunsEachLineButComments() throws Exception
	{
		String sTree = f("t.tree", TREE);
		String sBatch = f("batch", "% a comment\nSimpleNARTag " + sTree + "\nCountRoots " + sTree + "\n");
		String sOut = out(() -> Program.main(new String[] {"-f", sBatch}));
		// Commands run in file order, so SimpleNARTag's labels come before CountRoots' table, and
		// the % line is skipped.
		assertTrue(sOut.startsWith("0\t1\n1\t-1\n"));
		assertTrue(sOut.endsWith("VBZ                 1\n"));
		assertTrue(m_sErr.contains("Running CountRoots"));
		assertTrue(!m_sErr.contains("a comment"));
	}
}
