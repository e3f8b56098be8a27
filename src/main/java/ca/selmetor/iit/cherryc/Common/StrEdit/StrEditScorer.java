/*
 * Scores one step of a string-edit alignment between the source and target token lists set by
 * prime, which must be called before score because feature extraction reads those lists. Features
 * for the step come from the state transition and the edited spans. Every feature is then paired
 * with the class feature, the weight vector scores the result, and score and features are returned
 * together. The bigFeats flag adds the state-pair transition and the operation-with-strings
 * features.
 */
package ca.selmetor.iit.cherryc.Common.StrEdit;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.util.List;

public class StrEditScorer {
	IWeightVector m_wv;
	FeatureFactory m_ff;
	List<String> m_src;
	List<String> m_tgt;
	boolean m_bigFeats = false;
	
	public StrEditScorer(FeatureFactory ff, IWeightVector wv, 
		boolean bigFeats) {
		m_ff = ff;
		m_wv = wv;
		m_bigFeats = bigFeats;
	}
	
	public void prime(List<String> sSrc, List<String> sTgt) {
		m_src = sSrc;
		m_tgt = sTgt;
	}

    public StrEditEI score(int iSrcPrv, int iTgtPrv, String sPrvState, int iSrcCur, int iTgtCur, String sCurState, 
    		String sOp, String sClass) {
    	HashRealFV fv = getFeatures(iSrcPrv, iTgtPrv, sPrvState, iSrcCur, iTgtCur, sCurState, sOp, sClass);
    	double dScore = m_wv.score(fv);
    	fv.log();
    	return new StrEditEI(dScore, fv);
    }

    private HashRealFV getFeatures(int iSrcPrv, int iTgtPrv, String sPrvState, int iSrcCur, int iTgtCur, String sCurState, 
    		String sOp, String sClass) {
    	HashRealFV fv = new HashRealFV();
    	// With both previous indices valid, the transition feature uses the state pair, and only
    	// when bigFeats is set. A negative previous index marks a first step, which gets the
    	// current state alone.
    	if (iSrcPrv >= 0 && iTgtPrv >= 0) {
   			if (m_bigFeats) fv.append(m_ff.build("TRN", sPrvState + "->" + sCurState));
   			}
   		else fv.append(m_ff.build("TRN", sCurState));
   	   String sSrc = "-";
   	   String sTgt = "-";
   	   if (iSrcPrv >= 0 && iTgtPrv >= 0 && iSrcCur <= m_src.size() && iTgtCur <= m_tgt.size()) { 
   			if (iSrcPrv < iSrcCur) sSrc = TokUtils.appendTokens(m_src.subList(iSrcPrv, iSrcCur), "");
   			if (iTgtPrv < iTgtCur) sTgt = TokUtils.appendTokens(m_tgt.subList(iTgtPrv, iTgtCur), "");
    	   	// A sub whose source and target spans join to the same string is labelled sub;
    	   	// otherwise it is labelled rplc.
    	   	if (sOp.equals("sub")) { 
    			if (sSrc.equals(sTgt)) fv.append(m_ff.build("NOP", sOp));
    			else fv.append(m_ff.build("NOP", "rplc"));
    			}
    		else fv.append(m_ff.build("NOP", sOp));
			if (m_bigFeats) fv.append(m_ff.build(new String[] { "OP", sOp, sSrc, sTgt }));
    		}
    	HashRealFV fvFinal = new HashRealFV();
    	Feature fClass = m_ff.build(sClass);
    	// Each feature is rebuilt paired with the class feature and keeps its value.
    	for (Pair<Feature, Double> pfd : fv.vals()) { 
    		fvFinal.append(m_ff.build(pfd.fst, fClass), pfd.snd);
    		}
	return fvFinal;
    }
}
