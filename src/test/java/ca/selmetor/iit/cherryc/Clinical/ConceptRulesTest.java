/*
 * Checks the concept building blocks directly, without running jobs: parsing and printing concept
 * lines, turning BIO tags into concept sets and back, precision and recall over sets, the
 * semi-Markov tagger's best span set and its gold derivation, auxiliary span-match features and
 * the BIO end-of-span feature. Standard error is swapped for a discarded stream around calls that
 * may write to it, and is restored in finally.
 */
package ca.selmetor.iit.cherryc.Clinical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ca.selmetor.iit.cherryc.Common.Collections.SpanLabel;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.SimpleWV;
import ca.selmetor.iit.cherryc.Common.Math.PrecRec;
import ca.selmetor.iit.cherryc.Common.Tagger.Context;
import ca.selmetor.iit.cherryc.Common.Tagger.DPTagger;
import ca.selmetor.iit.cherryc.Common.Tagger.Derivation;
import ca.selmetor.iit.cherryc.Common.Tagger.Input;
import ca.selmetor.iit.cherryc.Common.Tagger.Operation;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * The rules the concept jobs rest on: the concept-line parser, span matching in the evaluation,
 * and the best span set of the semi-Markov decoder.
 */
public class ConceptRulesTest
{
	@Test
	public void conceptLineParser()
	{
		Concept c = new Concept("c=\"chest pain\" 3:2 3:4||t=\"a.b.problem\"");
		// The label keeps only the last dotted segment, and positions are sentence:token, here 3:2
		// to 3:4, which covers three tokens.
		assertEquals(Arrays.asList("chest pain", "problem", 3, 2, 3, 4), Arrays.asList(c.str, c.label, c.lSent, c.left, c.rSent, c.right));
		assertEquals("c=\"chest pain\" 3:2 3:4||t=\"problem\"", c.toString());
		assertEquals(3, c.size());
		PrintStream psErr = System.err;
		System.setErr(new PrintStream(new ByteArrayOutputStream()));
		try {
			// Empty input, a missing end position and a missing || separator must each throw
			// IllegalStateException.
			for (String sBad : new String[] { "", "c=\"x\" 1:2||t=\"problem\"", "c=\"x\" 1:2 1:2 t=\"problem\"" }) {
				try {
					new Concept(sBad);
					fail(sBad);
				} catch (IllegalStateException e) {
				}
			}
		} finally {
			System.setErr(psErr);
		}
	}

	@Test
	public void spanMatchingInTheEvaluation()
	{
		List<String> lsToks = Arrays.asList("no", "chest", "pain", "or", "fever");
		// B and O close a span, a stray I is ignored, a span still open at the end is kept
		Set<Concept> gold = Concept.extract(2, lsToks, Arrays.asList("I_problem", "B_problem", "I_problem", "O", "B_problem"));
		assertEquals(new HashSet<Concept>(Arrays.asList(new Concept("chest pain", "problem", 2, 1, 2),
				new Concept("fever", "problem", 2, 4, 4))), gold);
		assertEquals(Arrays.asList("O", "B_problem", "I_problem", "O", "B_problem"), Concept.project(gold, lsToks));

		// the text is not compared; span, sentence and label are
		Set<Concept> resp = new HashSet<Concept>(Arrays.asList(new Concept("c=\"CHEST PAIN\" 2:1 2:2||t=\"x.problem\""),
				new Concept("fever", "test", 2, 4, 4), new Concept("pain", "problem", 2, 2, 2)));
		PrecRec pr = new PrecRec();
		pr.addSet(gold, resp);
		pr.addSet(Collections.singleton(new Concept("fever", "problem", 3, 0, 0)), Collections.singleton(new Concept("fever", "problem", 4, 0, 0)));
		// Only CHEST PAIN 2:1-2:2 matches: fever as test has the wrong label, pain 2:2 the wrong
		// span, and fever in sentence 3 against sentence 4 misses, so 1 right, 4 responses and 3
		// gold.
		assertEquals("Right=1 Resp=4 Gold=3", pr.microRecord().toString());
		// P = 1/4, R = 1/3, F = 2PR/(P+R) = 0.2857.
		assertEquals("P 25.00\tR 33.33\tF 28.57", pr.microScore().toString());
	}

