package ca.selmetor.iit.cherryc.Piecewise;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ca.selmetor.iit.cherryc.JobTestBase;

/**
 * Shared scaffolding for the Piecewise job tests: four one-line trees (14 tokens, the last
 * sentence's root is its first token), their token features over the 5 listed features, files in a
 * temporary folder, and runs of the program in its own JVM.
 */
public abstract class PiecewiseTestBase extends JobTestBase
{
	/**
	 * Each token is word_TAG_head, with heads counted from 1 in its sentence and 0 for ROOT; 3 + 2
	 * + 6 + 3 = 14 tokens.
	 */
	static final String TREE = "ROOT_ROOT_-1 John_NNP_2 sleeps_VBZ_0 ._._2\n"
			+ "ROOT_ROOT_-1 Dogs_NNS_2 bark_VBP_0\n"
			+ "ROOT_ROOT_-1 The_DT_2 man_NN_3 said_VBD_0 it_PRP_5 rains_VBZ_3 ._._3\n"
			+ "ROOT_ROOT_-1 Stop_VBP_0 it_PRP_1 ._._1\n";
	/** Features: 1 verb, 2 noun, 3 punctuation, 4 first in sentence, 5 function word. */
	static final String TOK = "0 2:1 4:1\n1 1:1\n2 3:1\n3 2:1 4:1\n4 1:1\n5 4:1 5:1\n6 2:1\n"
			+ "7 1:1\n8 5:1\n9 1:1\n10 3:1\n11 1:1 4:1\n12 5:1\n13 3:1\n";
	/**
	 * Feature ids are line numbers, counted from 1.
	 */
	static final String FEATS = "verb\nnoun\npunct\nfirst\nfunc\n";

	/**
	 * Runs the program in its own JVM with the temporary folder as working directory, for the jobs
	 * that read fixed relative paths, and returns what it prints to stdout.
	 */
	String runInTmp(String... rgsArgs) throws Exception
	{
		List<String> ls = new ArrayList<String>();
		// The child runs on this JVM with this classpath, so it sees the same classes.
		ls.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		ls.add("-cp");
		ls.add(System.getProperty("java.class.path"));
		ls.add(Program.class.getName());
		for (String s : rgsArgs)
			ls.add(s);
		// Stderr is discarded so that its pipe can't fill and stall the child.
		Process p = new ProcessBuilder(ls).directory(m_tmp.getRoot())
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Stdout is read to the end before waiting, since a full pipe would block the child and
		// waitFor would never return.
		String sOut = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		return sOut;
	}

	/** The numbers that follow sKey in sText, in order. */
	static List<Double> values(String sText, String sKey)
	{
		List<Double> ld = new ArrayList<Double>();
		// A key followed by no number adds nothing; an exponent needs a capital E.
		Matcher m = Pattern.compile(Pattern.quote(sKey) + "\\s*(-?[0-9.]+(E-?[0-9]+)?)").matcher(sText);
		while (m.find())
			ld.add(Double.parseDouble(m.group(1)));
		return ld;
	}

	/** The training pairs of TREE with every token a possible root, after CutEmptyEvents. */
	String pairs() throws Exception
	{
		final String sTree = f("t.tree", TREE);
		final String sNar = f("nar.empty", "");
		final String sRaw = f("raw.pairs", out(() -> Commands.TreeToPairs(sTree, sNar, 1000)));
		return f("t.pairs", out(() -> Commands.CutEmptyEvents(sRaw)));
	}
}
