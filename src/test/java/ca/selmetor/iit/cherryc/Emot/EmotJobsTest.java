/*
 * Runs every Emot job through Commands, or Program for batch files, on four short notes rebuilt
 * before each test. Each note becomes a sentence file with one sentence per line and a concept
 * file with one line per labelled sentence. A concept line gives the sentence, its line number,
 * its word span and its emotion label. Models, tagged output and fold directories go under the
 * temporary root, and tests check them by file name, content or score line.
 */
package ca.selmetor.iit.cherryc.Emot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import ca.selmetor.iit.cherryc.JobTestBase;

import org.junit.Before;
import org.junit.Test;

/**
 * Each Emot job run through Commands (or Program for the batch mode) on four tiny notes.
 */
public class EmotJobsTest extends JobTestBase
{
	/**
	 * Each row holds pairs of a sentence and its label. An empty label writes no concept line, as
	 * for "the car" in n1, so that sentence stays unlabelled.
	 */
	static final String[][] NOTES = {
		{"i love you", "love", "so sorry", "guilt"},
		{"love you all", "love", "the car", "", "please pay", "instructions"},
		{"i am sorry", "guilt", "please call", "instructions"},
		{"love you", "love", "sorry mom", "guilt"}};

	/**
	 * Paths of the sentence directory, the concept directory and the resource config, set by
	 * corpus before each test.
	 */
	String S, C, RES;

	/** Sentence dir s/, concept dir c/ (line k of n.txt is sentence k), and a resource config. */
	@Before
	public void corpus() throws Exception
	{
		for (int n = 0; n < NOTES.length; ++n) {
			StringBuilder sbTxt = new StringBuilder(), sbCon = new StringBuilder();
			// k steps over the pairs, so k/2 + 1 is the sentence's 1-based line number.
			for (int k = 0; k < NOTES[n].length; k += 2) {
				String sSent = NOTES[n][k];
				sbTxt.append(sSent).append('\n');
				if (!NOTES[n][k+1].isEmpty())
					sbCon.append(String.format("c=\"%s\" %d:0 %d:%d||e=\"%s\"%n", sSent, k/2+1, k/2+1, sSent.split(" ").length-1, NOTES[n][k+1]));
			}
			// The parent of any note's file is the same s or c directory, so each pass reassigns
			// the same path.
			S = new File(f("s/n" + n + ".txt", sbTxt.toString())).getParent();
			C = new File(f("c/n" + n + ".con", sbCon.toString())).getParent();
		}
		// The resource config names UNIGRAM, BIGRAM and EMOTLEX, the last with the path of a
		// lexicon that maps love to joy.
		RES = f("res.cfg", "UNIGRAM\nBIGRAM\nEMOTLEX\t" + f("lex.txt", "love\tjoy\t1\n") + "\n");
	}

	@Test
	public void countOverlapCountsEachRealSentenceOnce() throws Exception
	{
		String sOut = out(() -> Commands.CountOverlap(C));
		// 8 labelled sentences plus the unlabelled one inside n1; no phantom sentence 0 per note
		assertTrue(sOut, sOut.startsWith("1\t8\n0\t1\n"));
		// Three sentences carry love, one in each of n0, n1 and n3.
		assertTrue(sOut, sOut.contains("3\t[love]"));
	}

	@Test
	public void labelStatsCountsLabelSets() throws Exception
	{
		String sOut = out(() -> Commands.LabelStats(S, C));
		// Label sets in count order: guilt 3, love 3, instructions 2, and the empty set once for
		// the car.
		assertTrue(sOut, sOut.startsWith("[guilt]\t3\n[love]\t3\n[instructions]\t2\n[]\t1\n"));
	}

	@Test
	public void checkForDupesReportsNearCopies() throws Exception
	{
		// a.txt repeats "i love you" from n0 and has a sorry line, while b.txt shares no sentence
		// with the notes.
		f("t/a.txt", "i love you\nso very sorry\n");
		f("t/b.txt", "the weather is nice today\n");
		out(() -> Commands.CheckForDupes(S, path("t")));
		assertTrue(m_sErr, m_sErr.contains("n0.txt and " + path("t/a.txt")));
		// Splitting on the phrase gives one more piece than it has matches, so exactly one
		// suspicious pair must be reported.
		assertEquals(m_sErr, 1, m_sErr.split("Suspicious pair").length - 1);
	}

	@Test
	public void makeFoldsCopiesEveryNoteCompletely() throws Exception
	{
		out(() -> Commands.MakeFolds(S, C, path("folds")));
		TreeSet<String> tested = new TreeSet<String>();
		// Ten folds, each with train and test parts. Every note file must be copied unchanged, and
		// each of the four notes must be in some test part.
		for (int k = 0; k < 10; ++k) {
			for (String sPart : new String[]{"train", "test"}) {
				File fSents = new File(path("folds/fold." + k + "/" + sPart + "/sents"));
				for (String sName : fSents.list()) {
					String sBase = sName.replace(".txt", "");
					assertEquals(read(S + "/" + sName), read(fSents + "/" + sName));
					assertEquals(read(C + "/" + sBase + ".con"), read(path("folds/fold." + k + "/" + sPart + "/cons/" + sBase + ".con")));
					if (sPart.equals("test"))
						tested.add(sBase);
				}
			}
		}
		// All four notes appear in some test part.
		assertEquals("[n0, n1, n2, n3]", tested.toString());
	}

