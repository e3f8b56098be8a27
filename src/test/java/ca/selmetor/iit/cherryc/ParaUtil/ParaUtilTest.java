/*
 * Tests the parallel-training jobs by writing a few small sentences into a temporary folder,
 * calling each Commands method directly and reading back the files or captured stdout. writeMst
 * turns rows of SENTS into tab-separated blocks, and lines reads any output back through FileEnum.
 * The last test runs the jobs in the order they depend on each other: TrainTagger builds the seed
 * object, ShardMST splits the trees, TrainStep trains each shard, CombineModels and
 * CombineAndAverageModels merge the shard weights, and MakeFinalObject puts them into a tagger. It
 * then rebuilds the averaged weights by hand and checks that the final tagger matches them.
 */
package ca.selmetor.iit.cherryc.ParaUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ca.selmetor.iit.cherryc.JobTestBase;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.SimpleWV;
import ca.selmetor.iit.cherryc.Common.Learn.WeightVectors;
import ca.selmetor.iit.cherryc.Common.Tagger.DPTagger;
import ca.selmetor.iit.cherryc.Common.Tagger.Derivation;

/**
 * The ParaUtil jobs, each run through its Commands method on files written here.
 */
public class ParaUtilTest extends JobTestBase
{
	// Words, tags and heads rows, blank-line separated (the MST layout).
	static final String[][] SENTS = {
			{ "the dog barks", "DT NN VBZ", "2 3 0" },
			{ "a cat sleeps", "DT NN VBZ", "2 3 0" },
			{ "the old man sees a bird", "DT JJ NN VBZ DT NN", "3 3 4 0 6 4" },
			{ "a big dog runs", "DT JJ NN VBZ", "3 3 4 0" },
			{ "the bird sees the cat", "DT NN VBZ DT NN", "2 3 0 5 3" },
			{ "a man barks", "DT NN VBZ", "2 3 0" } };

