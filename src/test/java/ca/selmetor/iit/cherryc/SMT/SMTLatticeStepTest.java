package ca.selmetor.iit.cherryc.SMT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import ca.selmetor.iit.cherryc.JobTestBase;

/**
 * Online lattice MIRA as a user shards it: MiraLatticeStep runs the decoder stand-in
 * (stubs/decoder.py, through python3) on each shard, the models and BLEU counts are combined, a
 * second step starts from the combined model, and the result is averaged into a flat model.
 */
public class SMTLatticeStepTest extends JobTestBase
{
	List<String> lines(String sPath) throws Exception
	{
		return Files.readAllLines(new File(sPath).toPath(), StandardCharsets.UTF_8);
	}

	/** Writes a step configuration; density is left at its default unless given. */
	String conf(String sName, String sModelIn, String sCountIn, String sShard, String sExtra) throws Exception
	{
		// The path ends in a slash because the names below are appended to it directly.
		String sDir = m_tmp.getRoot().getPath() + "/";
		// The path is absolute, so the command works from whatever directory the step runs it in.
		String sDecoder = "python3 " + new File("stubs/decoder.py").getAbsolutePath();
		// Each step writes its own model, counts and lattice file named after sName, while all
		// steps share w.ini and w.cur.
		return f(sName + ".conf", "modelInFile = " + sModelIn + "\n"
				+ "modelOutFile = " + sDir + sName + ".model\n"
				+ "portageIniWeights = " + sDir + "w.ini\n"
				+ "bleuCountInFile = " + sCountIn + "\n"
				+ "bleuCountOutFile = " + sDir + sName + ".counts\n"
				+ "decodeCmd = " + sDecoder + " decode " + sDir + "w.cur " + sDir + sName + ".lat\n"
				+ "weightCmd = " + sDecoder + " weights " + sDir + "w.cur\n"
				+ "srcFile = " + sDir + "src" + sShard + "\n"
				+ "refFiles = " + sDir + "ref" + sShard + "\n"
				+ "latticeTmpFile = " + sDir + sName + ".lat\n" + sExtra);
	}

	@Test
	public void shardedStepsCombineAndAverage() throws Exception
	{
		String sIni = f("w.ini", "WP -0.2\nPP 0.1\nF1 0.5\nF2 0.3\n");
		String sSrc = f("src", "le chat noir\nil pleut\nun deux\nla maison\n");
		String sRef = f("ref", "le noir chat\nil pleut\nun deux\nmaison la\n");
		String sDir = m_tmp.getRoot().getPath() + "/";
		Commands.ShardCorpus(sSrc, sDir + "src0", sDir + "src1");
		Commands.ShardCorpus(sRef, sDir + "ref0", sDir + "ref1");
		assertEquals("[il pleut, la maison]", lines(sDir + "src1").toString());
		Commands.PortageWeightsToInitMira(sIni, sDir + "init");
		// A model file starts with the feature count and the iteration count, then has one line
		// per feature in w.ini order. Column 1 of a feature line is read below as its current
		// weight.
		assertEquals("0\t-0.2\t-0.2", lines(sDir + "init").get(2));

		// One step per shard from the initial model, with the default (unbounded) density.
		for (int i = 0; i < 2; i++) {
			// Each shard holds two sentences.
			Commands.MiraLatticeStep(conf("s" + i, sDir + "init", "empty", "" + i, ""), 1);
			List<String> lsModel = lines(sDir + "s" + i + ".model");
			// There are four features, taken from w.ini.
			assertEquals("4", lsModel.get(0));
			// the initial iteration plus one per sentence
			assertEquals("3", lsModel.get(1));
			assertTrue(new File(sDir + "s" + i + ".lat").exists());
		}
		Commands.CombineModels(sDir + "comb", sDir + "s0.model", sDir + "s1.model");
		List<String> lsComb = lines(sDir + "comb");
		// the mean iteration count, which the averaged weights divide by
		assertEquals("3", lsComb.get(1));
		double dW0 = Double.parseDouble(lines(sDir + "s0.model").get(4).split("\t")[1]);
		double dW1 = Double.parseDouble(lines(sDir + "s1.model").get(4).split("\t")[1]);
		// The shard weights are combined by their mean.
		assertEquals((dW0 + dW1) / 2, Double.parseDouble(lsComb.get(4).split("\t")[1]), 1e-9);
		Commands.CombineBleuCounts(sDir + "comb.counts", sDir + "s0.counts", sDir + "s1.counts");
		// The counts are averaged as well, as in SMTNbestJobsTest, where 18 and 10 combine to 14.
		assertTrue(lines(sDir + "comb.counts").contains("matches = 4.5 4.5 2.5 1.5 1.0"));

		// The second step runs on a shard from the combined model and counts.
		Commands.MiraLatticeStep(conf("s2", sDir + "comb", sDir + "comb.counts", "0", "density = 3\n"), 2);
		// The count is the three iterations of the combined model plus the two sentences of shard
		// 0.
		assertEquals("5", lines(sDir + "s2.model").get(1));
		Commands.AverageModel(sIni, sDir + "s2.model", sDir + "avg");
		List<String> lsAvg = lines(sDir + "avg");
		// There is one "name weight" line per w.ini feature.
		assertEquals(4, lsAvg.size());
		assertEquals("WP -0.2", lsAvg.get(0));
		// the averaged weight lies between the initial weight and the current one
		double dCur = Double.parseDouble(lines(sDir + "s2.model").get(4).split("\t")[1]);
		double dAvg = Double.parseDouble(lsAvg.get(2).split(" ")[1]);
		assertTrue(dAvg + " " + dCur, Math.min(0.5, dCur) - 1e-9 <= dAvg && dAvg <= Math.max(0.5, dCur) + 1e-9);
	}

	/**
	 * The timeout makes a step that blocks on a full stderr pipe fail instead of hanging the
	 * build.
	 */
	@Test(timeout = 60000)
	public void aDecoderThatFillsStderrStillEndsTheStep() throws Exception
	{
		String sDir = m_tmp.getRoot().getPath() + "/";
		f("w.ini", "WP -0.2\nPP 0.1\nF1 0.5\nF2 0.3\n");
		f("src0", "il pleut\n");
		f("ref0", "il pleut\n");
		Commands.PortageWeightsToInitMira(sDir + "w.ini", sDir + "init");
		// more than a pipe holds goes to stderr before the decoder runs
		String sNoisy = f("noisy.sh", "head -c 200000 /dev/zero >&2\nexec \"$@\"\n");
		String sConf = conf("n", sDir + "init", "empty", "0", "");
		// conf returned the path of n.conf, so this rewrites that file in place and wraps both
		// decoder commands in the noisy script.
		f("n.conf", read(sConf).replace("python3 ", "sh " + sNoisy + " python3 "));
		Commands.MiraLatticeStep(sConf, 1);
		// With one sentence the count is 1 + 1 = 2, so the step ran to its end.
		assertEquals("2", lines(sDir + "n.model").get(1));
	}
}
