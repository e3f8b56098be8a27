/*
 * Runs the SMT program's n-best commands on small files written to the test's temporary folder and
 * checks what they print or write. The commands cover corpus and sentence BLEU, count-file scoring
 * and combining, n-best and oracle decoding, several trainers, LDM smoothing, the maxent stub and
 * batch-file runs. Each trainer prints a model as text, which decode writes back to a file and
 * decodes, so a trainer passes when its model picks BEST. out returns a command's standard output,
 * and m_sErr holds its standard error afterwards.
 */
package ca.selmetor.iit.cherryc.SMT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.selmetor.iit.cherryc.JobTestBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The n-best, BLEU, LDM and maxent jobs of the SMT program, on a toy n-best list of two source
 * sentences with three hypotheses each. The best-BLEU hypothesis of each sentence is listed last
 * and is not the model-best under the start model, where LM dominates; only TM and WP favour it.
 */
public class SMTNbestJobsTest extends JobTestBase
{
	static final String REF = "the cat sat on the mat\nhello there my friend\n";
	/**
	 * One row per hypothesis: sentence index, then the LM, TM and WP values. Under MODEL, sentence
	 * 0 scores 0.5*-6 + 0.1*-9 = -3.9 against -4.6 and -5.5, and sentence 1 scores -2.8, -3.2 and
	 * -4.9, so the first row of each sentence wins.
	 */
	static final String FEAT = "0\t-6\t-9\t3\n0\t-8\t-6\t5\n0\t-10\t-5\t6\n"
			+ "1\t-4\t-8\t2\n1\t-5\t-7\t2\n1\t-9\t-4\t4\n";
	/**
	 * One gain per hypothesis, in the same row order as FEAT and TGT; the hypothesis that equals
	 * the reference has gain 1.0.
	 */
	static final String BLEU = "0 0.0\n0 0.6\n0 1.0\n1 0.1\n1 0.4\n1 1.0\n";
	static final String TGT = "0\ta dog stood\n0\tthe cat sat on mat\n0\tthe cat sat on the mat\n"
			+ "1\thi friend\n1\thello there\n1\thello there my friend\n";
	static final String MODEL = "LM 0.5\nTM 0.1\nWP 0\n";
	/**
	 * The last hypothesis of each sentence, which equals its reference line word for word.
	 */
	static final List<String> BEST = Arrays.asList("the cat sat on the mat", "hello there my friend");

	String m_sRef, m_sFeat, m_sBleu, m_sTgt, m_sModel;

