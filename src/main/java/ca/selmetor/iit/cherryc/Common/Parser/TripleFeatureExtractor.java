/*
 * Builds sparse feature vectors for scoring a head-modifier link through a middle token, for
 * second-order dependency parsing. extractAllFeatures joins the pair features from the shared
 * PairFeatureExtractor with triple features. Triple features are tag and word combinations, which
 * are then conjoined with direction and with distance. Each auxiliary tag sequence on the Sentence
 * adds its own prefixed triple and backoff sets.
 */
package ca.selmetor.iit.cherryc.Common.Parser;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;

import java.util.List;

public class TripleFeatureExtractor {

	FeatureFactory m_featFact;
	PairFeatureExtractor m_pf;
	
	/**
	 * When true, extractTripleFeatures returns an empty vector, so extractAllFeatures yields pair
	 * features only.
	 */
	boolean m_bFakeSecondOrder = false;
	
	public TripleFeatureExtractor(PairFeatureExtractor pf, boolean bFakeSecondOrder){
		m_featFact = pf.getFeatureFactory();
		m_pf = pf;
		m_bFakeSecondOrder = bFakeSecondOrder;
	}
	
	/**
	 * Extract first- and second-order features
	 * @param iHead First token in scored pair.
	 * @param iBtw Middle token for second order. (If none, use iHead)
	 * @param iMod Index of the modifier
	 * @param input Training example
	 * @return
	 */
	public HashRealFV extractAllFeatures(int iHead, int iBtw, int iMod, Sentence input) {
		HashRealFV fv = new HashRealFV();
		fv.append(extractPairFeatures(iHead, iMod, input));
		fv.append(extractTripleFeatures(iHead, iBtw, iMod, input));
		return fv;
	}
	
	/** Delegates to PairFeatureExtractor */ 
	public HashRealFV extractPairFeatures(int iHead, int iMod, Sentence input) {
		return m_pf.extractFeatures(iHead, iMod, input);
	}

	public HashRealFV extractTripleFeatures(int iHead, int iBtw, int iMod, Sentence input) {
		HashRealFV fv = new HashRealFV();
		if( m_bFakeSecondOrder)
			return fv;
		
		
		// No middle word when iBtw == iHead
		String sBWrd = "%NULL%";
		// An iBtw equal to iHead means there is no middle token, so the middle word stays
		// "%NULL%".
		if( iHead != iBtw){
			sBWrd = input.word(iBtw);
		}
		
		HashRealFV fvBase = new HashRealFV();
		// BWrd MWrd -- only when both words are valid
		if( m_pf.checkValid(input.word(iMod))){
			// With no middle token, the "%NULL%" placeholder is accepted without the checkValid
			// test.
			if( iHead == iBtw || m_pf.checkValid(sBWrd))
				fvBase.append(m_featFact.build("TRP","bw_mw",sBWrd,input.word(iMod)));
		}
		
		// Add tag triples
		fvBase.append(extractTagTripples("TRP",iHead,iBtw,iMod,input.tags(),input.words()));

		// Add distance and direction
		fv.append(addDist(iBtw, iMod, addDir(iHead,iMod,fvBase)));
		
		// Numbers the auxiliary sequences so that prefixes such as "TRP[0]" or "TRPB[1]" keep each
		// sequence's features apart.
		int iAux = 0;
		for( List<String> lsAuxTags : input.auxTags() ){
			String[] rgsAux = lsAuxTags.toArray(new String[0]);
			// The auxiliary array is indexed with the sentence's token positions, so it must have
			// the same length as the tags. addAuxTags prepends "ROOT" to keep that alignment.
			fv.append(addDist(iBtw, iMod, addDir(iHead,iMod,extractTagTripples(String.format("TRP[%s]", iAux),iHead,iBtw,iMod,rgsAux,input.words()))));
			// Backoff features get direction only, not distance.
			fv.append(addDir(iHead,iMod,extractTrippleBackoff(String.format("TRPB[%s]", iAux),iHead,iBtw,iMod,rgsAux,input.atags())));
			iAux++;
		}
		
		return fv;
	}
	
