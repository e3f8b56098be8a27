/*
 * Checks weight-file conversions and model arithmetic: moving single-filter weights into the
 * combined model, rearranging a column-per-filter table, splitting, merging, re-striding and
 * averaging models, and reporting squared norms and pair-feature names.
 */
package ca.selmetor.iit.cherryc.Piecewise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Conversions between binary, per-filter and combined weight files, with 6-weight blocks (bias
 * and the 5 listed features; block b = filter ordinal - 1).
 */
public class WeightJobsTest extends PiecewiseTestBase
{
	static final String SHANE = "0\t0.1\t0.2\t0.3\t0.4\t0.5\t0.6\t0.7\t0.8\n1\t1.1\t1.2\t1.3\t1.4\t1.5\t1.6\t1.7\t1.8\n";

	@Test
	public void binWgtToMyWgtMovesABinaryModelToItsFiltersBlock() throws Exception
	{
		String sBin = f("b", "0\t0.5\n2\t-1\n"), sFeats = f("feats", FEATS);
		// HTOR is block 2, so local indices 0 and 2 land at 12 and 14; the gap at 13 is written as
		// zero, and nothing is written past the highest index.
		assertEquals("12\t0.5000\n13\t0.0000\n14\t-1.0000\n", out(() -> Commands.BinWgtToMyWgt(sBin, "HTOR", sFeats)));
	}

	@Test
	public void multiBinWgtToMyWgtMergesBlockFiles() throws Exception
	{
		String sFeats = f("feats", FEATS), sNah = f("nah", "0\t1\n"), sHtor = f("htor", "12\t0.5\n14\t-1\n");
		String sList = f("list", "NAH\t" + sNah + "\nHTOR\t" + sHtor + "\n");
		// Zeros fill only inside HTOR's file, at 13; none appear between NAH's 0 and HTOR's 12.
		assertEquals("0\t1.0000\n12\t0.5000\n13\t0.0000\n14\t-1.0000\n", out(() -> Commands.MultiBinWgtToMyWgt(sList, sFeats)));
	}

	@Test
	public void shaneWgtToMyWgtReordersTheColumnsIntoBlocks() throws Exception
	{
		String sShane = f("s", SHANE);
		String sOut = out(() -> Commands.ShaneWgtToMyWgt(sShane));
		assertEquals(16, sOut.split("\n").length);
		// The table becomes eight blocks of two: column 1 of each row fills block 0, column 6
		// fills block 1, and column 2 fills the last block.
		assertTrue(sOut.startsWith("0\t0.1000\n1\t1.1000\n2\t0.6000\n3\t1.6000\n"));
		assertTrue(sOut.endsWith("14\t0.2000\n15\t1.2000\n"));
	}

	@Test
	public void shaneWgtToSingleWritesOneFilterIncludingRoot() throws Exception
	{
		String sShane = f("s", SHANE);
		assertEquals("0\t0.2000\n1\t1.2000\n", out(() -> Commands.ShaneWgtToSingle(sShane, "ROOT")));
		assertEquals("0\t0.4000\n1\t1.4000\n", out(() -> Commands.ShaneWgtToSingle(sShane, "HTOL1")));
	}

	@Test
	public void separateModelsWritesEachBlockWithLocalIndices() throws Exception
	{
		String sModel = f("m", "0\t1\n1\t2\n7\t3\n13\t4\n"), sFeats = f("feats", FEATS);
		out(() -> Commands.SeparateModels(sModel, sFeats, path("sep")));
		// Index 7 is block 1 (HTOL) at offset 1 and index 13 is block 2 (HTOR) at offset 1, so
		// each is written as local index 1.
		assertEquals("0\t1.0\n1\t2.0\n", read(path("sep.NAH.model")));
		assertEquals("1\t3.0\n", read(path("sep.HTOL.model")));
		assertEquals("1\t4.0\n", read(path("sep.HTOR.model")));
	}

	@Test
	public void mergeModelsTakesTheSecondOnlyPastTheFirst() throws Exception
	{
		String s1 = f("m1", "0\t1\n1\t2\n"), s2 = f("m2", "0\t9\n1\t9\n2\t3\n4\t5\n");
		// The first model ends at index 1, so the second model's entries 0 and 1 are ignored.
		assertEquals("0\t1.0000\n1\t2.0000\n2\t3.0000\n4\t5.0000\n", out(() -> Commands.MergeModels(s1, s2)));
	}

	@Test
	public void adjustComponentModelSizeReStridesTheBlocks() throws Exception
	{
		String sModel = f("m", "1\t0.5\n13\t2\n");
		// Index 13 is block 2 at offset 1 with stride 6, so stride 7 gives 2 * 7 + 1 = 15.
		assertEquals("1\t0.5\n15\t2.0\n", out(() -> Commands.AdjustComponentModelSize(sModel, 6, 7)));
	}

	@Test
	public void buildAverageAveragesNumberedModels() throws Exception
	{
		f("p.0", "0\t1\n2\t4\n");
		f("p.1", "0\t3\n");
		out(() -> Commands.BuildAverage(path("p"), 2, path("avg")));
		// Absent entries count as zero, so index 2 gives (4 + 0) / 2 = 2.
		assertEquals("0\t2.0\n2\t2.0\n", read(path("avg")));
	}

	@Test
	public void printNormsAndCalcNormReportSquaredNorms() throws Exception
	{
		String sModel = f("m", "0\t0.5\n1\t2\n6\t-1\n"), sFeats = f("feats", FEATS);
		// NAH sums 0.5 squared plus 2 squared to 4.25 and prints its bias 0.5; HTOL holds only
		// index 6, giving 1 and -1.
		assertEquals("Found 6 lines, using submodel size of 6\nNAH : 4.2500 : 0.5000\nHTOL : 1.0000 : -1.0000\n"
				+ "Total norm is 5.2500\n", out(() -> Commands.PrintNorms(sModel, sFeats)));
		String sNamed = f("named", "w=good\t3\nw=bad\t-4\n");
		// 3 squared plus -4 squared is 25.
		assertEquals("25.0\n", out(() -> Commands.CalcNorm(sNamed)));
	}

	@Test
	public void printPairVocAndAnnotatePairWeightsNameThePairFeatures() throws Exception
	{
		out(() -> Commands.PrintPairVoc(path("voc")));
		String[] rgsVoc = read(path("voc")).split("\n");
		assertEquals(2 + 46 * 46 * 2, rgsVoc.length);
		assertEquals("#:#:<", rgsVoc[2]);
		String sWeights = f("w", "0\t0.5\n5\t2\n");
		assertEquals("BIAS      \t0.50000000\n#:$:>     \t2.00000000\n",
				out(() -> Commands.AnnotatePairWeights(sWeights, path("voc"))));
	}
}