	List<String> lines(String sName) throws Exception
	{
		return Files.readAllLines(new File(path(sName)).toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * Sets every path field; tests that read m_sFeat, m_sTgt or the other paths call this first.
	 */
	void nbest() throws Exception
	{
		m_sRef = f("ref", REF);
		m_sFeat = f("feat", FEAT);
		m_sBleu = f("bleu", BLEU);
		m_sTgt = f("tgt", TGT);
		m_sModel = f("model", MODEL);
	}

	/** Decodes the toy n-best list with the given "name weight" model text. */
	List<String> decode(String sModelText) throws Exception
	{
		String sModel = f("trained", sModelText);
		out(() -> Commands.DecodeNbest(sModel, m_sFeat, m_sTgt, path("dec")));
		return lines("dec");
	}

	@Test
	public void calcBleuScoresCorpusAndSentences() throws Exception
	{
		String sRef = f("ref", REF);
		String sHyp = f("hyp", "the cat sat on mat\nhello there\n");
		// precisions 7/7 4/5 2/3 1/2, brevity exp(1-10/7)
		assertEquals("46.81", out(() -> Commands.CalcBleu(sHyp, sRef)).trim());
		// Sentence 1 outputs only two tokens, so it has no trigram match and scores 0.00 alone,
		// while the corpus score pools both sentences' counts and stays 46.81.
		assertEquals(Arrays.asList("Sentence 0", "57.89", "Sentence 1", "0.00", "46.81"),
				Arrays.asList(out(() -> Commands.CalcBleuStats(sHyp, sRef)).trim().split("\r?\n")));
	}

	@Test
	public void countFilesAreScoredAndAveraged() throws Exception
	{
		// For c1, precisions 12/18, 7/16, 4/14 and 2/12 have a geometric mean of about 0.343. Its
		// 18 tokens against R 20 give brevity exp(1 - 20/18), about 0.895, hence 30.72.
		String s1 = f("c1", "maxgram = 4\nR = 20.0\nmatches = 18.0 12.0 7.0 4.0 2.0\nguesses = 0.0 18.0 16.0 14.0 12.0\n");
		String s2 = f("c2", "maxgram = 4\nR = 10.0\nmatches = 10.0 8.0 5.0 3.0 1.0\nguesses = 0.0 10.0 9.0 8.0 7.0\n");
		assertEquals("30.72", out(() -> Commands.ScoreCountFile(s1)).trim());
		// Combining averages each field: R 20 and 10 give 15, and matches 18 and 10 give 14.
		out(() -> Commands.CombineBleuCounts(path("comb"), s1, s2));
		List<String> lsComb = lines("comb");
		assertTrue(lsComb.toString(), lsComb.contains("R = 15.0"));
		assertTrue(lsComb.toString(), lsComb.contains("matches = 14.0 10.0 6.0 3.5 1.5"));
		assertEquals("33.73", out(() -> Commands.ScoreCountFile(path("comb"))).trim());
	}

	@Test
	public void nbestDecodingOracleAndInspection() throws Exception
	{
		nbest();
		assertEquals(Arrays.asList("a dog stood", "hi friend"), decode(MODEL));
		// Sparse rows list index:value pairs over LM, TM and WP. Under MODEL "a" scores 0.1*-9 =
		// -0.9 and beats "b" at 0.5*-10 + 0.1*-5 = -5.5; sentence 1 has only "c".
		String sSparse = f("sparse", "0\t1:-9 2:3\n0\t0:-10 1:-5 2:6\n1\t0:-4\n");
		String sSparseTgt = f("sptgt", "0\ta\n0\tb\n1\tc\n");
		out(() -> Commands.DecodeNbest(m_sModel, sSparse, sSparseTgt, path("spdec")));
		assertEquals(Arrays.asList("a", "c"), lines("spdec"));
		// -2.8 is 0.5*-4 + 0.1*-8 for "hi friend".
		assertEquals("(hi friend, -2.8)", out(() -> Commands.PrintNBest(m_sModel, m_sFeat, m_sTgt, 1)).split("\r?\n")[0]);
		out(() -> Commands.DecodeOracleNbest(m_sTgt, m_sRef, path("oracle")));
		assertEquals(BEST, lines("oracle"));
		// The oracle picks each reference itself, so its corpus BLEU is 100.
		assertEquals("100.00", out(() -> Commands.ScoreOracleNbest(m_sTgt, m_sRef)).trim());
		out(() -> Commands.CalcAvgBleuDiff(m_sBleu, 1, 2));
		// CalcAvgBleuDiff writes its result to standard error, not standard output.
		assertEquals("0.95000000", m_sErr.trim());
	}

	@Test
	public void miraRanksBestBleuFirst() throws Exception
	{
		nbest();
		for (int iBleuCol : new int[] { 1, -2, -4 }) {
			String sModel = out(() -> Commands.MiraTrainNbest(m_sModel, m_sFeat, m_sBleu, m_sTgt, m_sRef, 0.01, 10, 2, iBleuCol));
			// Each of the three BLEU-column settings must give a model that decodes to the
			// references.
			assertEquals(sModel, BEST, decode(sModel));
			// bleu col -4 trains towards the hope hypothesis; the flag is cleared afterwards
			assertFalse(SMTMiraNBestTrain.HOPE);
		}
	}

	@Test
	public void svmRanksBestBleuFirstAndEvaluates() throws Exception
	{
		nbest();
		for (SMTMiraNBestTrain.SvmMeth meth : SMTMiraNBestTrain.SvmMeth.values()) {
			String sModel = out(() -> Commands.SvmTrainNbest(m_sModel, m_sFeat, m_sBleu, m_sTgt, m_sRef, 1.0, 1, meth));
			assertEquals(meth + ": " + sModel, BEST, decode(sModel));
			assertFalse(SMTMiraNBestTrain.HOPE);
			String sTrained = f("trained", sModel);
			// A model that decodes every sentence to its reference evaluates to corpus BLEU 100.
			assertTrue(out(() -> Commands.Evaluate(sTrained, m_sFeat, m_sBleu, m_sTgt, m_sRef, 1.0, 1)).contains("BLEU = 100.00"));
		}
		// Cost 0.9500 averages the two costs and Loss 2.8000 the two hinge losses named below;
		// Norm 0.26 is 0.5^2 + 0.1^2 from MODEL. BLEU is 0 because neither model-best hypothesis
		// shares a bigram with its reference.
		String sEval = out(() -> Commands.Evaluate(m_sModel, m_sFeat, m_sBleu, m_sTgt, m_sRef, 1.0, 1));
		// model-best costs 1.0 and 0.9; hinge losses 2.6 and 3.0; obj = 5.6 + 0.26/2
		assertTrue(sEval, sEval.contains("BLEU = 0.00, Cost = 0.9500, %Zero = 0.00, Norm = 2.60E-01, Loss = 2.8000, Obj = 5.7300"));
	}

	@Test
	public void proRanksBestBleuFirst() throws Exception
	{
		nbest();
		for (SMTMiraNBestTrain.ProMeth meth : SMTMiraNBestTrain.ProMeth.values()) {
			out(() -> Commands.ProTrainNbest(m_sModel, m_sFeat, m_sBleu, m_sTgt, m_sRef, meth, false, 1.0, 1, 0.01, 3, path("pro")));
			// Each ProMeth writes its model to the file pro, which is read back and decoded.
			assertEquals(meth.toString(), BEST, decode(String.join("\n", lines("pro"))));
		}
		String sHyps = out(() -> Commands.ToOptiHyp(m_sModel, m_sFeat, m_sBleu, m_sTgt, m_sRef));
		// The first record holds sentence 0, the counts of "a dog stood" (3 tokens, no matches),
		// then its sparse LM, TM and WP values.
		assertTrue(sHyps, sHyps.startsWith("0\t3 0 0 0 0 0;0 -6.00000 1 -9.00000 2 3.00000\n"));
		String sMem = f("hypmem.txt", sHyps);
		// Training again with the saved hypothesis text in the feature position and the boolean
		// set to true must still give a model that decodes to BEST.
		out(() -> Commands.ProTrainNbest(m_sModel, sMem, "x", "x", m_sRef, SMTMiraNBestTrain.ProMeth.maxent, true, 1.0, -2, 0.01, 3, path("pro")));
		assertEquals(BEST, decode(String.join("\n", lines("pro"))));
		// Sentence 1's middle hypothesis becomes a copy of its last one in both text and features,
		// so the six hypotheses hold one repeat; the dupes file is expected to have 5 lines.
		String sDupTgt = f("duptgt", TGT.replace("hello there\n", "hello there my friend\n"));
		String sDupFeat = f("dupfeat", FEAT.replace("1\t-5\t-7\t2\n", "1\t-9\t-4\t4\n"));
		out(() -> Commands.CheckForDupes(m_sModel, sDupFeat, m_sBleu, sDupTgt, m_sRef, path("dupes")));
		assertEquals(5, lines("dupes").size());
	}

	@Test
	public void expectedLinearGainRanksBestBleuFirst() throws Exception
	{
		nbest();
		for (boolean bMallet : new boolean[] { false, true }) {
			String sModel = out(() -> Commands.ExpLinGainNbest(m_sModel, m_sFeat, m_sBleu, m_sTgt, m_sRef, 0.01, bMallet));
			// Both runs, without and with the boolean, must end standard error with 100.00 and
			// print a model that decodes to BEST.
			assertTrue(m_sErr, m_sErr.trim().endsWith("100.00"));
			assertEquals(sModel, BEST, decode(sModel));
		}
	}

	@Test
	public void clusterSvmAndFavourites() throws Exception
	{
		nbest();
		String sSrc = f("src", "le chat est assis sur le tapis\nbonjour mon ami\n");
		String sModel = out(() -> Commands.SvmClusterNbest(m_sModel, m_sFeat, m_sBleu, m_sTgt, sSrc, m_sRef, 1.0, 1, 7));
		// The trained model names each feature with a cluster suffix, starting with LM~1, and
		// includes a BIAS~2 weight.
		assertTrue(sModel, sModel.startsWith("LM~1 ") && sModel.contains("\nBIAS~2 "));
		String sClu = f("clu", sModel);
		String sOut = out(() -> Commands.FindFavourites(sClu, m_sModel, m_sFeat, m_sBleu, m_sTgt, sSrc, m_sRef, 1, path("fav")));
		assertTrue(sOut, sOut.contains("A ClustBleu = 100.00, InitBleu = 0.00"));
		// A clustered model worse than the initial one fills both debug files.
		String sBad = f("bad", "LM~1 1\nTM~1 0\nWP~1 0\nBIAS~1 0\nLM~2 0.5\nTM~2 0\nWP~2 0\nBIAS~2 0\n");
		String sGood = f("good", "LM -0.13\nTM 0.07\nWP 0.07\n");
		out(() -> Commands.FindFavourites(sBad, sGood, m_sFeat, m_sBleu, m_sTgt, sSrc, m_sRef, 1, path("fav")));
		assertEquals(Arrays.asList("le chat est assis sur le tapis", "bonjour mon ami"), lines("fav1"));
		assertTrue(lines("fav0").isEmpty());
		assertEquals(10, lines("fav.init.debug").size());
		assertEquals(Arrays.asList("0 : 1 : 3.0000", "cM: 1.0000 : -3.0000 : a dog stood"), lines("fav.clus.debug").subList(0, 2));
	}

	@Test
	public void smoothLdmSumsCountWeightedLogProbs() throws Exception
	{
		String sCounts = f("counts", "le chat ||| the cat ||| 2 1 0 1 1 1\nbonjour ||| hello ||| 1 0 0 0 0 1\n");
		// maison has no line in the counts file, so only le chat and bonjour add to the log prob
		// traced below.
		String sModel = f("ldm", "le chat ||| the cat ||| 0.5 0.25 0.25 0.4 0.3 0.3\n"
				+ "bonjour ||| hello ||| 0.5 0.25 0.25 0.2 0.2 0.6\nmaison ||| house ||| 0.3 0.3 0.4 0.3 0.3 0.4\n");
		out(() -> Commands.SmoothLDM(sCounts, sModel, path("ldmout")));
		// 2 ln .5 + ln .25 + ln .4 + 2 ln .3 + ln .5 + ln .6
		assertTrue(m_sErr, m_sErr.contains("Log prob -7.30"));
	}

	@Test
	public void maxentStubFitsTargetDistribution() throws Exception
	{
		String sOut = out(() -> Commands.MaxentProbStub());
		// Each match is a line of one token, two tabs and a number; the four numbers, in output
		// order, must lie within 0.01 of 0.5, 0.3, 0.15 and 0.05.
		Matcher m = Pattern.compile("(?m)^\\S+\t\t(\\S+)$").matcher(sOut);
		for (double dP : new double[] { 0.5, 0.3, 0.15, 0.05 }) {
			assertTrue(sOut, m.find());
			assertEquals(dP, Double.parseDouble(m.group(1)), 0.01);
		}
	}

	@Test
	public void batchFileRunsEachLine() throws Exception
	{
		String sRef = f("ref", REF);
		String sHyp = f("hyp", "the cat sat on mat\nhello there\n");
		// The line starting with % gives no output, so the two output lines come from the two
		// CalcBleu lines; the reference scored against itself gives 100.00.
		String sBatch = f("batch", "% comment\nCalcBleu " + sHyp + " " + sRef + "\nCalcBleu " + sRef + " " + sRef + "\n");
		assertEquals(Arrays.asList("46.81", "100.00"),
				Arrays.asList(out(() -> Program.main(new String[] { "-f", sBatch })).trim().split("\r?\n")));
	}
}
