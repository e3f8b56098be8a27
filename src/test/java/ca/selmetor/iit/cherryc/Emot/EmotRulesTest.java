/*
 * Checks the rules beneath the Emot jobs. EmotNote pairs sentence files with concept files to give
 * each sentence a label set. EmotResourceManager reads a config that decides which bag-of-words
 * features a sentence gets. EmotTagFeatureExtractor scores derivations by token-level loss against
 * a gold derivation that must be set first.
 */
package ca.selmetor.iit.cherryc.Emot;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import ca.selmetor.iit.cherryc.JobTestBase;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Tagger.Derivation;
import ca.selmetor.iit.cherryc.Common.Tagger.Input;
import ca.selmetor.iit.cherryc.Common.Tagger.Operation;
import ca.selmetor.iit.cherryc.Emot.EmotNote.EmotSent;

import org.junit.Test;

/**
 * The rules the Emot jobs rest on: reading concept lines into sentence label sets, the features
 * the resource config turns on, and the token-level loss of the latent tagger.
 */
public class EmotRulesTest extends JobTestBase
{
	@Test
	public void conceptLinesGiveEachSentenceItsLabelSet() throws Exception
	{
		f("s/a.txt", "I love you\nthe car\nso sorry\n");
		// Each concept line gives its text, a start and an end as line:token, and an emotion after
		// ||e=. The third sentence has two concepts, so it gets both labels.
		f("c/a.con", "c=\"so sorry\" 3:0 3:1||e=\"emotions.guilt\"\nc=\"I love you\" 1:0 1:2||e=\"love\"\n"
				+ "c=\"so\" 3:0 3:0||e=\"sorrow\"\n");
		List<EmotSent> lsSents = EmotNote.GetNotes(path("s"), path("c")).get(0).sentences();
		assertEquals(3, lsSents.size());
		assertEquals("I love you [love]", lsSents.get(0).sentence() + " " + lsSents.get(0).labels());
		assertEquals("[]", lsSents.get(1).labels().toString());
		// The "emotions." prefix is removed, so the label reads as plain "guilt".
		assertEquals("[guilt, sorrow]", lsSents.get(2).labels().toString());
		// Sentence indexes are 1-based, matching the line numbers in the concept file.
		assertEquals(3, lsSents.get(2).index());
	}

	@Test
	public void resourceConfigChoosesTheFeatures() throws Exception
	{
		f("s/a.txt", "Care for  me\n");
		String sRes = f("res.cfg", "# comment\nTRIGRAM\nTHESAURUS\t" + f("th.txt", "love\n\t\tcare_for\n\tnote\nsad\n\t\tme\n")
				+ "\nEMOTLEX\t" + f("lex.txt", "me\tjoy\t0\nfor\ttrust\t1\n") + "\nNORMALIZE\nUNKNOWN\n");
		EmotSent sent = EmotNote.GetNotes(path("s")).get(0).sentences().get(0);
		// There are eight features, each valued 0.353553, which is 1/sqrt(8), so NORMALIZE scales
		// the vector to unit length. Tokens are lowercased and padded with <b>. "care for" and
		// "me" match two thesaurus heads. Only the lexicon line marked 1 ("for") yields an EMOT
		// feature.
		assertEquals("BIAS:0.353553 3G~<b>~<b>~care:0.353553 3G~<b>~care~for:0.353553 3G~care~for~me:0.353553 "
				+ "3G~for~me~<b>:0.353553 THSRS~love:0.353553 THSRS~sad:0.353553 EMOT~trust:0.353553",
				sent.bowFeats(new FeatureFactory(), new EmotResourceManager(sRes)).toString());

		// Under BAG, name:value tokens become features directly, and the bare token "w" adds
		// nothing.
		f("b/a.txt", "a:b:2.5 w BIAS:1\n");
		sent = EmotNote.GetNotes(path("b")).get(0).sentences().get(0);
		assertEquals("a:b:2.500000 BIAS:1.000000", sent.bowFeats(new FeatureFactory(), new EmotResourceManager(f("bag.cfg", "BAG\nUNIGRAM\n"))).toString());
	}

	@Test
	public void goldDerivationGivesTokenLoss() throws Exception
	{
		EmotTagFeatureExtractor tfex = new EmotTagFeatureExtractor(new FeatureFactory(), 0, null, 5.0, 1.0, 2, false);
		Input in = new Input(Arrays.asList("i", "love", "you"));
		Derivation dGold = new Derivation(in);
		dGold.add(new Operation("i", "O_", false));
		dGold.add(new Operation("love you", "love"));
		dGold.add(new Operation(tfex.eos()));
		dGold.finish();
		// This response tags each token: it labels "love" O_ where the gold labels it love, so one
		// of three tokens is wrong.
		Derivation dResp = new Derivation(in, Arrays.asList("O_", "O_", "love"), tfex.eos());

		tfex.setGoldDerivation(dGold);
		assertEquals(0.0, tfex.calcLoss(dGold), 1e-9);
		assertEquals(1 / 3.0, tfex.calcLoss(dResp), 1e-9);
		// A single operation at position 1 that mislabels "love" also costs 1/3.
		assertEquals(1 / 3.0, tfex.calcLoss(new Operation("love", "O_", false), 1), 1e-9);
		// With no gold derivation set, every loss is zero.
		tfex.setGoldDerivation(null);
		assertEquals(0.0, tfex.calcLoss(dResp), 1e-9);
	}
}
