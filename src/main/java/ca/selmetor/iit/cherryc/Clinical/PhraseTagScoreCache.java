/*
 * Scores tagger operations over one input sentence for a semi-Markov tagger, and collects their
 * log-space expectations. Single-token operations are scored from their features on each call.
 * Phrasal operations are scored per target label from cached prefix sums of per-token scores, plus
 * begin, end and prior scores, so once a label is cached any span costs constant work apart from
 * its whole-span features. Collection must follow scoring: span and transition expectations go
 * straight into one shared log-space vector, while per-token phrasal expectations build up in the
 * cache and are turned into features only on the first collectedVector call.
 */
package ca.selmetor.iit.cherryc.Clinical;

import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Tagger.Context;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagScoreCache;
import ca.selmetor.iit.cherryc.Common.Tagger.Input;
import ca.selmetor.iit.cherryc.Common.Tagger.Operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhraseTagScoreCache implements ITagScoreCache {


	SemiMarkovFeatureExtractor m_tfex;

	IWeightVector m_weights;

	Input m_input;

	/**
	 * Base features of each token, built once in the constructor and indexed by token position.
	 */
	List<IFeatureVector> m_singleBases;
	/**
	 * Keyed by target label only, so the first phrasal operation seen with a label fills the
	 * arrays for every position and later operations with that label reuse them.
	 */
	Map<String, OpInfo> m_cache;
	/**
	 * Running log-space sum of all collected feature vectors, returned by collectedVector.
	 */
	HashRealFV m_fvCompleteAndTransExps = new HashRealFV();
	/**
	 * Makes collectedVector fold the cached phrasal expectations into the shared vector only once.
	 */
	boolean m_collectedBefore = false;

	// per-target cached scores and collected log expectations for phrasal operations
	private class OpInfo {
		/**
		 * Prefix sums: accumScores[i] is the sum of the per-token scores from position 0 through
		 * i.
		 */
		double[] accumScores;
		double[] endScores;
		double[] beginScores;
		double priorScore;

		/**
		 * Expectations start at negative infinity, the log of zero, so a position never covered by
		 * a collected span adds nothing.
		 */
		double[] inExps;
		double[] beginExps;
		double[] endExps;
		double priorExp;

		public OpInfo() {
			accumScores = new double[m_input.length()];
			endScores = new double[m_input.length()];
			beginScores = new double[m_input.length()];
			priorScore = 0;

			inExps = new double[m_input.length()];
			beginExps = new double[m_input.length()];
			endExps = new double[m_input.length()];
			priorExp = Double.NEGATIVE_INFINITY;

			Arrays.fill(inExps, Double.NEGATIVE_INFINITY);
			Arrays.fill(beginExps, Double.NEGATIVE_INFINITY);
			Arrays.fill(endExps, Double.NEGATIVE_INFINITY);
		}
	};

	public PhraseTagScoreCache(Input in, SemiMarkovFeatureExtractor tfex, IWeightVector w) {
		m_tfex = tfex;
		m_weights = w;
		m_input = in;

		m_singleBases = new ArrayList<IFeatureVector>();
		for (int iIndex = 0; iIndex < m_input.length(); iIndex++) {
			m_singleBases.add(m_tfex.extractSingleWordBase(m_input, iIndex));
		}
		m_cache = new HashMap<String, OpInfo>();
	}

	@Override
	public double emScore(int iStart, int iEnd, Operation opIn) {
		// No-op operations carry no emission score.
		if (opIn.isNoOp()) {
			return 0;
		}

		double dScore = 0;

		// also score a size-marked copy of phrasal operations; spans longer than appendSizeMax
		// share one size label, so with a max of 3, spans of 3, 5 or 10 tokens all become "con_3".
		List<Operation> ops = m_tfex.withSizeOp(iStart, iEnd, opIn);

		for (Operation op: ops) {
			// Non-phrasal operations cover exactly one token, so their features are scored
			// directly without caching.
			if (!op.isPhrasal()) {
				assert iStart == iEnd;

				int i = iStart;

				IFeatureVector fvBase = m_singleBases.get(i);

				dScore += m_weights.score(m_tfex.extractConFreeFeats(m_input, op));
				dScore += m_weights.score(m_tfex.appendTgt(fvBase, op));

				dScore += m_weights.score(m_tfex.extractStartFeats(fvBase, m_input, i, op));
				dScore += m_weights.score(m_tfex.extractEndFeats(fvBase, m_input, i, op));
			} else {
				int i;
				OpInfo info = m_cache.get(op.tgt());
				// First phrasal use of this label: compute its prior score and, for every position
				// in the sentence, the begin score, the end score and the running prefix sum.
				if (info == null) {
					info = new OpInfo();

					info.priorScore = m_weights.score(m_tfex.extractConFreeFeats(m_input, op));

					double dScoreAccum = 0;
					for (i = 0; i < m_input.length(); i++) {
						IFeatureVector fvBase = m_tfex.appendTgt(m_singleBases.get(i), op);
						dScoreAccum += m_weights.score(fvBase);
						info.accumScores[i] = dScoreAccum;
						info.beginScores[i] = m_weights.score(m_tfex.extractStartFeats(m_singleBases.get(i), m_input, i, op));
						info.endScores[i] = m_weights.score(m_tfex.extractEndFeats(m_singleBases.get(i), m_input, i, op));
					}

					m_cache.put(op.tgt(), info);
				}

				// Span sum from prefix sums: with per-token scores 1, 2, 3 the accum array is 1,
				// 3, 6, and span 1..2 gives 6 - 1 = 5; a span starting at 0 subtracts nothing.
				double dSub = 0;
				if (iStart >= 1) {
					dSub = info.accumScores[iStart - 1];
				}

				dScore += info.priorScore + info.accumScores[iEnd] - dSub;

				dScore += info.beginScores[iStart] + info.endScores[iEnd];
			}
			// Whole-span features are not cached and are scored again on every call.
			dScore += m_weights.score(m_tfex.extractCompleteConFeats(m_input, iStart, iEnd, op));
		}
		return dScore;
	}

	@Override
	public double transScore(int iStart, int iEnd, Operation op, Context conPrev) {
		// Transition scores depend on the previous context, so they are computed each time and
		// never cached.
		return m_weights.score(m_tfex.extractTransFeats(m_input, iStart, iEnd, op, conPrev));
	}


	@Override
	public HashRealFV getFullVec(int iStart, int iEnd, Operation op, Context conPrev) {
		assert false;
		HashRealFV fvRet = new HashRealFV();
		if (!op.isNoOp()) {
			fvRet.append(m_tfex.extractEmFeats(m_input, iStart, iEnd, op));
		}
		fvRet.append(m_tfex.extractTransFeats(m_input, iStart, iEnd, op, conPrev)); 
		return fvRet;
	}

	@Override
	public HashRealFV getEmFeats(int iStart, int iEnd, Operation op) {
		HashRealFV fvRet = new HashRealFV();
		if (!op.isNoOp()) {			
			fvRet.append(m_tfex.extractEmFeats(m_input, iStart, iEnd, op));
		}
		return fvRet;
	}

	@Override
	public IFeatureVector getTransFeats(int iStart, int iEnd, Operation op, Context conPrev) {
		return m_tfex.extractTransFeats(m_input, iStart, iEnd, op, conPrev);
	}

	@Override
	public void collectEmission(int iStart, int iEnd, Operation op, double dEmWeight) {
		if (op.isNoOp()) {
			return;
		}

		// Gathers every feature fired for this span into one vector so the span weight is applied
		// once.
		IFeatureVector fvToAppend = m_tfex.makeEmpty();

		// also collect the size-marked copy of phrasal operations that emScore scores
		for (Operation opCur : m_tfex.withSizeOp(iStart, iEnd, op)) {
			if (!opCur.isPhrasal()) {
				assert iStart == iEnd;
				int i = iStart;

				IFeatureVector fvBase = m_singleBases.get(i);

				fvToAppend.append(m_tfex.extractConFreeFeats(m_input, opCur));
				fvToAppend.append(m_tfex.appendTgt(fvBase, opCur));

				fvToAppend.append(m_tfex.extractStartFeats(fvBase, m_input, i, opCur));
				fvToAppend.append(m_tfex.extractEndFeats(fvBase, m_input, i, opCur));

			} else {
				OpInfo info = m_cache.get(opCur.tgt());
				// The phrasal cache is filled only by emScore, so emScore must already have run
				// for this label.
				if (info == null) {
					assert false: "Didn't plan for running Collect without running Forward first";
				}
				// Every token inside the span gets the span weight added to its in-phrase
				// expectation, while only the first and last tokens get begin and end
				// expectations.
				for (int i = iStart; i <= iEnd; i++) {
					info.inExps[i] = MathUtils.log_add(info.inExps[i], dEmWeight);
				}

				info.beginExps[iStart] = MathUtils.log_add(info.beginExps[iStart], dEmWeight);
				info.endExps[iEnd] = MathUtils.log_add(info.endExps[iEnd], dEmWeight);
				info.priorExp = MathUtils.log_add(info.priorExp, dEmWeight);
			}

			fvToAppend.append(m_tfex.extractCompleteConFeats(m_input, iStart, iEnd, opCur));
		}

		// The feature values are moved into log space and offset by dEmWeight, which scales them
		// by the span weight before they are log-summed into the shared vector.
		fvToAppend.log();
		fvToAppend.scalarAdd(dEmWeight);

		m_fvCompleteAndTransExps.logAppend(fvToAppend);
	}

	@Override
	public void collectTransition(int iStart, int iEnd, Operation op, Context conPrev, double dEdgeWeight) {
		// Transition features are scaled by the edge weight and log-summed straight into the
		// shared vector, with nothing cached.
		m_fvCompleteAndTransExps.logAppend(
				m_tfex.extractTransFeats(m_input, iStart, iEnd, op, conPrev).logAndScale(dEdgeWeight)
				);
	}

	/*
	 * wrap up all collected emissions in one cumulative vector for the estimation implementor
	 */
	@Override
	public HashRealFV collectedVector() {
		// append em and trans exps
		if (!m_collectedBefore) {

			// Set before the loop, so any later call returns the shared vector without adding the
			// cached expectations again.
			m_collectedBefore = true;
			
			for (String sOp : m_cache.keySet()) {
				OpInfo info = m_cache.get(sOp);
				// Each cached label adds its context-free features once, weighted by its summed
				// prior expectation.
				m_fvCompleteAndTransExps.logAppend(
						m_tfex.extractConFreeFeats(m_input, new Operation("fake", sOp, !sOp.startsWith("O_"))).logAndScale(info.priorExp)
						);

				for (int i = 0; i < m_input.length(); i++) {
					// Rebuilds a single-token operation with the cached label, so each position's
					// features can be weighted by that position's in, begin and end expectations.
					Operation op = new Operation(m_input.inSeq().get(i), sOp);

					IFeatureVector fvBase = m_singleBases.get(i);
					m_fvCompleteAndTransExps.logAppend(
							m_tfex.appendTgt(fvBase, op).logAndScale(info.inExps[i])
							);
					m_fvCompleteAndTransExps.logAppend(
							m_tfex.extractStartFeats(fvBase, m_input, i, op).logAndScale(info.beginExps[i])
							);
					m_fvCompleteAndTransExps.logAppend(
							m_tfex.extractEndFeats(fvBase, m_input, i, op).logAndScale(info.endExps[i])
							);
				}
			}
		}
		// Later calls return this same vector, which still holds any span and transition features
		// collected since the first call.
		return m_fvCompleteAndTransExps;
	}

}