	@Test
	public void oneClassifierPerConceptThenOneCPCTest() throws Exception
	{
		// One model per label, named prefix.fold.label, here with -1 as the fold argument.
		out(() -> Commands.OneClassifierPerConcept(S, C, RES, -1, 1.0, path("o"), path("m/ocpc")));
		assertEquals("[ocpc.-1.guilt, ocpc.-1.instructions, ocpc.-1.love]", new TreeSet<String>(Arrays.asList(new File(path("m")).list())).toString());
		assertTrue(read(path("m/ocpc.-1.love")).contains("1G~love "));
		f("new/x.txt", "love you mom\nplease pay\n");
		out(() -> Commands.OneCPCTest(path("m/ocpc.-1"), RES, path("new"), path("tagged")));
		// Each new sentence gets one concept line with span 1:0 1:0 on its own line number,
		// labelled love and instructions.
		assertEquals("c=\"love you mom\" 1:0 1:0||e=\"love\"\nc=\"please pay\" 2:0 2:0||e=\"instructions\"\n", read(path("tagged/x.con")));
	}

	@Test
	public void crossValOneCPCScoresAllFolds() throws Exception
	{
		String sOut = out(() -> Commands.CrossValOneCPC(S, C, RES, 1.0, path("o"), path("m/ocpc")));
		assertEquals(4, new File(path("o")).list().length);
		// The summary starts with === and the output directory, and the gold count is 8, the
		// labelled sentences.
		assertTrue(sOut, sOut.startsWith("===\n" + path("o") + "\tRight=") && sOut.contains("Gold=8\t"));
	}

	@Test
	public void jointClassifierWritesModelAndTestFold() throws Exception
	{
		// fold 2 of 10 over four notes tests one note and trains on the other three
		out(() -> Commands.JointClassifier(S, C, RES, 2, 1.0, 0.01, 1, path("o"), path("m/joint")));
		assertTrue(read(path("m/joint")).contains("1G~love~love "));
		assertEquals(1, new File(path("o")).list().length);
		assertTrue(m_sErr, m_sErr.contains("Training with 4 label sets"));
	}

	@Test
	public void crossValJointScoresAllFolds() throws Exception
	{
		String sOut = out(() -> Commands.CrossValJoint(S, C, RES, 1.0, 0.01, 1, path("o"), path("m/joint")));
		// Cross-validation writes prefix.fold.model files, and fold 9 must exist.
		assertTrue(new File(path("m/joint.9.model")).exists());
		assertTrue(sOut, sOut.startsWith("===\n" + path("o") + "\tRight=") && sOut.contains("Gold=8\t"));
	}

	@Test
	public void ocpcToLatentThenLatentTaggerThenLatentTest() throws Exception
	{
		out(() -> Commands.OneClassifierPerConcept(S, C, RES, 2, 1.0, path("o"), path("m/ocpc")));
		out(() -> Commands.OCPCtoLatent(S, C, path("m/ocpc.2"), path("m/init.2.model")));
		String sInit = read(path("m/init.2.model"));
		String sOcpc = read(path("m/ocpc.2.love"));
		// Reads the number after BIAS in the love model up to the end of that line. The init model
		// must hold that value divided by 100 under BIAS~love.
		String sBias = sOcpc.substring(sOcpc.indexOf("BIAS ") + 5, sOcpc.indexOf('\n', sOcpc.indexOf("BIAS ")));
		assertTrue(sInit, sInit.contains("BIAS~love\t" + Double.parseDouble(sBias) / 100));

		out(() -> Commands.LatentTagger(S, C, RES, 2, 0.1, path("lat"), path("m/init.2.model")));
		String sModel = path("lat/models/latent.2.model");
		assertTrue(read(sModel).contains("1G~love~love\t"));
		// Fold 2 gives one output file and one gold debug file, for the single note it tests.
		assertEquals(1, new File(path("lat/output")).list().length);
		assertEquals(1, new File(path("lat/debug/gold")).list().length);

		f("new/x.txt", "i love you all\n");
		out(() -> Commands.LatentTest(sModel, RES, path("new"), path("tagged")));
		// The latent model holds all three concepts seen in training.
		assertTrue(m_sErr, m_sErr.contains("Found 3 concepts: [guilt, instructions, love]"));
		assertEquals("c=\"i love you all\" 1:0 1:0||e=\"love\"\n", read(path("tagged/x.con")));
	}