	/**
	 * Covers sentences iFrom up to but not including iTo, each as its three rows with spaces
	 * turned into tabs; for example, 0 to 4 gives four blocks of four lines. Returns the written
	 * file's path.
	 */
	String writeMst(String sName, int iFrom, int iTo) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (int i = iFrom; i < iTo; ++i)
		{
			for (String sRow : SENTS[i])
				sb.append(sRow.replace(' ', '\t')).append('\n');
			// Every block, the last one included, ends with a blank line, so sentences stay
			// separated.
			sb.append('\n');
		}
		return f(sName, sb.toString());
	}

	/**
	 * Collects whatever FileEnum yields, in order; the checks below show that this includes the
	 * empty separator lines.
	 */
	static List<String> lines(String sFile)
	{
		List<String> ls = new ArrayList<String>();
		for (String s : new FileEnum(sFile))
			ls.add(s);
		return ls;
	}

	@Test
	public void shardJobsSplitTreesAndDropHeads() throws Exception
	{
		String sMst = writeMst("all.mst", 0, 4);
		Commands.ShardMST(sMst, 2, path("tr"));
		// Round robin: trees 0 and 2 in shard 0, trees 1 and 3 in shard 1; the heads rows go.
		List<String> ls0 = lines(path("tr.shard.0"));
		// Two trees, each as a words row, a tags row and a blank line, give 2 x 3 = 6 lines.
		assertEquals(6, ls0.size());
		assertEquals("the\tdog\tbarks", ls0.get(0));
		assertEquals("DT\tNN\tVBZ", ls0.get(1));
		assertEquals("", ls0.get(2));
		assertEquals("the\told\tman\tsees\ta\tbird", ls0.get(3));
		assertEquals("a\tcat\tsleeps", lines(path("tr.shard.1")).get(0));

		// With size 1 every tree joins every shard.
		Commands.OverlapShardMST(sMst, 2, 1, path("ov"));
		// All four trees, each as 3 lines without its heads row, give 4 x 3 = 12.
		assertEquals(12, lines(path("ov.shard.1")).size());
	}

	@Test
	public void printJobsFanOutCommandsAndNormaliseTrees() throws Exception
	{
		// Only the arguments that begin with the prefix "D/tr" get ".shard.i"; "D/tagger.obj",
		// "M/it0" and the trailing 7 are copied unchanged into each of the two lines.
		String sOut = out(() -> Commands.DupCommand(
				"java X TrainStep D/tr D/tagger.obj M/it0 D/tr.it1 7", "D/tr", 2));
		assertEquals("java X TrainStep D/tr.shard.0 D/tagger.obj M/it0 D/tr.it1.shard.0 7\n"
				+ "java X TrainStep D/tr.shard.1 D/tagger.obj M/it0 D/tr.it1.shard.1 7\n",
				sOut.replace(System.lineSeparator(), "\n"));

		// A single tree whose words include parentheses and whose tags are -LRB- and -RRB-.
		String sMst = f("lrb.mst", "the\t(\tdog\t)\nDT\t-LRB-\tNN\t-RRB-\n3\t3\t0\t3\n\n");
		sOut = out(() -> Commands.DupMST(sMst));
		// The words "(" and ")" become -LRB- and -RRB-, the tags lose their dashes, and the heads
		// row passes through unchanged.
		assertEquals("the\t-LRB-\tdog\t-RRB-\nDT\tLRB\tNN\tRRB\n3\t3\t0\t3\n\n",
				sOut.replace(System.lineSeparator(), "\n"));
	}

	@Test
	public void combineModelsTakesEveryWeightFileType() throws Exception
	{
		FeatureFactory ff = new FeatureFactory();
		// SimpleWV: feature weight
		f("s.shard.0", "f\t1.0\ng\t2.0\n");
		f("s.shard.1", "f\t3.0\n");
		Commands.CombineModels(path("s"), 2, path("s.out"));
		IWeightVector wv = WeightVectors.load(path("s.out"));
		// The f weights 1 and 3 average to (1+3)/2 = 2; g appears only in shard 0, so it counts as
		// 0 in shard 1 and gives 2/2 = 1.
		assertEquals(2.0, wv.weight(ff.build("f")), 1e-9);
		assertEquals(1.0, wv.weight(ff.build("g")), 1e-9);
		// ArraySimpleWV: index weight
		f("a.shard.0", "0\t1.0\n2\t2.0\n");
		f("a.shard.1", "2\t4.0\n");
		Commands.CombineModels(path("a"), 2, path("a.out"));
		wv = WeightVectors.load(path("a.out"));
		// Index 0 appears only in shard 0, giving 1/2 = 0.5; index 2 gives (2+4)/2 = 3.
		assertEquals(0.5, wv.weight(0), 1e-9);
		assertEquals(3.0, wv.weight(2), 1e-9);
		// PerceptronWV: size, numIt, feature weight total; the average divides by the summed
		// (halved) iteration counts.
		f("p.shard.0", "1\n4\nf\t1.0\t4.0\n");
		f("p.shard.1", "2\n4\nf\t3.0\t8.0\ng\t1.0\t2.0\n");
		Commands.CombineModels(path("p"), 2, path("p.out"));
		wv = WeightVectors.load(path("p.out"));
		// The current weight is averaged like the simple case: (1+3)/2 = 2.
		assertEquals(2.0, wv.weight(ff.build("f")), 1e-9);
		// The totals (4+8)/2 = 6 divided by the iteration counts 4/2 + 4/2 = 4 give 1.5.
		assertEquals(1.5, wv.average().weight(ff.build("f")), 1e-9);
		Commands.CombineAndAverageModels(path("p"), 2, path("p.avg"));
		// The g total 2, halved to 1 and divided by 4, gives 0.25.
		assertEquals(0.25, WeightVectors.load(path("p.avg")).weight(ff.build("g")), 1e-9);
		// ArrayPerceptronWV: the same with indices
		f("ap.shard.0", "3\n4\n1\t1.0\t4.0\n");
		f("ap.shard.1", "3\n4\n1\t3.0\t8.0\n");
		Commands.CombineModels(path("ap"), 2, path("ap.out"));
		assertEquals(2.0, WeightVectors.load(path("ap.out")).weight(1), 1e-9);
		Commands.CombineAndAverageModels(path("ap"), 2, path("ap.avg"));
		// (4/2 + 8/2) / (4/2 + 4/2) = 6 / 4 = 1.5.
		assertEquals(1.5, WeightVectors.load(path("ap.avg")).weight(1), 1e-9);
	}

	@Test
	public void paTaggerWithNoIterationsStillMakesTheTaggerObject() throws Exception
	{
		String sTrain = writeMst("train.mst", 0, 4);
		// Even in this run the .obj is written, and the next step uses it as its seed.
		Commands.TrainTagger(sTrain, "empty", path("pa0"), 1, 0, "PA");
		assertTrue(new File(path("pa0.obj")).exists());
		// The object seeds a training step.
		Commands.TrainStep(sTrain, path("pa0.obj"), "empty", path("step"), 1);
		// The step wrote a non-empty weight file, so the seed tagger yields features.
		assertTrue(WeightVectors.load(path("step")).size() > 0);
	}

	@Test
	public void mixedShardModelsTagAsTheAveragedWeightsSay() throws Exception
	{
		// Trees 0 to 3 are for training and trees 4 and 5 are held out.
		String sTrain = writeMst("train.mst", 0, 4), sDev = writeMst("dev.mst", 4, 6);
		Commands.TrainTagger(sTrain, "empty", path("init"), 1, 1, "Percep");
		String sObj = path("init.obj");
		Commands.ShardMST(sTrain, 2, path("tr"));
		for (int i = 0; i < 2; ++i)
			Commands.TrainStep(path("tr.shard." + i), sObj, "empty", path("it1.shard." + i), i);
		Commands.CombineModels(path("it1"), 2, path("it1.mix"));
		for (int i = 0; i < 2; ++i)
			Commands.TrainStep(path("tr.shard." + i), sObj, path("it1.mix"), path("it2.shard." + i), i);
		Commands.CombineAndAverageModels(path("it2"), 2, path("final"));
		Commands.MakeFinalObject(sObj, path("final"), path("final.obj"));

		// The averaged weights by hand: totals are halved and summed, and so are the iteration
		// counts (truncated), as the combiner does.
		FeatureFactory ff = new FeatureFactory();
		SimpleWV wvExp = new SimpleWV();
		int iNumIt = 0;
		List<List<String>> llsShards = new ArrayList<List<String>>();
		for (int i = 0; i < 2; ++i)
		{
			List<String> ls = lines(path("it2.shard." + i));
			// Index 1 of a shard file is its iteration count; it is halved with integer division
			// before summing, as the combiner truncates.
			iNumIt += Integer.parseInt(ls.get(1)) / 2;
			llsShards.add(ls);
		}
		for (List<String> ls : llsShards)
			for (String sLine : ls.subList(2, ls.size()))
			{
				String[] rgs = sLine.split("\t");
				// Feature rows start at index 2, and column 2 is the total; a feature found in
				// both shards gets both of its halved totals over iNumIt.
				wvExp.add(ff.build(rgs[0]), Double.parseDouble(rgs[2]) / 2 / iNumIt);
			}
		DPTagger tagFinal = DPTagger.load(path("final.obj"));
		DPTagger tagExp = DPTagger.load(sObj);
		// The seed tagger with the hand-computed weights swapped in serves as the reference.
		tagExp.replaceWeights(wvExp);
		for (Feature f : wvExp.feats())
			assertEquals(wvExp.weight(f), tagFinal.weights().weight(f), 1e-9);
		// Both taggers must give the same tags on every dev tree, not just hold equal weights.
		for (Derivation d : Derivation.ReadFromMST(new FileEnum(sDev), tagFinal.tfex().eos()))
			assertEquals(tagExp.tag(d.input()).output(), tagFinal.tag(d.input()).output());

		String sOut = out(() -> Commands.TagOverrideModel(path("final.obj"), "empty", sDev));
		assertTrue(sOut.startsWith("Loaded tagger, Order = 1"));
		// Dev trees 4 and 5 have 5 + 3 = 8 tokens, and all of them are tagged right.
		assertTrue(sOut, sOut.contains("8 / 8 = 1.0000"));
	}
}
