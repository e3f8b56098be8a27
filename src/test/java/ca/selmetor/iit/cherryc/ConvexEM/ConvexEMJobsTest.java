/*
 * Runs the ConvexEM jobs through Commands on the six sentences in TRAIN. Each sentence is a block
 * of three tab-separated rows (words, tags, head positions) ended by a blank line. GenObjFile
 * writes the tagger object that TestPosTagger, TestForBack and DPTagger.load read, so it must run
 * before them. handModel writes five word-tag weights used in place of learned ones. The last test
 * calls forwardBackward directly and turns the log-space sums into counts with tagCount.
 */
package ca.selmetor.iit.cherryc.ConvexEM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.selmetor.iit.cherryc.JobTestBase;
import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureMatrix;
import ca.selmetor.iit.cherryc.Common.Learn.SimpleWV;
import ca.selmetor.iit.cherryc.Common.Semiring.ForBackSummary;
import ca.selmetor.iit.cherryc.Common.Semiring.Ring;
import ca.selmetor.iit.cherryc.Common.Tagger.DPTagger;
import ca.selmetor.iit.cherryc.Common.Tagger.Input;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * ConvexEM jobs run through Commands on a few tagged sentences (words, tags, heads rows), and the
 * forward-backward counts they rest on.
 */
public class ConvexEMJobsTest extends JobTestBase
{
	/**
	 * Heads count words from 1, with 0 on the verb; the six sentences hold 5+3+5+4+3+9 = 29
	 * tokens, the total behind the tag accuracy below.
	 */
	static final String TRAIN = "John\tsaw\tMary\tand\tSue\nNNP\tVBD\tNNP\tCC\tNNP\n2\t0\t2\t3\t3\n\n"
			+ "Mary\tsaw\tJohn\nNNP\tVBD\tNNP\n2\t0\t2\n\n"
			+ "the\tdog\tsaw\tthe\tcat\nDT\tNN\tVBD\tDT\tNN\n2\t3\t0\t5\t3\n\n"
			+ "Sue\tand\tJohn\tran\nNNP\tCC\tNNP\tVBD\n4\t1\t1\t0\n\n"
			+ "the\tcat\tran\nDT\tNN\tVBD\n2\t3\t0\n\n"
			+ "John\tand\tthe\tdog\tsaw\tMary\tand\tthe\tcat\nNNP\tCC\tDT\tNN\tVBD\tNNP\tCC\tDT\tNN\n"
			+ "9\t1\t4\t2\t0\t5\t6\t9\t6\n\n";

	/** A model that gives a few words their gold tag by a wide margin. */
	String handModel() throws Exception
	{
		// Each line is a feature name and its weight, 5, on a word's gold tag.
		return f("hand", "Wi~John~NNP\t5\nWi~Mary~NNP\t5\nWi~Sue~NNP\t5\nWi~saw~VBD\t5\nWi~and~CC\t5\n");
	}

	@Test
	public void toyTaskPrintsShortSentencesWithCC() throws Exception
	{
		String sTrain = f("train", TRAIN);
		String sOut = out(() -> Commands.ToyTask(sTrain));
		// Only the three sentences containing "and" (tag CC) are printed, and the final ratio line
		// is expected as 0 / 3.
		assertEquals(Arrays.asList("John saw Mary and Sue", "Sue and John ran",
				"John and the dog saw Mary and the cat", "0 / 3 = 0.0000"),
				Arrays.asList(sOut.trim().split("\r?\n")));
	}

	@Test
	public void crfTaggerTrainsAndTagsTheTrainingSet() throws Exception
	{
		String sTrain = f("train", TRAIN);
		// The tagger object must exist before TestPosTagger loads it, while TestCRF writes its
		// weights to the separate model file read here as a SimpleWV.
		out(() -> Commands.GenObjFile(sTrain, 1, path("obj")));
		out(() -> Commands.TestCRF(sTrain, path("model"), 1, 0.1));
		assertTrue(new SimpleWV(path("model"), new FeatureFactory()).size() > 0);
		out(() -> Commands.TestPosTagger(path("obj"), path("model"), sTrain));
		// Expects every one of the 29 training tokens and all 6 sentences tagged right.
		assertTrue(m_sErr, m_sErr.contains("29 / 29 = 1.0000 tag accuracy"));
		assertTrue(m_sErr, m_sErr.contains("6 / 6 = 1.0000 sentence accuracy"));
	}