	private HashRealFV addDir(int iHead, int iMod, HashRealFV fvBase) {
		HashRealFV fv = new HashRealFV();
		// A head at or to the right of the modifier gets a "-" marker on every feature, and the
		// unmarked copies are dropped. For example, head 5 and modifier 2 mark every feature,
		// while head 2 and modifier 5 pass them through unchanged.
		if( iHead >= iMod){
			Feature fDir = m_featFact.build("-");
			for( Pair<Feature,Double> pfd : fvBase.vals()){
				// Add back off for direction
				Feature fNew = m_featFact.build(pfd.fst,fDir);
				fv.append(fNew,pfd.snd);
			}
		} else {
			fv.append(fvBase);
		}
		return fv;
	}

	/**
	 * Callers pass iBtw here, so distance is measured from the middle token to the modifier, or
	 * from the head when there is no middle token.
	 */
	private HashRealFV addDist(int iHead, int iMod, HashRealFV fv) {
		Feature fDist = m_pf.extractDistFeature(iHead, iMod);
		
		HashRealFV fvPlusDist = new HashRealFV();
		for( Pair<Feature,Double> pfd : fv.vals()){
			// Add back off for distance
			Feature fNew = m_featFact.build(pfd.fst,fDist);
			fvPlusDist.append(fNew,pfd.snd);
		}
		
		// The originals are kept beside their distance-conjoined copies as a backoff, so the
		// output has twice as many features as the input.
		fvPlusDist.append(fv);
		return fvPlusDist;
	}

	/** Second-order backoffs mixing tags and auxiliary tags. */
	private HashRealFV extractTrippleBackoff(
			String sPref,
			int iHead, 
			int iBtw, 
			int iMod,
			String[] rgsAux,
			String[] rgsTags)
	{
		
		HashRealFV fv = new HashRealFV();
		String sBT = "%NULL%";
		String sBC = "%NULL%";
		// Without a middle token, both the middle tag and the auxiliary tag take the "%NULL%"
		// placeholder.
		if( iHead != iBtw){
			sBT = rgsTags[iBtw];
			sBC = rgsAux[iBtw];
		}
		String sHT = rgsTags[iHead];
		String sHC = rgsAux[iHead];
		String sMT = rgsTags[iMod];
		String sMC = rgsAux[iMod];
		
		fv.append(m_featFact.build(sPref,"bt_mc",sBT,sMC));
		fv.append(m_featFact.build(sPref,"bc_mt",sBC,sMT));
		fv.append(m_featFact.build(sPref,"ht_bt_mc",sHT,sBT,sMC));
		fv.append(m_featFact.build(sPref,"ht_bc_mt",sHT,sBC,sMT));
		fv.append(m_featFact.build(sPref,"ht_bc_mc",sHT,sBC,sMC));
		fv.append(m_featFact.build(sPref,"hc_bt_mt",sHC,sBT,sMT));
		fv.append(m_featFact.build(sPref,"hc_bt_mc",sHC,sBT,sMC));
		fv.append(m_featFact.build(sPref,"hc_bc_mt",sHC,sBC,sMT));

		return fv;
	}
	
	/** Second-order features: tag triples and tag/word pairs. */
	private HashRealFV extractTagTripples(
			String sPref,
			int iHead, 
			int iBtw, 
			int iMod,
			String[] tags,
			String[] words)
	{
		HashRealFV fv = new HashRealFV();
		String sBTag = "%NULL%";
		String sBWrd = "%NULL%";
		
		if( iHead != iBtw){
			sBTag = tags[iBtw];
			sBWrd = words[iBtw];
		}
		
		fv.append(m_featFact.build(sPref,"ht_bt_mt",tags[iHead],sBTag,tags[iMod]));
		
		fv.append(m_featFact.build(sPref,"bt_mt",sBTag,tags[iMod]));
		
		if( m_pf.checkValid(words[iMod]))
			fv.append(m_featFact.build(sPref,"bt_mw",sBTag,words[iMod]));


		// The "%NULL%" middle word is kept when there is no middle token, while a real middle word
		// must pass checkValid.
		if( iHead == iBtw || m_pf.checkValid(sBWrd))
			fv.append(m_featFact.build(sPref,"bw_mt",sBWrd,tags[iMod]));
		
		return fv;
	}
 	
}
