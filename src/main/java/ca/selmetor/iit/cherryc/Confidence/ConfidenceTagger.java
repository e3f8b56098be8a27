/*
 * Casts the per-line confidence data as sequence tagging so DPTagger can label each sentence as a
 * chain of "0"/"1" tags. The constructor groups consecutive lines of each file by the sentence id
 * in their second token, and stores each line's feature vector in a table indexed by sentence and
 * position. It wraps each sentence as a Derivation over a dummy input of "." words whose index
 * points back into that table. IndexFeatureExtractor reads emission features from the table and
 * builds transition features from the context, BinaryTagDict offers both tags at every word, and
 * trainPA and test run DPTagger with these parts.
 */
package ca.selmetor.iit.cherryc.Confidence;

import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.PassAggressWV;
import ca.selmetor.iit.cherryc.Common.Tagger.AccEvaluator;
import ca.selmetor.iit.cherryc.Common.Tagger.Context;
import ca.selmetor.iit.cherryc.Common.Tagger.DPTagger;
import ca.selmetor.iit.cherryc.Common.Tagger.Derivation;
import ca.selmetor.iit.cherryc.Common.Tagger.IEvaluator;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagDict;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagScoreCache;
import ca.selmetor.iit.cherryc.Common.Tagger.Input;
import ca.selmetor.iit.cherryc.Common.Tagger.Operation;
import ca.selmetor.iit.cherryc.Common.Tagger.PassAggressTrainer;
import ca.selmetor.iit.cherryc.Common.Tagger.WordTagScoreCache;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ConfidenceTagger {

	/**
	 * Serves emission features from the precomputed table rather than from the words, which are
	 * all "."; m_order is the context length it reports to the tagger.
	 */
	private static class IndexFeatureExtractor implements ITagFeatureExtractor, Serializable {
		private static final long serialVersionUID = 1L;
		FeatureFactory m_ff = new FeatureFactory();
		int m_order = 0;
		
		/**
		 * Outer index is the Input index, inner index the word position; transient, so the table
		 * is left out when the extractor is serialized.
		 */
		transient List<List<ArrayRealFV>> m_featIndex = new ArrayList<List<ArrayRealFV>>();

		public IndexFeatureExtractor(int iOrder, List<List<ArrayRealFV>> feats) {
			m_order = iOrder;
			m_featIndex = feats;
		}

		@Override
		public int order() {
			return m_order;
		}
		
		@Override
		public String eos() {
			return "%EOS%";
		}

		@Override
		public HashRealFV extractEmFeats(IFeatureVector fvBase, Operation op) {
			// A no-op gets no emission features; any other operation gets the base vector passed
			// to appendToAll with its target tag.
			if (op.isNoOp()) {
				return new HashRealFV();
			} else {
				HashRealFV fv = (HashRealFV)fvBase;
				return fv.appendToAll(op.tgt(), m_ff);
			}
		}

		@Override
		public IFeatureVector extractEmFeats(Input input, int iStart, int iEnd,
				Operation op) {
			return extractEmFeats(extractEmBase(input, iStart, iEnd), op);
		}

		@Override
		public HashRealFV extractEmBase(Input input, int iStart, int iEnd) {
			// Spans are single words, since m_phrase is 1. A position at or past the input length,
			// such as the end-of-sentence step, gets an empty vector; otherwise each numeric
			// feature id becomes a string feature through m_ff, keeping its value.
			assert(iStart == iEnd);
			if (iStart < input.length()) {
				ArrayRealFV fv = m_featIndex.get(input.index()).get(iStart);
				HashRealFV fvHash = new HashRealFV();
				for (int i = 0; i < fv.size(); ++i) {
					fvHash.append(m_ff.build(Integer.toString(fv.feats()[i])), fv.values()[i]);
				}
				return fvHash;
			}
			return new HashRealFV();
		}

		@Override
		public IFeatureVector extractTransFeats(Input input, int iStart,
				int iEnd, Operation op, Context con) {
			HashRealFV fv = new HashRealFV();
			// One feature per offset into the context n-gram, each joining the context from that
			// offset with "~" plus the candidate tag, so a context of length 2 yields two features
			// and an empty context none.
			if (con.ngramLen() > 0) {
				for (int iOffSet = 0; iOffSet < con.ngramLen(); ++iOffSet) {
					String sCon = TokUtils.appendTokens(con.ngram(), "~", iOffSet);
					fv.append(m_ff.build(new String[]{"TRN", sCon, op.tgt()}));
				}
				return fv;
			}
			return fv;
		}

		@Override
		public ITagScoreCache getScoreCache(Input input, IWeightVector weights) {
			return new WordTagScoreCache(input, this, weights);
		}

		@Override
		public IFeatureVector makeEmpty() {
			return new HashRealFV();
		}
	}
	
	private static class BinaryTagDict implements ITagDict, Serializable {
		private static final long serialVersionUID = 1L;
		@Override
		public Collection<Operation> getOps(List<String> lsWords) {
			String sSrc = TokUtils.appendTokens(lsWords, " ");
			return Arrays.asList(new Operation[]{ new Operation(sSrc, "0", true), new Operation(sSrc, "1", true) });
		}
	}
	
	IndexFeatureExtractor m_extractor;
	BinaryTagDict m_dict;
	
	/**
	 * Beam width, maximum phrase length and training iterations are fixed; only the order comes
	 * from the caller.
	 */
	final int m_beam = 1000;
	final int m_phrase = 1;
	final int m_percepIt = 15;
	
	List<Derivation> m_sents;
	
	int m_order = 2;
	
	public ConfidenceTagger(List<String> lsDocs, int order) {
		m_dict = new BinaryTagDict();
		m_sents = new ArrayList<Derivation>();
		m_order = order;
		System.err.printf("Building confidence tagger with beam=%s, phrase=%s, it=%s, order=%s%n",
			m_beam,
			m_phrase,
			m_percepIt,
			m_order);
		
		List<List<ArrayRealFV>> feats = new ArrayList<List<ArrayRealFV>>();
		List<List<String>> tags = new ArrayList<List<String>>();
		for (String sFile : lsDocs) {
			// Reset per file so each file's first line starts a new sentence. A sentence ends
			// whenever the id changes, so a recurring id after a different one starts a separate
			// sentence; token 1 must hold an integer after a colon.
			int iLastSentIndex = -1;
			List<ArrayRealFV> sentFeats = null;
			List<String> sentTags = null;
			for (String sLine : new FileEnum(sFile)) {
				List<String> lsToks = Arrays.asList(sLine.split(" "));
				int iSentIndex = Integer.parseInt(lsToks.get(1).split(":")[1]);
				if (iSentIndex != iLastSentIndex) {
					sentFeats = new ArrayList<ArrayRealFV>();
					sentTags = new ArrayList<String>();
					feats.add(sentFeats);
					tags.add(sentTags);
					iLastSentIndex = iSentIndex;
				}
				ArrayRealFV vec = new ArrayRealFV(
					TokUtils.appendTokens(lsToks.subList(2, lsToks.size()), " ").replace(':', ' ')
				);
				sentFeats.add(vec);
				sentTags.add(lsToks.get(0));
			}
		}
		
		m_extractor = new IndexFeatureExtractor(m_order, feats);
		// The loop index i, not the position in m_sents, becomes the Input index because the
		// extractor looks features up by it.
		for (int i = 0; i < feats.size(); ++i) {
			assert(feats.get(i).size() == tags.get(i).size());
			if (!feats.get(i).isEmpty()) {
				// Build a fake  source sentence
				List<String> lsSrc = new ArrayList<String>();
				for (int j = 0; j < feats.get(i).size(); ++j) lsSrc.add(".");
				m_sents.add(new Derivation(new Input(lsSrc, i), tags.get(i), m_extractor.eos()));
			}
		}
	}
	
	public void trainPA(PassAggressWV wv, String sOut) {
		DPTagger tagger = new DPTagger(wv, m_extractor, m_dict, m_beam, m_phrase);
		// The training sentences serve as both training and evaluation data; the model is written
		// to sOut.
		PassAggressTrainer.train(tagger, m_sents, m_sents, m_percepIt, new AccEvaluator(), sOut);
	}
	
	public List<Boolean> test(IWeightVector wv) {
		List<Boolean> toRet = new ArrayList<Boolean>();
		DPTagger tagger = new DPTagger(wv, m_extractor, m_dict, m_beam, m_phrase);
		
		IEvaluator eval = new AccEvaluator();
		for (Derivation deriv : m_sents) {
			Derivation dResp = tagger.tag(deriv.input());
			eval.eval(deriv, dResp);
			// Tag "0" maps to true, matching collectBinaryInstances; no-ops are skipped, so the
			// list holds one entry per emitted tag in sentence order, which Commands pairs with
			// its test lines.
			for (Operation op : dResp.ops()) {
				if (!op.isNoOp()) {
					if (op.tgt().equals("1")) {
						toRet.add(false);
					} else if (op.tgt().equals("0")) {
						toRet.add(true);
					} else {
						assert(false);
					}
				}
			}
		}
		
		System.err.println("Internal evaluation: " + eval.reportStr());
		return toRet;
	}
}