	@Test
	public void testForBackComparesExpectationWithViterbi() throws Exception
	{
		String sTrain = f("train", TRAIN);
		String sModel = handModel();
		out(() -> Commands.GenObjFile(sTrain, 1, path("obj")));
		String sTest = f("test", "Mary\tsaw\tJohn\nNNP\tVBD\tNNP\n2\t0\t2\n\n");
		String sOut = out(() -> Commands.TestForBack(path("obj"), sModel, sTest));
		// columns: Viterbi, expectation, uniform expectation, approximation
		Matcher m = Pattern.compile("(?m)^TRN~NNP\\s+(\\S+)\t(\\S+)\t(\\S+)\t(\\S+)$").matcher(sOut);
		assertTrue(sOut, m.find());
		// For "Mary saw John" the Viterbi column gives NNP a count of 2, and the expectation must
		// lie within 0.1 of it under the hand weights; the uniform column need only be positive.
		assertEquals(2.0, Double.parseDouble(m.group(1)), 1e-9);
		assertEquals(2.0, Double.parseDouble(m.group(2)), 0.1);
		assertTrue(sOut, Double.parseDouble(m.group(3)) > 0);
		// The value logged after "Viterbi is" on the error stream must exceed 0.99.
		Matcher mCos = Pattern.compile("Viterbi is (\\S+)").matcher(m_sErr);
		assertTrue(m_sErr, mCos.find());
		assertTrue(m_sErr, Double.parseDouble(mCos.group(1)) > 0.99);
	}

	@Test
	public void strEditAndInterfaceDemosRun() throws Exception
	{
		String sOut = out(() -> Commands.TestStrEdit());
		assertTrue(sOut, sOut.contains("Num paths: 5005"));
		// three insertions at -1 each are the best alignment of stress to sutoressu
		assertTrue(sOut, sOut.contains("Viterbi alignment\ns - t - r e s s -\ns u t o r e s s u\n"));
		assertTrue(sOut, sOut.contains("5-best alignment\n-3.0\n"));
		sOut = out(() -> Commands.TestInterface());
		// The -1 limit keeps trailing empty pieces, so the piece count minus one is exactly the
		// number of "Total mass: " matches, six.
		assertEquals(6, sOut.split("Total mass: ", -1).length - 1);
	}

	/**
	 * Every tag path emits one TRN~tag feature per word, so the expected TRN~tag counts add up to
	 * the sentence length n, and their co-occurrences to n*n, whatever the weights.
	 */
	@Test
	public void forwardBackwardTagCountsSumToSentenceLength() throws Exception
	{
		String sTrain = f("train", TRAIN);
		out(() -> Commands.GenObjFile(sTrain, 2, path("obj")));
		DPTagger tagger = DPTagger.load(path("obj"));
		// The hand weights replace the loaded ones, yet the TRN~tag total must still be 4 for the
		// four-word input.
		tagger.replaceWeights(new SimpleWV(handModel(), new FeatureFactory()));
		Input input = new Input(Arrays.asList("Sue", "saw", "the", "cat"));

		ForBackSummary fbsSum = tagger.forwardBackward(input, Ring.Sum);
		assertEquals(4.0, tagCount(fbsSum), 1e-9);

		// The uniform tagger under Ring.Exp must give the same total of 4.
		ForBackSummary fbsExp = tagger.getUniform().forwardBackward(input, Ring.Exp);
		assertEquals(4.0, tagCount(fbsExp), 1e-9);
		double dCooc = 0;
		for (Pair<FeatureMatrix.FPair, Double> pfd : fbsExp.coocurrence().vals())
			if (isTagCount(pfd.fst.fst) && isTagCount(pfd.fst.snd))
				dCooc += Math.exp(pfd.snd - fbsExp.totalMass());
		// Summed over ordered pairs of TRN~tag features, the co-occurrence counts reach 4 × 4 =
		// 16.
		assertEquals(16.0, dCooc, 1e-9);
	}

	static boolean isTagCount(Feature f)
	{
		// Requires exactly one ~, so a name with a second ~ part is not counted as a tag feature.
		return f.toString().matches("TRN~[^~]+");
	}

	static double tagCount(ForBackSummary fbs)
	{
		double dCount = 0;
		for (Pair<Feature, Double> pfd : fbs.expectedFeatures().vals())
			if (isTagCount(pfd.fst))
				dCount += Math.exp(pfd.snd - fbs.totalMass());
		return dCount;
	}
}
