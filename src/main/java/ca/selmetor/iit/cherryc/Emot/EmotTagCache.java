package ca.selmetor.iit.cherryc.Emot;

import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Tagger.Context;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagScoreCache;
import ca.selmetor.iit.cherryc.Common.Tagger.Input;
import ca.selmetor.iit.cherryc.Common.Tagger.Operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmotTagCache implements ITagScoreCache{

	// A cache of scores that takes a weight vector
	// For any given label, the score is w*\phi

	EmotTagFeatureExtractor m_tfex;
	IWeightVector m_weights;
	Input m_input;
	//PROPERTIES
	Map<String,OpInfo> m_cache; //Operation target to cached scores
	List<HashRealFV> m_singleBases;

	private class OpInfo{
		/**
		 * Prefix sums: accumScores[i] is the total per-word score for positions 0..i, so any span
		 * total is one subtraction.
		 */
		double[] accumScores; //score from start, given transChar, goes to index i;
		double[] endScores; //score from start, given transChar and end at i
		double[] beginScores; //score from start, given transChar and start at i
		double priorScore; //score to accumulate given transChar

		private OpInfo(){
			accumScores = new double[m_input.length()];
			endScores = new double[m_input.length()];
			beginScores = new double[m_input.length()];
			priorScore = 0;
		}
	}

	public EmotTagCache(Input in, EmotTagFeatureExtractor tfex, IWeightVector w){
		m_tfex = tfex;
		m_weights = w;
		m_input = in;
		m_singleBases = new ArrayList<HashRealFV>();
		for (int iIndex = 0; iIndex<m_input.length(); iIndex++){
			m_singleBases.add(m_tfex.extractSingleWordBase(m_input, iIndex));
		}
		m_cache = new HashMap<String,OpInfo>();
	}

	/**
	 * @param iStart Starting position of the phrase
	 * @param iEnd Ending position of the phrase
	 * @param op  Operation: a transition character followed by a phrase
	 * @return The emission score, using cached scores for phrasal operations
	 */
	@Override
	public double emScore(int iStart, int iEnd, Operation op){
		// A no-op adds nothing to the path score.
		if (op.isNoOp()) return 0;
		double dScore = 0;
		if(!op.isPhrasal()){

			// A non-phrasal operation covers exactly one word.
			assert(iStart == iEnd);
			//ADD: CON-FREE
			{ // non phrasal features here

				int i = iStart;
				HashRealFV fvBase = m_singleBases.get(i);

				dScore += m_weights.score(m_tfex.extractConFreeFeats(m_input, op)) + m_tfex.calcLoss(op);

				//ADD TGT PRODUCT
				dScore += m_weights.score(m_tfex.appendTgt(fvBase, op)) + m_tfex.calcLoss(op, i);
				//ADD: EDGES
				dScore +=  m_weights.score(m_tfex.extractStartFeats(fvBase, m_input, i, op)); //begin prior
				dScore += m_weights.score(m_tfex.extractEndFeats(fvBase, m_input, i, op)); //end prior
			}
		} else {
			//TODO: special case where iStart == -1
			//open new concept
			OpInfo info = m_cache.get(op.tgt());
			if (info == null){
				info = new OpInfo();
				//ADD: CON-FREE
				info.priorScore = m_weights.score(m_tfex.extractConFreeFeats(m_input, op)) + m_tfex.calcLoss(op);

				//ADD TGT PRODUCT & Backgrounds
				double dScoreAccum = 0;
				for (int i = 0; i < m_input.length(); i++){
					HashRealFV fvBase = m_tfex.appendTgt(m_singleBases.get(i), op);
					dScoreAccum += m_weights.score(fvBase) + m_tfex.calcLoss(op, i);
					
					info.accumScores[i] = dScoreAccum;
					info.beginScores[i] = m_weights.score(m_tfex.extractStartFeats(m_singleBases.get(i), m_input, i, op));
					info.endScores[i] = m_weights.score(m_tfex.extractEndFeats(m_singleBases.get(i), m_input, i, op));
					
				}


				m_cache.put(op.tgt(), info);
			}
			double dSub = 0;
			// Span score from prefix sums: for words 2..4 it is accumScores[4] - accumScores[1].
			// With iStart 0 nothing is subtracted.
			if (iStart >= 1){
				dSub = info.accumScores[iStart-1];
			}
			dScore += info.priorScore + info.accumScores[iEnd] - dSub;
			// Start features apply only at the first word and end features only at the last word
			// of the span.
			dScore +=  info.beginScores[iStart] + info.endScores[iEnd];
		}

		return dScore;
	}

	@Override
	public HashRealFV getEmFeats(int iStart, int iEnd, Operation op) {
		return m_tfex.extractEmFeats( m_input, iStart,  iEnd,  op);
	}

	@Override
	public HashRealFV getFullVec(int iStart, int iEnd, Operation op, Context conPrev) {
		HashRealFV fv = new HashRealFV();
		fv.append(getEmFeats(iStart, iEnd, op));
		fv.append(getTransFeats(iStart, iEnd, op, conPrev));
		return fv;
	}

	@Override
	public HashRealFV getTransFeats(int iStart, int iEnd, Operation op,
			Context conPrev) {
		return m_tfex.extractTransFeats( m_input, iStart,  iEnd,  op,
				 conPrev);
	}

	@Override
	public double transScore(int iStart, int iEnd, Operation op,
			Context conPrev) {
		return m_weights.score(m_tfex.extractTransFeats(m_input, iStart,  iEnd,  op,
				 conPrev));
	}

	@Override
	public void collectEmission(int iStart, int iEnd, Operation op,
			double dEmWeight) {
		// This cache only scores paths; collecting features is not supported.
		throw(new UnsupportedOperationException());
	}

	@Override
	public void collectTransition(int iStart, int iEnd, Operation op,
			Context conPrev, double dEdgeWeight) {
		throw(new UnsupportedOperationException());
	}

	@Override
	public HashRealFV collectedVector() {
		throw(new UnsupportedOperationException());
	}


}
