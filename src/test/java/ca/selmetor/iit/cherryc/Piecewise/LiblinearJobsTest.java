/*
 * Checks the jobs that write LIBLINEAR training data and instance weights from token features and
 * binary labels, and that read a LIBLINEAR model back into index-tab-weight lines.
 */
package ca.selmetor.iit.cherryc.Piecewise;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Data and model files exchanged with LIBLINEAR.
 */
public class LiblinearJobsTest extends PiecewiseTestBase
{
	@Test
	public void myBinaryToLiblinearPutsTheLabelInFrontOfEachLabelledToken() throws Exception
	{
		String sTok = f("t.tok", TOK), sBin = f("b", "1\t-1\n0\t1\n");
		// Token 0 gets label 1 and token 1 gets -1; the lines follow the token file's order,
		// though the label file lists token 1 first.
		assertEquals("1 2:1 4:1\n-1 1:1\n", out(() -> Commands.MyBinaryToLiblinear(sTok, sBin)));
	}

	@Test
	public void makeLLWeightsWeighsNegatives() throws Exception
	{
		String sBin = f("b", "0\t1\n1\t-1\n");
		assertEquals("1.0\n2.5\n", out(() -> Commands.MakeLLWeights(sBin, 2.5)));
	}

	@Test
	public void dupDataRepeatsLinesNotLabelledOne() throws Exception
	{
		String sData = f("d", "1 2:1\n-1 1:1\n");
		assertEquals("1 2:1\n-1 1:1\n-1 1:1\n-1 1:1\n", out(() -> Commands.DupData(sData, 3)));
	}

	@Test
	public void liblinearToMyModelNegatesForLabelOrderMinusOneOneAndMovesTheBiasToZero() throws Exception
	{
		String sModel = f("ll", "solver_type L2R_L2LOSS_SVC_DUAL\nnr_class 2\nlabel -1 1\nnr_feature 2\n"
				+ "bias 1\nw\n0.5\n-0.25\n0.75\n");
		// The w lines hold features 1 and 2, then the bias; with label order -1 1 all three are
		// negated and the bias moves to index 0.
		assertEquals("0\t-0.75\n1\t-0.5\n2\t0.25\n", out(() -> Commands.LiblinearToMyModel(sModel)));
		String sModel2 = f("ll2", read(sModel).replace("label -1 1", "label 1 -1"));
		assertEquals("0\t0.75\n1\t0.5\n2\t-0.25\n", out(() -> Commands.LiblinearToMyModel(sModel2)));
	}
}