	@Test
	public void crossValLatentStartsFromAlt() throws Exception
	{
		// ALT is passed as the start point in place of a model path.
		String sOut = out(() -> Commands.CrossValLatent(S, C, RES, 0.1, path("lat"), "ALT"));
		assertEquals(4, new File(path("lat/output")).list().length);
		assertTrue(sOut, sOut.startsWith("===\n" + path("lat/output") + "\tRight=") && sOut.contains("Gold=8\t"));
	}

	@Test
	public void evalAndErrorAnalysisCompareFilesByName() throws Exception
	{
		// n3 first, so the response dir does not list in the gold dir's order
		f("r/n3.con", "c=\"sorry mom\" 2:0 2:0||e=\"guilt\"\n");
		// n0 gets love right and a wrong guilt on the same sentence.
		f("r/n0.con", "c=\"i love you\" 1:0 1:0||e=\"love\"\nc=\"i love you\" 1:0 1:0||e=\"guilt\"\n");
		f("r/n1.con", "");
		f("r/n2.con", "c=\"i am sorry\" 1:0 1:0||e=\"guilt\"\n");
		// The four response lines give 3 right, 1 wrong and 8 gold: P 75, R 37.5, F =
		// 2·0.75·0.375/1.125 = 50. The responses span 1:0 1:0 while the gold spans cover whole
		// sentences, yet they count as right.
		assertEquals(path("r") + "\tRight=3 Resp=4 Gold=8\tP 75.00\tR 37.50\tF 50.00\n", out(() -> Commands.EvalOutput(C, path("r"))));
		String sOut = out(() -> Commands.PerLabelAnalysis(C, path("r")));
		// guilt is right in n2 and n3; n0's guilt is the extra response, against 3 gold.
		assertTrue(sOut, sOut.contains(path("r") + "\tguilt\tRight=2 Resp=3 Gold=3\tP 66.67\tR 66.67\tF 66.67\n"));
		// Only n0's love is found, out of 3 gold.
		assertTrue(sOut, sOut.contains(path("r") + "\tlove\tRight=1 Resp=1 Gold=3\t"));
		assertTrue(sOut, sOut.endsWith(path("r") + "\ttotal\tRight=3 Resp=4 Gold=8\tP 75.00\tR 37.50\tF 50.00\n"));

		sOut = out(() -> Commands.AnalyzeErrors(S, C, path("r")));
		assertTrue(sOut, sOut.startsWith("<H2>n0.txt</H2>"));
		assertTrue(sOut, sOut.contains("<td bgcolor=\"green\" colspan=1>guilt"));
		// guilt appears both green (n2 and n3, right) and red (n0, wrong).
		assertTrue(sOut, sOut.contains("<td bgcolor=\"red\" colspan=1>guilt"));
		// DebugErrors keeps the spans: the gold 1:0 1:2 love is not matched by 1:0 1:0
		sOut = out(() -> Commands.DebugErrors(S, C, path("r")));
		assertTrue(sOut, sOut.contains("<td bgcolor=\"red\" colspan=3>love"));
	}

	@Test
	public void printFeaturesGivesBagInput() throws Exception
	{
		out(() -> Commands.PrintFeatures(S, RES, path("feats")));
		List<String> lsLines = Files.readAllLines(new File(path("feats/n0.txt")).toPath());
		// One feature line per sentence: BIAS, then unigrams and bigrams with <b> at the sentence
		// edges, and EMOT~joy added from the lexicon entry for love.
		assertEquals("BIAS:1.000000 1G~i:1.000000 2G~<b>~i:1.000000 1G~love:1.000000 2G~i~love:1.000000 "
				+ "1G~you:1.000000 2G~love~you:1.000000 2G~you~<b>:1.000000 EMOT~joy:1.000000", lsLines.get(0));
		String sBag = f("bag.cfg", "BAG\n");
		String sWords = out(() -> Commands.CrossValOneCPC(S, C, RES, 1.0, path("o1"), path("m/a")));
		String sBagged = out(() -> Commands.CrossValOneCPC(path("feats"), C, sBag, 1.0, path("o2"), path("m/b")));
		// Cross-validating the printed feature files under the BAG config must score the same as
		// the raw sentences, once the output directory names are removed.
		assertEquals(sWords.replace(path("o1"), ""), sBagged.replace(path("o2"), ""));
		// With bag input, concept lines quote BAG as the sentence text.
		assertTrue(read(path("o2/n0.con")).contains("c=\"BAG\" 1:0 1:0"));
	}

	@Test
	public void batchFileRunsEachCommandLine() throws Exception
	{
		f("r/n0.con", "");
		String sBatch = f("batch.txt", "% score then count\nEvalOutput " + C + " " + path("r") + "\nCountOverlap " + C + "\n");
		String sOut = out(() -> Program.main(new String[]{"-f", sBatch}));
		// With only an empty n0 in r, EvalOutput prints Not finished in place of scores, and
		// CountOverlap's lines follow.
		assertTrue(sOut, sOut.startsWith(path("r") + "\tNot finished\n1\t8\n"));
		// The batch mode logs Running and the command line before each job.
		assertTrue(m_sErr, m_sErr.startsWith("Running EvalOutput"));
	}
}
