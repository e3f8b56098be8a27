/*
 * Builds feature vectors and loss values for an emotion tagger that labels spans of tokens.
 * extractEmFeats adds a bias feature for the operation's target tag, then builds lexical features
 * for each token in the span with extractSingleWordBase and joins each of them to the target
 * through appendTgt. Loss depends on which gold data was last set: after setGoldDerivation it is a
 * per-token tag mismatch, and after setGoldLabels alone it is an omission and commission charge
 * over the label set. setGoldLabels clears the stored derivation, so setGoldDerivation stores its
 * derivation only after calling it.
 */
package ca.selmetor.iit.cherryc.Emot;

import ca.selmetor.iit.cherryc.Clinical.SemiMarkovConceptBridge;
import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.SpanLabel;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Tagger.Context;
import ca.selmetor.iit.cherryc.Common.Tagger.Derivation;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagScoreCache;
import ca.selmetor.iit.cherryc.Common.Tagger.Input;
import ca.selmetor.iit.cherryc.Common.Tagger.Operation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EmotTagFeatureExtractor  implements ITagFeatureExtractor {
	FeatureFactory m_ff;
	Set<String> m_goldLabels = null;
	private Derivation m_goldDeriv = null;
	private List<String> m_goldTags = null;
	private int m_goldBagSize=0;
	double m_omPen;
	double m_comPen;
	double m_omPenBase;
	double m_comPenBase;
	int m_totalConcepts;
	boolean m_bScale;
	EmotResourceManager m_res;
	private int m_order;
	
	public EmotTagFeatureExtractor(FeatureFactory ff, int order, EmotResourceManager res, double omissionPenalty, 
			double commissionPenalty, int iTotalConcepts, boolean bScale) {
		m_ff = ff;
		m_omPenBase = omissionPenalty;
		m_comPenBase = commissionPenalty;
		m_totalConcepts = iTotalConcepts;
		m_bScale = bScale;
		m_res = res;
		m_order = order;
	}
	
	@Override
	public String eos() {
		return "%EOS%";
	}

	@Override
	public HashRealFV extractEmBase(Input mInput, int iStart, int iEnd) {
		throw new UnsupportedOperationException();
	}
	
	public HashRealFV extractEmFeats(HashRealFV fvBase, Operation op) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public HashRealFV extractEmFeats(Input input, int iStart, int iEnd, Operation op) {
		HashRealFV fv = new HashRealFV();
		// A no-op gets an empty vector, so it does not even receive the bias feature.
		if(op.isNoOp())
			return fv;
		
		fv.append(extractConFreeFeats(input, op));
		
		// iEnd is inclusive, so a span from 3 to 5 covers three tokens.
		for (int i=iStart; i<=iEnd; i++) {
			HashRealFV fvBase = extractSingleWordBase(input, i);
			fv.append(appendTgt(fvBase, op));
			if (i == iStart)
				fv.append(extractStartFeats(fvBase, input, iStart, op));
			if (i == iEnd)
				fv.append(extractEndFeats(fvBase, input, iEnd, op));
		}
		return fv;
	}
	
	public HashRealFV extractEndFeats(HashRealFV fvBase, Input mInput, int iEnd, Operation op) {
		return new HashRealFV();
	}
	
	public HashRealFV extractStartFeats(HashRealFV fvBase, Input mInput, int iStart, Operation op) {
		return new HashRealFV();
	}

	public HashRealFV extractSingleWordBase(Input mInput, int iIndex) {
		HashRealFV fv = new HashRealFV();
		final String[] rgsToks = mInput.inSeqArray();
		final String sWord = rgsToks[iIndex];
		final String sLCWord = rgsToks[iIndex].toLowerCase();
		// "<b>" marks the sentence boundary for the bigram of the first token.
		final String sPrevWord = iIndex > 0 ? rgsToks[iIndex-1].toLowerCase() : "<b>";
		
		fv.append(m_ff.build("1G", sLCWord));
		fv.append(m_ff.build("2G", sPrevWord, sLCWord));
		if (m_res.thesaurus() != null) {
			// Only the label of the thesaurus's longest match at this index is used, and no
			// feature is added when there is no match.
			final SpanLabel<String> sLabel = m_res.thesaurus().longestMatch(iIndex, Arrays.asList(rgsToks));
			if (sLabel != null) {
				fv.append(m_ff.build(new String[]{"THSRS", sLabel.label()}));
			}
		}
		
		if (m_res.characterGrams() > 0) {
			final int ngram = m_res.characterGrams();
			// Each window of length ngram gives one feature, taken from the original-case word.
			// For example, ngram 3 on "Happy" gives Hap, app and ppy, and words shorter than ngram
			// give none.
			for(int i=0;i<=sLCWord.length()-ngram;i++) {
				fv.append(m_ff.build(new String[]{"CNG", sWord.substring(i, i+ngram)}));
			}
		}
		
		return fv;
	}
	
	/**
	 * Maps any index outside the token array to the boundary marker "<b>".
	 */
	private String getSrc(int iIndex, String[] rgsToks) {
		if (iIndex < 0)
			return "<b>";
		if (iIndex >= rgsToks.length)
			return "<b>";
		return rgsToks[iIndex];
	}

	/**
	 * Conjoins each base feature with the target tag's feature and keeps the base value, so
	 * identical words score differently under each tag.
	 */
	public HashRealFV appendTgt(HashRealFV fvBase, Operation op) {
		HashRealFV fv = new HashRealFV();
		final Feature fTgt = m_ff.build(op.tgt());
		for (Pair<Feature, Double> pfd : fvBase.vals())
			fv.append(m_ff.build(pfd.fst, fTgt), pfd.snd);
		return fv;
	}

	/**
	 * Builds string-keyed features from the base feature's name, sLabel and the target, without
	 * passing the base values on.
	 */
	public HashRealFV appendTgt(HashRealFV fvBase, Operation op, String sLabel) {
		HashRealFV fv = new HashRealFV();
		for (Pair<Feature, Double> pfd : fvBase.vals())
			fv.append(m_ff.build(pfd.fst.toString(), sLabel, op.tgt()));
		return fv;
	}
	
	@Override
	public HashRealFV extractTransFeats(Input mInput, int iStart, int iEnd, Operation op, Context con) {
		return HashRealFV.makeEmpty();
	}

	@Override
	public ITagScoreCache getScoreCache(Input mInput, IWeightVector weights) {
		// Scoring during tagging goes through a cache bound to this extractor and the given
		// weights.
		return new EmotTagCache(mInput, this, weights);
	}

	@Override
	public int order() {
		return m_order;
	}

	public HashRealFV extractConFreeFeats(Input mInput, Operation op) {
		final HashRealFV fv = new HashRealFV();
		fv.append(m_ff.build("BIAS", op.tgt()));
		return fv;
	}

	public void setGoldDerivation(Derivation gold) {
		if (gold != null) {
			setGoldLabels(SemiMarkovConceptBridge.LabelSetFromDeriv(gold));
			m_goldBagSize = SemiMarkovConceptBridge.ConceptsFromDeriv(gold, 0).size();
			m_goldDeriv = gold;
			m_goldTags = gold.tagOut();
		}
		else {
			setGoldLabels(null);
			m_goldDeriv = null;
			m_goldTags = null;
		}
	}
	
	public void setGoldLabels(Set<String> sLabels) {
		if (sLabels == null) {
			m_goldLabels = null;
		}
		else {
			m_goldLabels = new HashSet<String>(sLabels);
			if (m_bScale) {
				// With scaling, for example omPenBase 1.0, 2 gold labels and 10 total concepts
				// give omPen 0.5 and comPen = comPenBase/8.
				m_omPen = m_goldLabels.isEmpty() ? 0 : m_omPenBase / m_goldLabels.size();
				m_comPen = m_comPenBase / (m_totalConcepts - m_goldLabels.size());
			}
			else {
				// Without scaling, both penalties are divided by the total concept count, whatever
				// the gold set's size.
				m_omPen = m_omPenBase / m_totalConcepts;
				m_comPen = m_comPenBase / m_totalConcepts;
			}
		}
		m_goldDeriv = null;
		m_goldTags = null;
	}
	
	/**
	 * Token-level loss: each non-no-op token whose tag differs from the gold tag at index costs
	 * 1/(number of gold tags). For example, 3 mismatches out of 20 gold tags give 0.15 in total.
	 */
	public double calcLoss(Operation o, int index) {
		if (m_goldDeriv == null)
			return 0;
		
		if (!o.isNoOp() && !o.tgt().equals(m_goldTags.get(index)))
			return 1.0/m_goldTags.size();
		
		return 0;
	}
	
	public double calcLoss(Operation o) {
		if (m_goldDeriv == null) {
			// Outside tags (prefix "O_"), empty tags and no-ops cost nothing.
			if (m_goldLabels == null || o.isNoOp() || o.tgt().startsWith("O_") || o.tgt().isEmpty())
				return 0;
			// A predicted gold label returns a negative value, cancelling part of the omission
			// charge that calcLoss(Derivation) starts with.
			if (m_goldLabels.contains(o.tgt()))
				return -m_omPen;
			return m_comPen;
		}
		
		return 0;
	}



	public double calcLoss(Derivation d) {
		if (m_goldDeriv == null) {
			if (m_goldLabels == null)
				return 0;			
			// Every gold label is first charged as omitted. For example, with scaling, omPenBase 1
			// and 2 gold labels, the loss starts at 1.0 and predicting one gold label lowers it to
			// 0.5.
			final double dOmissions;
			if (m_bScale)
				dOmissions = m_goldLabels.isEmpty() ? 0 : m_omPenBase;
			else
				dOmissions = m_goldLabels.size() * m_omPen; 
			double dLoss = dOmissions;
			for (final Operation o : d.ops())
				dLoss += calcLoss(o);
			// Clamped at zero because repeated gold-label operations can subtract more than the
			// starting omission charge.
			return Math.max(0, dLoss);
		}

		double dLoss = 0;
		// index advances once per source token of non-no-op operations only, so no-ops take no
		// gold tag position.
		int index=0;
		for (Operation op : d.ops())
			if (!op.isNoOp())
				for(int i=0;i<op.srcSize();i++)
					dLoss += calcLoss(op, index++);
		return dLoss;
	}

	@Override
	public IFeatureVector extractEmFeats(IFeatureVector fvBase, Operation op) {
		assert(fvBase instanceof HashRealFV);
		return extractEmFeats((HashRealFV)fvBase, op);
	}

	@Override
	public IFeatureVector makeEmpty() {
		return new HashRealFV();
	}
	
	@Override
	public String toString() {
		return "Emotion feature extractor";
	}
}
