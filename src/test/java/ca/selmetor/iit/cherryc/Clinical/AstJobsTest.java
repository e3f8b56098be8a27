/*
 * Runs the assertion jobs end to end: ClassifyAst trains on a key file and a feature file, split
 * into documents by a fold list, and saves a model that TestAst reloads; EvalAst and EvalBlankAst
 * score response files, and FixNewBerry rewrites feature-file ids. Results go to standard output,
 * and progress goes to the captured error stream that the tests search.
 */
package ca.selmetor.iit.cherryc.Clinical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The assertion jobs: training and testing a classifier on key and feature files with each
 * learner, reusing a saved model, scoring outputs and fixing feature-file ids.
 */
public class AstJobsTest extends ClinicalTestBase
{
	/**
	 * Key lines hold a document:sentence:token id, a marker and the label; the one line marked -
	 * (doc1:1:3) never appears in any output, so ten of the eleven instances are classified.
	 */
	static final String KEY = "doc1:1:2\t#\tpresent\ndoc1:1:3\t-\tpresent\ndoc1:2:1\t#\tabsent\n"
			+ "doc2:1:5\t#\tpresent\ndoc2:2:0\t#\tabsent\ndoc3:1:2\t#\tpresent\ndoc3:2:1\t#\tabsent\n"
			+ "doc4:1:1\t#\tabsent\ndoc4:1:4\t#\tpresent\ndoc5:1:1\t#\tabsent\ndoc5:2:2\t#\tpresent\n";
	static final String FEATS = "x\tdoc1:1:2\tw=pain\nx\tdoc1:1:3\tnext=since\nx\tdoc1:2:1\tw=fever neg=no\n"
			+ "x\tdoc2:1:5\tw=cough\nx\tdoc2:2:0\tw=cough neg=no\nx\tdoc3:1:2\tw=pain\nx\tdoc3:2:1\tw=pain neg=no\n"
			+ "x\tdoc4:1:1\tw=fever neg=no\nx\tdoc4:1:4\tw=fever\nx\tdoc5:1:1\tw=rash neg=no\nx\tdoc5:2:2\tw=rash\n";
	static final String SPLIT = "fold0\tdoc1.txt\nfold1\tdoc2.txt\nfold2\tdoc3.txt\nfold3\tdoc4.txt\nfold4\tdoc5.txt\n";

	/**
	 * Set by classify so that TestAst can reuse the same key and feature files.
	 */
	String m_sKey, m_sFeats;

	String classify(String sOpt) throws Exception
	{
		String sKey = m_sKey = f("key.txt", KEY), sFeats = m_sFeats = f("feats.txt", FEATS), sSplit = f("split.txt", SPLIT);
		String sModel = dir("m") + "/" + sOpt + ".txt";
		// Each learner writes to its own model file, named after the option, and the object form
		// gets .obj appended.
		String sOut = out(() -> Commands.ClassifyAst(1, 0, sKey, sFeats, sSplit, sOpt, 10, sModel));
		assertTrue(m_sErr.contains("Using 3 train docs, 1 dev and 1 test docs"));
		assertTrue(m_sErr.contains("8 train, 2 dev, 2 test"));
		assertTrue(new File(sModel + ".obj").exists());
		return sOut;
	}

	@Test
	public void classifyAstWithEachLearner() throws Exception
	{
		for (String sOpt : new String[] { "Percep", "PA", "Pegasos" }) {
			String[] rgsLines = classify(sOpt).replace("\r", "").split("\n");
			assertEquals(sOpt, 2, rgsLines.length);
			// Only doc1 instances are printed: the id, two labels, then one score per label.
			assertTrue(sOpt + rgsLines[0], rgsLines[0].matches("doc1:1:2\tpresent\tpresent\tabsent:\\S+ present:\\S+"));
			assertTrue(sOpt + rgsLines[1], rgsLines[1].startsWith("doc1:2:1\tabsent\tabsent\t"));
			assertTrue(m_sErr.contains("Final accuracy 1.0000"));
		}
	}

	@Test
	public void testAstLoadsHashAndArrayModels() throws Exception
	{
		for (String sOpt : new String[] { "PA", "Pegasos" }) {
			classify(sOpt);
			String sModel = dir("m") + "/" + sOpt + ".txt.obj";
			String sOut = out(() -> Commands.TestAst(m_sKey, m_sFeats, sModel));
			String[] rgsLines = sOut.replace("\r", "").split("\n");
			assertEquals(sOpt, 10, rgsLines.length);
			assertTrue(sOpt + rgsLines[2], rgsLines[2].startsWith("doc2:1:5\tpresent\tpresent\t"));
			assertTrue(m_sErr.contains("Done classifying 10 instances."));
			String sResp = f("resp.txt", sOut);
			assertEquals("1.0000", out(() -> Commands.EvalAst(sResp)).trim());
		}
	}

	@Test
	public void evalAstAndEvalBlankAstScoreResponses() throws Exception
	{
		String sResp = f("resp.txt", "doc1:1:2\tpresent\tabsent\ta:1\ndoc1:2:1\tabsent\tabsent\ta:1\n"
				+ "doc2:1:5\tpresent\tpresent\ta:1\ndoc9:1:1\tabsent\tabsent\ta:1\n");
		// Three of the four lines have equal second and third columns, giving 0.7500.
		assertEquals("0.7500", out(() -> Commands.EvalAst(sResp)).trim());
		String sKey = f("key.txt", KEY);
		out(() -> Commands.EvalBlankAst(sKey, sResp));
		// Against the key, the third column is right only for doc1:2:1 and doc2:1:5; doc1:1:2
		// disagrees, and doc9, absent from the key, still counts, so 2 / 4.
		assertEquals("Scored 2 / 4 = 50.0000", m_sErr.trim());
	}

	@Test
	public void fixNewBerryTakesPathsFromOldFile() throws Exception
	{
		String sNew = f("new.txt", "x\tnew/dir/doc1.txt:1:2\tw=pain\nx\tnew/dir/doc2.txt:1:5\tw=cough\n");
		String sOld = f("old.txt", "x\told/place/doc2.txt:9:9\tw=a\nx\told/place/doc1.txt:8:8\tw=b\n");
		// Ids are matched by file name, not by line order: each new id takes the old file's
		// directory, while positions and features come from the new file.
		assertEquals("x\told/place/doc1.txt:1:2\tw=pain\nx\told/place/doc2.txt:1:5\tw=cough\n",
				out(() -> Commands.FixNewBerry(sNew, sOld)).replace("\r", ""));
	}
}
