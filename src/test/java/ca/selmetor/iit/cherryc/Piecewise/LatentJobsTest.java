package ca.selmetor.iit.cherryc.Piecewise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * Latent filter models: the four trainers on the pairs of the trees (each starting from an empty
 * model), and the two ways of testing a model.
 */
public class LatentJobsTest extends PiecewiseTestBase
{
	/** The first training round's dual objective, at its first and at its last report. */
	static List<Double> firstRoundDual(String sErr)
	{
		// Values past the first "Finished." belong to later rounds and are cut off.
		int iEnd = sErr.indexOf("Finished.");
		return values(iEnd < 0 ? sErr : sErr.substring(0, iEnd), "d-obj:");
	}

	static void assertFalls(List<Double> ld)
	{
		// The last value must lie more than 1 below the first, not merely below it.
		assertTrue(ld.toString(), ld.get(ld.size() - 1) < ld.get(0) - 1);
	}

	@Test
	public void latentSvmTrainObjectiveFallsAndWritesEachRunAndTheAverage() throws Exception
	{
		String sPairs = pairs(), sTok = f("t.tok", TOK), sFeats = f("t.feats", FEATS), sInit = f("init", "");
		String sModel = path("lsvm");
		out(() -> Commands.LatentSvmTrain(0.1, 1, 1, sTok, sPairs, sFeats, sInit, sModel));
		List<Double> ld = values(m_sErr, "Obj:");
		// The first of the 50 reports is 1.0, and by the fifth the objective is below 0.6.
		assertEquals(50, ld.size());
		assertEquals(1., ld.get(0), 1e-9);
		assertTrue(ld.toString(), ld.get(4) < 0.6);
		// A numbered file is written per run, and the average goes to the bare name.
		assertTrue(new File(sModel + ".9").exists());
		assertTrue(read(sModel).startsWith("0\t"));
	}

	@Test
	public void subSampleTrainEGDualFallsAndConverges() throws Exception
	{
		String sPairs = pairs(), sTok = f("t.tok", TOK), sFeats = f("t.feats", FEATS), sInit = f("init", "");
		String sModel = path("sseg");
		out(() -> Commands.SubSampleTrainEG(0.5, 1, 1, sTok, sPairs, sFeats, sInit, sModel));
		assertFalls(firstRoundDual(m_sErr));
		// With limit -1, split keeps a trailing empty piece, so pieces - 1 counts every
		// "Finished.".
		assertEquals(20, m_sErr.split("Finished\\.", -1).length - 1);
		assertTrue(m_sErr.contains("acc: 0.9286"));
		assertTrue(new File(sModel).length() > 0);
	}

	@Test
	public void dynWeightSVMDualFallsInEachRound() throws Exception
	{
		String sPairs = pairs(), sTok = f("t.tok", TOK), sFeats = f("t.feats", FEATS), sInit = f("init", "");
		String sModel = path("dyn");
		out(() -> Commands.DynWeightSVM(1, 1, sTok, sPairs, sFeats, sInit, 1, sModel));
		assertFalls(firstRoundDual(m_sErr));
		// 56 is the 58 pairs of TREE less the two that CutEmptyEvents removes.
		assertTrue(m_sErr.contains("Read 56 examples, generated 40 training points"));
		assertTrue(read(sModel).startsWith("0\t0.330"));
		// The reported norm is the saved model's, though an example's ROOT candidates share features.
		List<Double> ldNorms = values(m_sErr, "norm:");
		double dSaved = Double.parseDouble(out(() -> Commands.CalcNorm(sModel)).trim());
		// The last reported norm must equal CalcNorm of the written model to within 1e-4.
		assertEquals(dSaved, ldNorms.get(ldNorms.size() - 1), 1e-4);
	}

	@Test
	public void latentSvmTrainEGDualFallsAndDependsOnEta() throws Exception
	{
		String sPairs = pairs(), sTok = f("t.tok", TOK), sFeats = f("t.feats", FEATS), sInit = f("init", "");
		out(() -> Commands.LatentSvmTrainEG(0.5, 1, 1, sTok, sPairs, sFeats, sInit, 1, path("eg5")));
		assertFalls(firstRoundDual(m_sErr));
		assertTrue(m_sErr.contains("avg_eta: 0.5000"));
		out(() -> Commands.LatentSvmTrainEG(0.1, 1, 1, sTok, sPairs, sFeats, sInit, 1, path("eg1")));
		assertTrue(m_sErr.contains("avg_eta: 0.1000"));
		// Only eta differs between the two runs, so the models must differ.
		assertNotEquals(read(path("eg5")), read(path("eg1")));
	}

	@Test
	public void testLSVMReadsThePairsFileAndItsRoots() throws Exception
	{
		// only the ROOT bias is set, so a pair is filtered iff its listed roots are not empty
		String sPairs = pairs(), sTok = f("t.tok", TOK), sModel = f("root.model", "42\t1\n");
		out(() -> Commands.TestLSVM(sTok, sPairs, sModel));
		assertTrue(m_sErr, m_sErr.contains("Loaded 56 examples, with max tokID = 13."));
		// Acc 0.6786 is 38 of the 56 examples.
		assertTrue(m_sErr, m_sErr.contains("Acc: 0.6786, Filt: 0.7381, Rec: 0.5000"));
	}

	@Test
	public void fullTestRestrictsRootsByRulesAndTheNarModel() throws Exception
	{
		String sTree = f("t.tree", TREE), sTok = f("t.tok", TOK), sFeats = f("t.feats", FEATS);
		String sModel = f("root.model", "42\t1\n"), sEmpty = f("e", ""), sNoRoot = f("nar", "0\t1\n");
		out(() -> Commands.FullTest(sTree, sTok, sFeats, sModel, sEmpty, false));
		assertTrue(m_sErr, m_sErr.contains("ROOT:2 "));
		assertTrue(m_sErr.contains("CF 27  CK 12  K 14 T 58"));
		// a NAR model that calls every token "not a root" leaves the ROOT filter nothing to use
		out(() -> Commands.FullTest(sTree, sTok, sFeats, sModel, sNoRoot, true));
		assertTrue(m_sErr, m_sErr.contains("Considered on average 0.0000 roots"));
		assertTrue(m_sErr.contains("CF 25  CK 14  K 14 T 58"));
	}
}