	@Test
	public void semiMarkovDecoderFindsTheBestSpanSet()
	{
		FeatureFactory ff = new FeatureFactory();
		SemiMarkovFeatureExtractor tfex = new SemiMarkovFeatureExtractor(0, 0, -1, ff);
		SimpleWV wv = new SimpleWV();
		for (String sTgt : new String[] { "problem", "test", "treatment" })
			wv.add(ff.build("TRN", sTgt), -1.5);
		wv.add(ff.build("Wi~chest~problem"), 1.0);
		wv.add(ff.build("Wi~pain~problem"), 1.0);
		wv.add(ff.build("Wi~today~problem"), -1.0);
		wv.add(ff.build("Wi~for~problem"), -1.0);
		wv.add(ff.build("Wi~for~test"), -1.0);
		// mri as a test scores -1.5 + 2.0 = 0.5, the second half of the total 1.0 checked below.
		wv.add(ff.build("Wi~mri~test"), 2.0);
		DPTagger tagger = new DPTagger(wv, tfex, new AnotOTagDict(Arrays.asList("test", "treatment", "problem"),
				SemiMarkovConceptBridge.commonWords()), 100, 30);

		// "chest pain" as one problem (0.5) beats two one-word problems (-1) and all outside (0)
		Derivation d = tagger.tag(new Input(Arrays.asList("mri", "for", "chest", "pain", "today")));
		assertEquals(new HashSet<Concept>(Arrays.asList(new Concept("mri", "test", 1, 0, 0), new Concept("chest pain", "problem", 1, 2, 3))),
				SemiMarkovConceptBridge.ConceptsFromDeriv(d, 1));
		// One entry per operation, so four entries for five tokens; for is output as O_for, and
		// today as a bare O_.
		assertEquals(Arrays.asList("test", "O_for", "problem", "O_"), d.output());
		assertEquals(0.5 + 0.5, wv.score(tagger.extractFeatures(d)), 1e-9);

		// gold concepts become whole-span operations; an overlapping one is dropped
		ClinicalSentence cs = new ClinicalSentence(Arrays.asList("mri", "for", "chest", "pain", "today"),
				Arrays.asList(new Concept("chest pain", "problem", 1, 2, 3), new Concept("pain today", "problem", 1, 3, 4)),
				Collections.<List<String>>emptyList(), Collections.<List<Concept>>emptyList(),
				Collections.nCopies(5, Collections.<String>emptySet()), false, Collections.<String>emptyList(), null);
		PrintStream psErr = System.err;
		System.setErr(new PrintStream(new ByteArrayOutputStream()));
		try {
			Derivation dGold = SemiMarkovConceptBridge.DerivFromConceptSet(cs, tfex);
			// Only chest pain at tokens 2 to 3 becomes a problem operation; pain today overlaps it
			// and is left out, and mri, not gold, is outside.
			assertEquals(Arrays.asList("O_", "O_for", "problem", "O_"), dGold.output());
		} finally {
			System.setErr(psErr);
		}
	}

	@Test
	public void spanFeaturesComeFromTheUmlsAndCtakesStreams()
	{
		Input in = new Input(Arrays.asList("chest", "pain"));
		for (int i = 0; i < 3; i++) {
			SpanLabel<String> sl = new SpanLabel<String>(0, 1, "chest pain", "L" + i);
			in.addAuxSpanList(Arrays.asList(sl, sl));
		}
		// Three aux lists each carry the same span twice, labelled L0, L1 and L2.
		IFeatureVector fv = new SemiMarkovFeatureExtractor(0, 0, 1, new FeatureFactory())
				.extractCompleteConFeats(in, 0, 1, new Operation("chest pain", "problem", true));
		Set<String> matches = new HashSet<String>();
		fv.vals().forEach(pfd -> { if (pfd.fst.toString().startsWith("AUX_MATCHES")) matches.add(pfd.fst.toString()); });
		// Only lists 0 and 1 give matches, each once with and once without the span text, whose
		// space becomes an underscore.
		assertEquals(new HashSet<String>(Arrays.asList("AUX_MATCHES~0~L0~problem", "AUX_MATCHES~0~L0~chest_pain~problem",
				"AUX_MATCHES~1~L1~problem", "AUX_MATCHES~1~L1~chest_pain~problem")), matches);
	}

	@Test
	public void bioEndFeatureMarksTheLastTokenOfASpan()
	{
		BIOFeatureExtractor tfex = new BIOFeatureExtractor(1, new FeatureFactory());
		Input in = new Input(Arrays.asList("no", "chest", "pain"));
		Context con = new Context(new Context(1, tfex.eos()), new Operation("chest", "B_problem"));
		// While the span is still growing at token 2, no END feature is produced.
		assertEquals(false, tfex.extractTransFeats(in, 2, 2, new Operation("pain", "I_problem"), con).toString().contains("END"));
		con = new Context(con, new Operation("pain", "I_problem"));
		// When the end-of-sentence operation closes the span, END names its last word and its
		// label without the B_ or I_ prefix.
		assertEquals(true, tfex.extractTransFeats(in, 3, 3, new Operation(tfex.eos()), con).toString().contains("END~pain~problem"));
	}
}
